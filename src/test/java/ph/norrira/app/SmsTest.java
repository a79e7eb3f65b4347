/*
 * Drives the SMSSend plugin through AppHost the way the web layer calls it. It checks what reaches
 * Robolectric's SmsManager shadow, the permission request, and the toast or dialog shown once a
 * send result comes back. JUnit builds a new instance for each test, so each test gets a fresh
 * AppHost and shadow.
 */
package ph.norrira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import ph.norrira.app.helpers.SMS.SmsReceiverDelivered;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private final AppHost app = new AppHost();
    /**
     * Even the short two-line text is read from the multipart record, so the plugin is expected to
     * send through sendMultipartTextMessage whatever the length.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    /**
     * Two bet lines joined by the web layer's <br>, which the plugin turns into a newline before
     * sending.
     */
    private static final String BETS = "L2 12-34 10<br>S3 123 20";

    private String send(String number, String message) {
        // Clears the previous send, so a null record or part count afterwards belongs to this call
        // alone.
        sms.clearLastSentMultipartTextMessageParams();
        return app.call("SMSSend", "send", "{\"number\":\"" + number + "\",\"message\":\"" + message + "\"}");
    }

    @Test
    public void sendsTheTextWithLineBreaks() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        assertTrue(send("09171234567", BETS).contains("\"value\":\"done 09171234567 L2 12-34 10\\nS3 123 20\""));
        assertEquals("09171234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(List.of("L2 12-34 10\nS3 123 20"), sms.getLastSentMultipartTextMessageParams().getParts());

        // 180 characters do not fit one SMS: they go out as two parts of one message.
        send("09171234567", "L2 12-34 10<br>".repeat(15));
        // Each repeat is 11 characters plus one newline once <br> is converted, so 15 repeats give
        // 15 × 12 = 180 characters.
        assertEquals(2, sms.getLastSentMultipartTextMessageParams().getParts().size());
    }

    @Test
    public void asksForSendSmsAndFailsWhatIsNotSent() {
        // Without SEND_SMS the call is rejected, a request for it goes out with code 1328, and
        // nothing reaches SmsManager.
        assertTrue(send("09171234567", BETS).contains("\"success\":false"));
        assertEquals(1328, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // An empty number still fails once the permission is granted.
        assertTrue(send("", BETS).contains("\"success\":false"));
    }

    @Test
    public void reportsWhetherTheTextWentOut() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        send("09171234567", BETS);
        // Fires the first sent PendingIntent with RESULT_OK; settle then idles the main looper so
        // the receiver runs before the toast is read.
        sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app.activity, Activity.RESULT_OK, null);
        app.settle();
        assertEquals("SMS SENT!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app.activity.getApplication()).getReceiversForIntent(new Intent("SMS_DELIVERED")).get(0) instanceof SmsReceiverDelivered);

        send("09181234567", BETS);
        // A failure result for a second send shows a warning dialog instead of a toast.
        sms.getLastSentMultipartTextMessageParams().getSentIntents().get(0).send(app.activity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        app.settle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("Bet(s) sending failed!", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void tellsItIsTheStoreBuild() {
        assertTrue(app.call("SMSSend", "getIsStore", "{}").contains("\"value\":\"true\""));
    }

    @Test
    public void opensTheServerPageInTheBrowser() {
        app.call("SMSSend", "openInBrowser", "{\"url\":\"/results?day=1\"}");
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The relative path is appended to the local server origin.
        assertEquals("http://localhost:8100/results?day=1", browser.getDataString());
    }
}
