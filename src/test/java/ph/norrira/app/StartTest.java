/*
 * Starts the whole app and calls one method on each of seven plugins to check that the bridge has
 * registered every one and that each answers.
 */
package ph.norrira.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheBridgeWithEveryPlugin() {
        AppHost app = new AppHost();
        assertTrue(app.call("SMSSend", "getIsStore", "{}").contains("\"value\":\"true\""));
        assertTrue(app.call("BluetoothPrinter", "getCurrentDevice", "{}").contains("\"success\":true"));
        assertTrue(app.call("FacebookLogin", "getCurrentAccessToken", "{}").contains("\"success\":true"));
        assertTrue(app.call("GoogleAuth", "initialize", "{}").contains("\"success\":true"));
        assertTrue(app.call("Clipboard", "write", "{\"string\":\"norrira\"}").contains("\"success\":true"));
        // These two are checked only for a key in their reply, not for a success flag.
        assertTrue(app.call("PushNotifications", "checkPermissions", "{}").contains("\"receive\""));
        assertTrue(app.call("FCM", "isAutoInitEnabled", "{}").contains("\"enabled\""));
    }
}
