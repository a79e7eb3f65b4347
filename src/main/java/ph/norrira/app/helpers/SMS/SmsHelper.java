/*
 * Sends one text as a multipart SMS once SEND_SMS is granted, returning true only when SmsManager
 * accepted the call without an exception. Each call registers fresh sent and delivered receivers,
 * and each receiver removes itself on its first broadcast.
 */
package ph.norrira.app.helpers.SMS;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

public class SmsHelper {
  String SENT = "SMS_SENT";
  /**
   * Passed with the permission request so the activity's result callback can tell this request
   * apart.
   */
  public static int SMS_REQUEST_CODE = 1328;

  public static boolean sendSMS(Activity activity, String message, String phoneNo) {
    int permission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.SEND_SMS);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      // Nothing is sent on this path: the system permission dialog is requested and control falls
      // through to return false.
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, SMS_REQUEST_CODE);
    } else {
      try {
        activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);

        activity.registerReceiver(new SmsReceiverSent(), new IntentFilter("SMS_SENT"));
        activity.registerReceiver(new SmsReceiverDelivered(), new IntentFilter("SMS_DELIVERED"));

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts = smsManager.divideMessage(message);
        // divideMessage splits long text into parts, and each part gets the same sent and
        // delivered intents, so a three-part message can fire up to three sent broadcasts.
        smsManager.sendMultipartTextMessage(phoneNo, null, parts, new ArrayList<>(Collections.nCopies(parts.size(), sentPI)), new ArrayList<>(Collections.nCopies(parts.size(), deliveredPI)));
        return true;
      } catch (Exception e) {
        Log.e("Error", e.toString());
      }
    }
    return false;
  }
}
