/*
 * Reacts to a sent broadcast for an SMS part with a toast on success or a non-cancelable warning
 * dialog for the four listed send errors. For every code it unregisters itself, so only the first
 * broadcast per send is handled.
 */
package ph.norrira.app.helpers.SMS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

public class SmsReceiverSent extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    switch (getResultCode()) {
      case Activity.RESULT_OK:
        Toast.makeText(context, "SMS SENT!", Toast.LENGTH_SHORT).show();
        context.unregisterReceiver(this);
        break;
      case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
      case SmsManager.RESULT_ERROR_NO_SERVICE:
      case SmsManager.RESULT_ERROR_NULL_PDU:
      case SmsManager.RESULT_ERROR_RADIO_OFF:
        new AlertDialog.Builder(context)
          .setTitle("Warning")
          .setMessage("Bet(s) sending failed!")
          .setPositiveButton("OK", null)
          .setCancelable(false)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .show();
        context.unregisterReceiver(this);
        break;
      default:
        context.unregisterReceiver(this);
    }

    // Runs for every result after unregistering, so each handled broadcast is logged at error
    // level with its code and data.
    Log.e("SMS RECEIVER", getResultCode() + " " + getResultData());
  }
}
