/*
 * Pins the exact bytes PrinterCommands writes for text at two sizes and alignments, a bare line
 * feed, and a small raster image.
 */
package ph.norrira.app.helpers.BluetoothPrinter;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterCommandsTest {
    @Test
    public void writesSizeAlignmentTextAndRaster() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrinterCommands.printCustom(out, "AB", 1, 0);
        // Size 2 gives scale 1, so the GS ! byte is 1 << 4 | 1 = 0x11.
        PrinterCommands.printCustom(out, "C", 2, 1);
        PrinterCommands.printNewLine(out);
        assertArrayEquals(new byte[]{0x1D, 0x21, 0x00, 0x1B, 0x61, 0, 'A', 'B', 0x0A, 0x1D, 0x21, 0x11, 0x1B, 0x61, 1, 'C', 0x0A, 0x0A}, out.toByteArray());

        // 10 x 2 pixels: two bytes a row, dark and opaque pixels print, white and transparent ones do not.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // Dark gray sums below 384, so x = 9 sets bit 0x40 of the row's second byte.
        bitmap.setPixel(9, 0, Color.DKGRAY);
        // Alpha 0 fails the opacity check, so this pixel stays clear.
        bitmap.setPixel(1, 1, Color.TRANSPARENT);
        bitmap.setPixel(8, 1, Color.BLACK);
        out.reset();
        PrinterCommands.printImage(out, bitmap);
        // The header holds rowBytes (10 + 7) / 8 = 2 and height 2, each low byte first.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0, (byte) 0x80}, out.toByteArray());
    }
}
