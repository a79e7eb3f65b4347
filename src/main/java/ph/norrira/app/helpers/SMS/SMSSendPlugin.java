/*
 * Exposes SMS sending to the web layer through Capacitor under the name SMSSend: send passes a
 * number and message to SmsHelper and resolves or rejects on its boolean result, getIsStore always
 * resolves "true", and openInBrowser opens a path in an external viewer.
 */
package ph.norrira.app.helpers.SMS;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SMSSend")
public class SMSSendPlugin extends Plugin {
  @PluginMethod
  public void send(PluginCall call) {
    String number = call.getString("number");
    // HTML line breaks from the web side become newlines, so "a<br>b" is sent as two lines.
    String message = call.getString("message").replace("<br>", "\n");
    // False covers both a missing permission, which only starts a permission request, and a send
    // that threw.
    if (!SmsHelper.sendSMS(getActivity(), message, number)) {
      call.reject("SMS not sent");
      return;
    }
    JSObject ret = new JSObject();
    ret.put("value", "done " + number + " " + message);
    call.resolve(ret);
  }

  @PluginMethod
  public void getIsStore(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("value", "true");
    call.resolve(ret);
  }

  @PluginMethod
  public void openInBrowser(PluginCall call) {
    String baseUrl = bridge.getConfig().getServerUrl();
    String url = call.getString("url");
    String fullUrl = baseUrl + url;
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
    getContext().startActivity(browserIntent);

    JSObject ret = new JSObject();
    ret.put("value", "true");
    call.resolve(ret);
  }
}
