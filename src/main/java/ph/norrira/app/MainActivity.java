/*
 * Starts the app's Capacitor bridge activity, registering its plugins, including the SMS and
 * Bluetooth printer helpers, while the activity is created. It also passes runtime permission
 * results on to the Bluetooth printer plugin.
 */
package ph.norrira.app;

import android.os.Bundle;

import com.capacitorjs.plugins.clipboard.ClipboardPlugin;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.codetrixstudio.capacitor.GoogleAuth.GoogleAuth;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.facebooklogin.FacebookLogin;
import com.getcapacitor.community.fcm.FCMPlugin;

import ph.norrira.app.helpers.BluetoothPrinter.BluetoothPrinterPlugin;
import ph.norrira.app.helpers.SMS.SMSSendPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These registrations come before super.onCreate, which builds the bridge, so these plugin
        // classes are already known when it starts.
        this.registerPlugin(SMSSendPlugin.class);
        this.registerPlugin(FacebookLogin.class);
        this.registerPlugin(GoogleAuth.class);

        this.registerPlugin(BluetoothPrinterPlugin.class);
        super.onCreate(savedInstanceState);

        // These classes are added to the inherited initialPlugins list only after the bridge has
        // been set up.
        this.initialPlugins.add(ClipboardPlugin.class);
        this.initialPlugins.add(PushNotificationsPlugin.class);
        this.initialPlugins.add(FCMPlugin.class);
        this.initialPlugins.add(SMSSendPlugin.class);
        this.initialPlugins.add(FacebookLogin.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base handling runs first. The lookup below only works if the printer plugin
        // registered in onCreate can be found by that name.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The bridge hands permission results only to plugins that declare their request codes, so
        // the printer plugin, which resumes its Bluetooth flow on a grant, gets them from here.
        ((BluetoothPrinterPlugin) this.bridge.getPlugin("BluetoothPrinter").getInstance()).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
