package ph.norrira.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.android.internal.telephony.ISms;
import com.facebook.internal.FacebookInitProvider;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device and the web layer around MainActivity under Robolectric: starts what the device
 * starts with the process, starts the activity, posts the web layer's messages to the bridge and
 * hands back the replies that the bridge sends to the WebView.
 */
public class AppHost {
    public final MainActivity activity;
    public final Bridge bridge;
    private final ShadowWebView webView;
    private int callbackId;

    public AppHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Gives the shadow WebView a package to report, as a device would, before the activity
        // builds one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The phone's SMS service, which SmsManager asks before it splits a text into parts.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // On a device, content providers start with the process before any activity, so they are
        // set up before the build.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "ph.norrira.app.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ph.norrira.app.firebaseinitprovider");
        // The bridge and its WebView exist only after setup() has taken the activity through
        // create and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        webView = shadowOf(bridge.getWebView());
    }

    /** Posts one message as Capacitor's JavaScript does; returns the reply, or null when none came. */
    public String post(String json) {
        String before = webView.getLastEvaluatedJavascript();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(json);
        settle();
        String after = webView.getLastEvaluatedJavascript();
        // This is a reference comparison, so any newly evaluated string counts as a reply, even
        // one whose text matches the last.
        return after == before ? null : after;
    }

    public String lastReply() {
        return webView.getLastEvaluatedJavascript();
    }

    public String call(String pluginId, String methodName, String options) {
        // Each call gets the next callbackId, counting from 1. Options are inserted as raw JSON,
        // and ids are not escaped.
        return post("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** Waits until the plugin thread and then the main thread have done all that was posted to them. */
    public void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // The latch falls only after the plugin thread has run everything queued before it.
        bridge.execute(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The plugin thread did not finish");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Runs what those tasks posted to the main thread, such as replies evaluated in the
        // WebView.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
