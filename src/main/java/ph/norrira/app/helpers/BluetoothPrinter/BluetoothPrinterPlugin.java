/*
 * A Capacitor plugin that lets the web layer pick a paired Bluetooth printer, print formatted
 * receipts over an RFCOMM socket, scan QR codes and follow ACL connection events.
 * showPrintersDialog runs the permission checks, lists bonded devices in a dialog, and a click
 * connects on the plugin thread, storing the socket's output stream in Config. printReceipt turns
 * bet items into text with prepareItems and the padding helpers, writes the receipt through print
 * and PrinterCommands, and saves the ticket to SharedPreferences when printing succeeds. setLogo
 * loads a logo in the background into a field that print reads. A connection must exist before
 * printing, because print writes to whatever stream Config holds and returns false if that write
 * throws.
 */
package ph.norrira.app.helpers.BluetoothPrinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.norrira.app.R;

@CapacitorPlugin(
        name = "BluetoothPrinter"
)
public class BluetoothPrinterPlugin extends Plugin implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Rebuilt on each showPrintersDialog so names do not pile up across calls; its rows follow the
     * iteration order of pairedDevices, which the click handler relies on to map a row back to a
     * device.
     */
    private ArrayAdapter<String> arrayAdapter;
    BluetoothAdapter bluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    /**
     * Bonded devices read by detectPrinter; the dialog click indexes into this set.
     */
    Set<BluetoothDevice> pairedDevices;
    /**
     * Refreshed from Config.outputStream at the start of each print; addReprintOrNewLine also
     * writes here, so it is only usable once print has set it.
     */
    OutputStream outputStream;
    InputStream inputStream;
    /**
     * Written only by the ACL broadcast receiver, not by the dialog click, whose local variable
     * has the same name.
     */
    BluetoothDevice selected;
    byte FONT_TYPE;

    /**
     * Logo scaled to 180 pixels high by setCoordinatorImage; it stays null until a load completes,
     * and while it is null print prints the coordinator text instead.
     */
    private Bitmap bmpIconForReciept;

    /**
     * Registered in load, because the activity result API requires launchers to be registered
     * before the activity is started.
     */
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;

    /**
     * Call waiting on the scanner; the result callback resolves it once and clears it.
     */
    PluginCall qrScannerCall;

    /**
     * Initialises the Universal Image Loader singleton that setCoordinatorImage later uses through
     * getInstance, and registers the scan launcher.
     */
    @Override
    public void load() {
        super.load();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext()).build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        barcodeLauncher = getActivity().registerForActivityResult(new ScanContract(), result -> {
            JSObject ret = new JSObject();
            // A cancelled scan shows a toast and still resolves the call, with an empty object
            // that has no value key, instead of rejecting it.
            if(result.getContents() == null) {
                Toast.makeText(getContext(), "Cancelled", Toast.LENGTH_LONG).show();
            }
            else {
                ret.put("value", result.getContents());
            }

            // The null check covers a scan result arriving when no call is waiting.
            if(qrScannerCall != null) {
                qrScannerCall.resolve(ret);
                qrScannerCall = null;
            }
        });
    }

    /**
     * Resolves with "done " as soon as the dialog is shown; the user's choice and the connection
     * happen later, and their outcome is not reported to this call.
     */
    @PluginMethod
    public void showPrintersDialog(PluginCall call) {
        Toast.makeText(getContext(), "Searching for printer...", Toast.LENGTH_SHORT).show();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item);
        enableBluetoothOnDevice();

        JSObject ret = new JSObject();
        ret.put("value", "done ");
        call.resolve(ret);
    }

    @PluginMethod
    public void openQRScanner(PluginCall call) {
        ScanOptions options = new ScanOptions();
        options.setPrompt("Scan QR Code");
        options.setCameraId(0);  // Use a specific camera of the device
        options.setBeepEnabled(false);
        options.setBarcodeImageEnabled(true);
        options.setOrientationLocked(true);
        // The result callback fires only after the scanner activity returns, so storing the call
        // after launching still lets the callback find it.
        barcodeLauncher.launch(options);
        qrScannerCall = call;
    }

    @PluginMethod
    public void listenForConnection(PluginCall call) {
        // Registers the ACL receiver so that selected starts following connections; events from
        // before this call are not seen.
        setupConnectivityListener();
        call.resolve();
    }

    @PluginMethod
    public void getCurrentDevice(PluginCall call) {
         if(selected != null) {
              // On API levels above R, getName requires BLUETOOTH_CONNECT; without it the method
              // requests both permissions and returns without resolving the call.
              if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }, 23);
                        return;
                    }
                }

                JSObject ret = new JSObject();
                ret.put("value", selected.getName());
                call.resolve(ret);
         } else {
            // Resolves with no value when no ACL connection has been seen, or after a disconnect
            // has cleared selected.
            call.resolve();
         }
    }


    public void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select printer: ");
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("Clicked", arrayAdapter.getItem(which));
                if (pairedDevices != null && pairedDevices.size() > which) {
                    // Copies the set into an array in its iteration order, the same order
                    // detectPrinter used to fill the adapter, so index which points at the device
                    // whose name was clicked.
                    BluetoothDevice[] devices = Arrays.copyOf(pairedDevices.toArray(), pairedDevices.size(), BluetoothDevice[].class);
                    BluetoothDevice selected = devices[which];
                    // The blocking connect runs on the plugin thread, so the click returns at once.
                    bridge.execute(() -> connectToBluetoothDevice(selected));
                }
            }
        });
        builder.show();
    }

    /**
     * Listens for ACL events; ACTION_ACL_DISCONNECT_REQUESTED is in the filter but matches neither
     * branch, so it changes nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                //Device is now connected
                Log.e("BLUETOOTH", "Printer: Connected");

                // Any device's ACL connection sets selected, not only a printer's.
                selected = bluetoothDevice;
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //Device has disconnected
                Log.e("BLUETOOTH", "Printer: Disconnected");

                selected = null;
            }
        }
    };

    /**
     * Each missing permission triggers a request with code 23 and a return;
     * onRequestPermissionsResult re-enters this method when the first result is granted, so the
     * checks run again until everything passes and discovery starts.
     */
    private void enableBluetoothOnDevice() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 23);
                return;
            }
        }
        // Also checked on newer API levels once BLUETOOTH_SCAN is granted; if it is missing,
        // BLUETOOTH and BLUETOOTH_ADMIN are requested.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, 23);
        } else {
            // Discovery is started here and cancelled in connectToBluetoothDevice just before the
            // socket connects.
            bluetoothAdapter.startDiscovery();
            detectPrinter();
        }
    }

    /**
     * Guards getBondedDevices and getName, which need BLUETOOTH_CONNECT on API levels above R.
     */
    private void detectPrinter() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 23);
                return;
            }
        }
        // Only already bonded devices are listed.
        pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bt : pairedDevices)
            arrayAdapter.add(bt.getName());
        arrayAdapter.notifyDataSetChanged();
        showDialog();
    }

    /**
     * Runs on the plugin thread through bridge.execute, because connect blocks until the link is
     * up or an IOException is thrown. On failure the stack trace is printed and
     * Config.outputStream keeps any earlier stream.
     */
    private void connectToBluetoothDevice(BluetoothDevice selected) {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 23);
                    return;
                }
            }
            bluetoothSocket = selected.createRfcommSocketToServiceRecord(uuid);
            // Discovery is cancelled before connecting, as the Android Bluetooth guide advises,
            // because an active discovery slows the connection.
            bluetoothAdapter.cancelDiscovery();
            bluetoothSocket.connect();
            // Stored in Config instead of the field, so the next print picks up the newest
            // socket's stream.
            Config.outputStream = bluetoothSocket.getOutputStream();
            inputStream = bluetoothSocket.getInputStream();

            String toast = "Connected To " + selected.getName();
            Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only request code 23 and only the first grant result are checked; a grant restarts the whole
     * enable flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 23) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                enableBluetoothOnDevice();
            }
        }
    }

    private void setupConnectivityListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Gathers the receipt fields from the call, formats the items, prints, and saves the ticket
     * only when print returns true; otherwise the call is rejected.
     */
    @PluginMethod
    public void printReceipt(PluginCall call) {
        Toast.makeText(getContext(), "Printing start", Toast.LENGTH_SHORT).show();

        String teller = call.getString("teller_name");
        String jsonString = call.getString("bet_items");
        int totalAmount = call.getInt("bet_total", 0);
        String ticket = call.getString("unique_id");
        String time = call.getString("bet_time");
        String date = call.getString("bet_date");
        String logoUrl = call.getString("coordinator");
        String footer = call.getString("footer");
        String gameCode = call.getString("game_code");
        String isReprint = call.getString("is_reprint");
        String timeReceipt = call.getString("receipt_time");
        // Defaults to true, which selects the table layout in prepareItems and print.
        Boolean showBetList = call.getBoolean("show_bet_list", true);

        if(isReprint == null) {
            isReprint = "false";
        }

        try {
            // If bet_items is not valid JSON, the exception is logged and jsonString keeps the raw
            // text, which is then printed as is.
            jsonString = prepareItems(new JSONArray(jsonString), gameCode, showBetList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // printTime is later combined with bet_date to form the BET DATE and BET TIME lines, so it
        // must stay in HH:mm:ss.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date currentDate = new Date();
        String printTime = timeFormat.format(currentDate);

        // Reprints use the stored receipt time instead of now: "02-30PM" parsed with hh-mma gives
        // 14:30:00. The AM/PM text follows the default locale, and a parse failure keeps the
        // current time.
        if(isReprint.equals("true") && timeReceipt != null) {
            SimpleDateFormat timeReceiptFormat = new SimpleDateFormat("hh-mma", Locale.getDefault());
            try {
                currentDate = timeReceiptFormat.parse(timeReceipt);
                printTime = timeFormat.format(currentDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The argument order passes bet_time as drawTime and printTime as the time that print
        // joins with the date.
        boolean doSave = print(jsonString, teller, time, date, printTime, String.valueOf(totalAmount), ticket, isReprint.equals("true"), logoUrl, footer, showBetList);

         if (doSave) {

            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss");
            // The saved receipt time is always the current time, even for a reprint.
            String timeReceiptSave = outputFormat.format(new Date());

            saveLastTicket(jsonString, teller, time, date, timeReceiptSave, String.valueOf(totalAmount), ticket);
        } else {
            call.reject("Printing failed");
            return;
        }

        call.resolve();
    }

    /**
     * Resolves at once; the logo loads in the background, so a print that starts right after this
     * may still fall back to text.
     */
    @PluginMethod
    public void setLogo(PluginCall call) {
        String logoUrl = call.getString("logo");
        setCoordinatorImage(logoUrl);

        call.resolve();
    }

    /**
     * Joins one block of text per bet item, separated by newlines. With showBetList off, each item
     * becomes a labelled GAME, NUMBERS, AMOUNT and WINNING block; with it on, each item is one
     * table row.
     */
    private String prepareItems(JSONArray jsonArray, String gameCode, boolean showBetList) {
        String result = "";
        for (int i = 0; i < jsonArray.length(); i++) {
            String formatted = "";
            if (result.length() > 0) {
                result += "\n";
            }

            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String amount = jsonObject.getString("amount");
                String betNumber = jsonObject.getString("bet_number");
                betNumber.replace("-", "");
                String betType = jsonObject.getString("bet_type").toLowerCase();
                String winning = jsonObject.getString("winning");

                // bet_type is lowercased, so any type other than straight, in any case, counts as
                // a combination and is marked R; straight is marked S.
                boolean isCombination = !betType.equals("straight");

                if (!showBetList) {
                    String numbers = "GAME    : " + gameCode;
                    String result_numbers = "";
                    String[] betNumbers = betNumber.split("-");

                    for (int j = 0; j < betNumbers.length; j++) {

                        result_numbers += (betNumbers[j] + "-");

                        // Numbers build up with a trailing dash until the chunk passes 20
                        // characters or the last number arrives. With two-digit numbers, each adds
                        // three characters, so seven fit per line (21 characters), and the final
                        // dash is cut off.
                        if (result_numbers.length() > 20 || j == (betNumbers.length - 1)) {

                            // Lines after the first are indented ten spaces so they line up under
                            // the ten-character "NUMBERS : " label.
                            if (numbers.contains("NUMBERS")) {
                                numbers += ("\n          " + result_numbers.substring(0, result_numbers.length() - 1));
                            } else {
                                numbers += ("\nNUMBERS : " + result_numbers.substring(0, result_numbers.length() - 1));
                            }

                            result_numbers = "";
                        }
                    }

                    formatted = numbers;
                    formatted += "\nAMOUNT  : " + amount;
                    formatted += "\nWINNING : " + winning;

                    result += formatted;
                    continue;
                }

                // Row layout: game code padded to nine columns, then bet number and type, amount,
                // and winning, as padded by addSpacesToValue.
                formatted = addSpacesToGameCode(gameCode);

                formatted += addSpacesToValue(betNumber + (isCombination ? " R" : " S"), winning, amount);

            } catch (JSONException e) {
                // On a JSON error, formatted stays empty while the newline separator has already
                // been added, so that item prints as a blank line.
                e.printStackTrace();
            }

            result += formatted;
        }

        return result;
    }

    /**
     * Builds permutations recursively: it permutes everything after the first character, then
     * inserts that character at every position. For "ab", the rest gives {"b"} and inserting 'a'
     * yields "ab" and "ba"; the set drops duplicates, so "aa" yields only "aa".
     */
    public static Set<String> generatePerm(String input) {
        Set<String> set = new HashSet<>();
        if (input == "") return set;

        Character a = input.charAt(0);

        if (input.length() > 1) {
            String excludedString = input.substring(1);
            Set<String> permSet = generatePerm(excludedString);
            for (String x : permSet) {
                for (int i = 0; i <= x.length(); i++) {
                    set.add(x.substring(0, i) + a + x.substring(i));
                }
            }
        } else {
            set.add("" + a);
        }
        return set;
    }

    /**
     * Overwrites fixed last_ keys, so only the latest ticket is kept; commit writes synchronously
     * before returning.
     */
    public void saveLastTicket(String betItems, String teller, String time, String date, String printTime, String total, String uniqueId) {
        SharedPreferences prefs = getContext().getSharedPreferences("Prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_betItems", betItems);
        editor.putString("last_teller", teller);
        editor.putString("last_time", time);
        editor.putString("last_date", date);
        editor.putString("last_timeReceipt", printTime);
        editor.putString("last_amount", total);
        editor.putString("last_ticket", uniqueId);

        editor.commit();
    }

    /**
     * A null or empty logo leaves any earlier bitmap in place. The loaded image is scaled to 180
     * pixels high while keeping its aspect ratio: a 600 by 300 image gives round(180 × 2) = 360,
     * so 360 by 180. Scaling uses no filtering.
     */
    public void setCoordinatorImage(String logo) {
        if(logo != null && !logo.isEmpty()) {
            int targetSize = 180;

            ImageLoadingListener listener = new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    float width = loadedImage.getWidth();
                    float height = loadedImage.getHeight();
                    int newWidth = Math.round(targetSize * (width / height));

                    bmpIconForReciept = Bitmap.createScaledBitmap(loadedImage, newWidth, targetSize, false);
                }
            };

            ImageLoader.getInstance().loadImage(logo, listener);
        }
    }

    /**
     * Writes the receipt in order: mode byte, logo or coordinator text, reprint marker, agent,
     * dates, draw time, transaction code, items, QR code and footer. It returns true only after
     * every write and the flush succeed.
     */
    public boolean print(String items, String teller, String drawTime, String date, String time, String total, String ticket, boolean isReprint, String logoUrl, String footer, boolean printList) {
        boolean result = false;

            // The stream is picked up from Config on each print, because
            // connectToBluetoothDevice stores the latest socket stream there rather than in this field.
            outputStream = Config.outputStream;

            try {
                String msg = "";

                // Read once so that a logo finishing its load during the print cannot change the
                // header partway through.
                Bitmap bmp = bmpIconForReciept;
                // The QR content is the ticket prefixed with "norrira::". The bundled qr drawable is
                // only used if the encoder returns null.
                Bitmap qrBitmap = encodeAsBitmap("norrira::" + ticket);
                if (qrBitmap == null) {
                    qrBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.qr);
                }

                // This writes ESC ! (select print mode) with the FONT_TYPE byte before any content,
                // so the whole receipt uses that setting.
                byte[] sizebuffer = new byte[]{27, 33, FONT_TYPE};

                outputStream.write(sizebuffer);

                if (bmp == null) {
                    // With no logo loaded, the coordinator string is printed in uppercase as the
                    // header instead.
                    PrinterCommands.printCustom(outputStream, logoUrl.toUpperCase(), 2, 1);
                } else {
                    PrinterCommands.printImage(outputStream, bmp);
                }

                addReprintOrNewLine(isReprint, 1);

                PrinterCommands.printCustom(outputStream, "AGENT NAME : " + teller.toUpperCase(), 1, 0);

                String dateCombined = date + " " + time;

                // date and time must join to yyyy-MM-dd HH:mm:ss; a ParseException is caught below
                // and ends the print with false, after the header has already been sent.
                @SuppressLint("SimpleDateFormat") Date dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateCombined);

                DateFormat dateFormatter = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                DateFormat timeFormatter = new SimpleDateFormat("h:mm a", Locale.getDefault());

                System.out.println(date);

                // Reformats for display, for example 14:30:00 becomes "2:30 PM".
                date = dateFormatter.format(dateTime);
                time = timeFormatter.format(dateTime);

                PrinterCommands.printCustom(outputStream, "BET DATE   : " + (date), 1, 0);
                PrinterCommands.printCustom(outputStream, "BET TIME   : " + time, 1, 0);

                // Expects drawTime to end in a two-character suffix: "2PM" becomes "2" + ":00 " +
                // "PM", giving "2:00 PM".
                time = drawTime.substring(0, drawTime.length() - 2) + ":00 " + drawTime.substring(drawTime.length() - 2, drawTime.length());

                PrinterCommands.printCustom(outputStream, "DRAW TIME  : " + time, 1, 0);

                // Dashes are removed and the code is regrouped as six characters, a dash, then six
                // more, so "ABC-DEF-GHIJKL" prints as "ABCDEF-GHIJKL". Fewer than twelve
                // characters throws and makes print return false.
                ticket = ticket.replace("-", "");
                ticket = ticket.substring(0, 6) + "-" + ticket.substring(6, 12);

                PrinterCommands.printCustom(outputStream, "TRANS CODE : " + ticket, 1, 0);

                // Table heading
                if (printList) {
                    PrinterCommands.printCustom(outputStream, "--------------------------------", 1, 0);
                    PrinterCommands.printCustom(outputStream, "GAME     BET #   AMOUNT  WINNING", 1, 0);
                    PrinterCommands.printCustom(outputStream, "--------------------------------", 1, 0);

                    PrinterCommands.printCustom(outputStream, items, 1, 0);

                    PrinterCommands.printCustom(outputStream, "--------------------------------", 1, 0);

                    // Total row: "TOTAL" padded to nine columns, then seven spaces in the bet
                    // column. A total of "150" gives 23 − (7 + 3 + 1) = 12 padding spaces, which
                    // keeps the row at 32 characters like the rules.
                    msg = addSpacesToGameCode("TOTAL");
                    msg += addSpacesToValue("       ", "", total);

                    PrinterCommands.printCustom(outputStream, msg, 1, 0);

                    PrinterCommands.printNewLine(outputStream);
                } else {
                    PrinterCommands.printCustom(outputStream, "--------------------------------", 1, 0);
                    PrinterCommands.printCustom(outputStream, items, 1, 0);
                    PrinterCommands.printCustom(outputStream, "--------------------------------", 1, 0);
                }

                PrinterCommands.printImage(outputStream, qrBitmap);
                PrinterCommands.printNewLine(outputStream);

                // Without a footer, the default line is sent with the same arguments as the body
                // lines; a given footer is sent with the alignment argument set to 1.
                if (footer == null) {
                    PrinterCommands.printCustom(outputStream, " Thank you for supporting STL!", 1, 0);
                } else {
                    PrinterCommands.printCustom(outputStream, footer, 1, 1);
                }

                PrinterCommands.printNewLine(outputStream);

                addReprintOrNewLine(isReprint, 1);

                PrinterCommands.printNewLine(outputStream);

                // The stream is flushed before reporting success, so buffered bytes are pushed to
                // the socket first.
                outputStream.flush();
                result = true;

                String toastMessage = "Sent";
                if (isReprint) {
                    toastMessage = "Reprint";
                }

                Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();


            } catch (Exception e) {
                result = false;
                Log.e("ERROR", e.toString());
            }

        return result;
    }

    /**
     * Pads with spaces to nine characters: "L2" becomes "L2" followed by seven spaces. Longer
     * strings come back unchanged because the loop does not run when diff is negative.
     */
    private String addSpacesToGameCode(String gameString) {
        String result = gameString;

        int length = result.length();
        int target = 9;
        int diff = target - length;

        String appended = "";
        for(int i = 0; i < diff; i++) {
            appended += " ";
        }

        result = result + appended;

        return result;
    }

    /**
     * Returns text1, a space, inBetween, padding, then text2, sized so the result is 23 characters
     * when it fits; length3 counts the joining space. For "123 S", amount "10" and winning "4500":
     * 23 − (5 + 2 + 5) = 11 spaces. Together with the nine-column game code, that fills 32
     * characters.
     */
    private String addSpacesToValue(String text1, String text2, String inBetween) {
        String result = text1;

        int length1 = text1.length();
        int length2 = inBetween.length();
        int length3 = text2.length() + 1;

        int target = 23;
        int diff = target - (length1 + length2 + length3);

        String appended = "";
        for(int i = 0; i < diff; i++) {
            appended += " ";
        }

        result = result + " " + inBetween + appended + text2;

        return result;
    }

    /**
     * singleLine is passed as the size argument of the marker line; a normal print gets a blank
     * line in the same place instead.
     */
    private void addReprintOrNewLine(boolean isReprint, int singleLine) {
        if (isReprint) {
            PrinterCommands.printCustom(outputStream, "REPRINT REPRINT REPRINT REPRINT", singleLine, 1);
        } else {
            PrinterCommands.printNewLine(outputStream);
        }
    }

    /**
     * Asks ZXing for a 255 by 255 QR matrix and paints each module black or white into a row-major
     * pixel array (index y × width + x). An encoding failure throws WriterException, which print
     * catches.
     */
    Bitmap encodeAsBitmap(String str) throws WriterException {
        BitMatrix result = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, 255, 255);

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }


}
