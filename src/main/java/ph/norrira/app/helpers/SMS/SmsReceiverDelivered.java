/*
 * Consumes the first delivery report only to unregister itself, without acting on the result code.
 */
package ph.norrira.app.helpers.SMS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiverDelivered extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    getResultCode();
    context.unregisterReceiver(this);
  }
}
