package ph.norrira.app.helpers.BluetoothPrinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import ph.norrira.app.AppHost;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String BLUETOOTH_PERMISSIONS = Manifest.permission.BLUETOOTH_SCAN + "," + Manifest.permission.BLUETOOTH_CONNECT;
    private static final String BET_ITEMS = "[{\\\"amount\\\":\\\"10\\\",\\\"bet_number\\\":\\\"12-34\\\",\\\"bet_type\\\":\\\"straight\\\",\\\"winning\\\":\\\"700\\\"},"
            + "{\\\"amount\\\":\\\"20\\\",\\\"bet_number\\\":\\\"56-78\\\",\\\"bet_type\\\":\\\"rambolito\\\",\\\"winning\\\":\\\"350\\\"}]";

    private final AppHost app = new AppHost();
    private final BluetoothPrinterPlugin plugin = (BluetoothPrinterPlugin) app.bridge.getPlugin("BluetoothPrinter").getInstance();

    private void grantBluetooth() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void pairPrinters() {
        LinkedHashSet<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(device("00:11:22:33:44:55", "PT-210"));
        bonded.add(device("66:77:88:99:AA:BB", "RPP02N"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** Connects to the second bonded printer through the dialog and hands back what reaches its socket. */
    private InputStream connectPrinter() throws Exception {
        grantBluetooth();
        pairPrinters();
        app.call("BluetoothPrinter", "showPrintersDialog", "{}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        app.settle();
        return shadowOf(plugin.bluetoothSocket).getOutputStreamSink();
    }

    private String printReceipt(String options) {
        return app.call("BluetoothPrinter", "printReceipt", "{\"teller_name\":\"Juan\",\"bet_items\":\"" + BET_ITEMS
                + "\",\"bet_total\":30,\"unique_id\":\"A1B2C3-D4E5F6\",\"bet_time\":\"3PM\",\"bet_date\":\"2024-05-01\","
                + "\"coordinator\":\"Norte\",\"footer\":\"Good luck!\",\"game_code\":\"L2\"" + options + "}");
    }

    /** Prints, disconnects the printer and returns all that reached it. */
    private String printed(InputStream printer, String options) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                printer.transferTo(received);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        printReceipt(options);
        Config.outputStream.close();
        reader.join(10000);
        return received.toString(StandardCharsets.ISO_8859_1);
    }

    private SharedPreferences prefs() {
        return app.activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void connectsToThePrinterChosenFromTheBondedDevices() throws Exception {
        grantBluetooth();
        pairPrinters();
        app.call("BluetoothPrinter", "showPrintersDialog", "{}");
        assertEquals("Searching for printer...", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select printer: ", shadowOf(dialog).getTitle().toString());
        assertEquals("PT-210", dialog.getListView().getAdapter().getItem(0));
        assertEquals("RPP02N", dialog.getListView().getAdapter().getItem(1));

        // The printer takes its time to answer; the click comes back before it does.
        BluetoothSocket socket = device("66:77:88:99:AA:BB", "RPP02N").createRfcommSocketToServiceRecord(null);
        shadowOf(socket).blockConnect();
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        later.schedule(() -> shadowOf(socket).unblockConnect(), 5, TimeUnit.SECONDS);
        shadowOf(dialog).clickOnItem(1);
        assertEquals("Searching for printer...", ShadowToast.getTextOfLatestToast());
        later.shutdownNow();
        shadowOf(socket).unblockConnect();
        app.settle();
        assertEquals(plugin.bluetoothSocket.getOutputStream(), Config.outputStream);
        assertEquals("Connected To RPP02N", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForBluetoothPermissionsAndGoesOnOnceGranted() {
        pairPrinters();
        app.call("BluetoothPrinter", "showPrintersDialog", "{}");
        assertEquals(23, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals(BLUETOOTH_PERMISSIONS, String.join(",", shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        grantBluetooth();
        app.activity.onRequestPermissionsResult(23, BLUETOOTH_PERMISSIONS.split(","),
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }

    @Test
    public void resolvesWithTheScannedCode() {
        assertNull(app.call("BluetoothPrinter", "openQRScanner", "{}"));
        Intent scan = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("Scan QR Code", scan.getStringExtra("PROMPT_MESSAGE"));
        shadowOf(app.activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "norrira::A1B2C3D4E5F6"));
        app.settle();
        assertTrue(app.lastReply().contains("\"data\":{\"value\":\"norrira::A1B2C3D4E5F6\"}"));

        app.call("BluetoothPrinter", "openQRScanner", "{}");
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        app.settle();
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        assertTrue(app.lastReply().contains("\"data\":{}"));
    }

    @Test
    public void reportsTheDeviceOfTheLastConnection() {
        grantBluetooth();
        app.call("BluetoothPrinter", "listenForConnection", "{}");
        BluetoothDevice printer = device("00:11:22:33:44:55", "PT-210");
        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        app.settle();
        assertTrue(app.call("BluetoothPrinter", "getCurrentDevice", "{}").contains("\"value\":\"PT-210\""));

        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        app.settle();
        assertFalse(app.call("BluetoothPrinter", "getCurrentDevice", "{}").contains("value"));
    }

    @Test
    public void printsTheReceiptAndSavesTheTicket() throws Exception {
        String receipt = printed(connectPrinter(), ",\"show_bet_list\":true");
        String[] expected = {"NORTE", "AGENT NAME : JUAN", "BET DATE   : May 1, 2024", "BET TIME   : ", "DRAW TIME  : 3:00 PM",
                "TRANS CODE : A1B2C3-D4E5F6", "GAME     BET #   AMOUNT  WINNING", "L2       12-34 S 10          700",
                "L2       56-78 R 20          350", "TOTAL            30", "\u001dv0\u0000\u0020\u0000", "Good luck!"};
        int at = 0;
        for (String part : expected) {
            at = receipt.indexOf(part, at);
            assertTrue(part, at >= 0);
        }
        assertFalse(receipt.contains("REPRINT"));
        assertEquals("A1B2C3-D4E5F6", prefs().getString("last_ticket", null));
        assertEquals("30", prefs().getString("last_amount", null));

        // A new connection, here with a new stream, takes the next receipt.
        PipedInputStream other = new PipedInputStream();
        shadowOf(plugin.bluetoothSocket).setOutputStream(new PipedOutputStream(other));
        connectPrinter();
        assertTrue(printed(other, "").contains("TRANS CODE : A1B2C3-D4E5F6"));
    }

    @Test
    public void printsTheNumbersBlockAndReprintMarks() throws Exception {
        String receipt = printed(connectPrinter(), ",\"show_bet_list\":false,\"is_reprint\":\"true\",\"receipt_time\":\"02-30PM\"");
        assertTrue(receipt.contains("BET TIME   : 2:30 PM"));
        assertTrue(receipt.contains("GAME    : L2\nNUMBERS : 12-34\nAMOUNT  : 10\nWINNING : 700\n"
                + "GAME    : L2\nNUMBERS : 56-78\nAMOUNT  : 20\nWINNING : 350"));
        assertFalse(receipt.contains("TOTAL"));
        assertEquals(2, receipt.split("REPRINT REPRINT REPRINT REPRINT", -1).length - 1);
    }

    @Test
    public void savesNothingWhenPrintingFails() throws Exception {
        InputStream printer = connectPrinter();
        String receipt = printed(printer, ",\"unique_id\":\"A1B2C3\"");
        assertTrue(receipt.contains("DRAW TIME  : 3:00 PM"));
        assertFalse(receipt.contains("TRANS CODE"));
        assertNull(prefs().getString("last_ticket", null));

        Config.outputStream = null;
        assertTrue(printReceipt("").contains("\"success\":false"));
        assertNull(prefs().getString("last_ticket", null));
    }

    @Test
    public void printsTheLogoInPlaceOfTheCoordinator() throws Exception {
        InputStream printer = connectPrinter();
        app.call("BluetoothPrinter", "setLogo", "{\"logo\":\"\"}");
        File logo = File.createTempFile("logo", ".png");
        Bitmap image = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.call("BluetoothPrinter", "setLogo", "{\"logo\":\"file://" + logo.getAbsolutePath() + "\"}");
        Field loaded = BluetoothPrinterPlugin.class.getDeclaredField("bmpIconForReciept");
        loaded.setAccessible(true);
        for (int wait = 0; wait < 100 && loaded.get(plugin) == null; wait++) {
            Thread.sleep(100);
        }
        String receipt = printed(printer, "");
        // 270 x 180 dots: 34 bytes a row, all dark.
        assertTrue(receipt.startsWith("\u001b!\u0000\u001dv0\u0000\"\u0000\u00b4\u0000\u00ff\u00ff"));
        assertFalse(receipt.contains("NORTE"));
    }
}
