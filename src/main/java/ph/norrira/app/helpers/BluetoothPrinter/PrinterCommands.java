package ph.norrira.app.helpers.BluetoothPrinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ESC/POS commands to the receipt printer. A failed write is logged here, so callers need no
 * try around these calls.
 */
public class PrinterCommands {
    private static final byte[] LINE_FEED = {0x0A};

    /**
     * Prints text and a line feed. size 1 is the 32-column body text, each step up multiplies the
     * character width and height (GS ! n); align 0 is left, 1 centre and 2 right (ESC a n).
     */
    public static void printCustom(OutputStream outputStream, String text, int size, int align) {
        // Width goes in the high nibble and height in the low one, so size 2 gives 0x11. Only
        // sizes 1 to 8 fit in a nibble.
        int scale = size - 1;
        send(outputStream, new byte[]{0x1D, 0x21, (byte) (scale << 4 | scale), 0x1B, 0x61, (byte) align}, text.getBytes(), LINE_FEED);
    }

    /**
     * Prints the bitmap as a raster bit image (GS v 0): one bit a pixel, most significant first,
     * each row padded to whole bytes; a dark, opaque pixel prints.
     */
    public static void printImage(OutputStream outputStream, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows round up to whole bytes, so 10 pixels take 2 bytes.
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[8 + rowBytes * height];
        // The header is GS v 0 and mode 0, then width in bytes and height in dots, each low byte
        // first.
        System.arraycopy(new byte[]{0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)}, 0, raster, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) > 127 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384) {
                    // Bit 7 is the leftmost pixel of each byte, so x 9 sets 0x40 in the row's
                    // second byte.
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        send(outputStream, raster);
    }

    public static void printNewLine(OutputStream outputStream) {
        send(outputStream, LINE_FEED);
    }

    /**
     * Parts go out in order. An IOException stops the rest and is only logged.
     */
    private static void send(OutputStream outputStream, byte[]... parts) {
        try {
            for (byte[] part : parts) {
                outputStream.write(part);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
