package ph.norrira.app.helpers.BluetoothPrinter;

import java.io.OutputStream;

/**
 * Holds the connected printer's stream: connectToBluetoothDevice sets it and print reads it.
 */
public class Config {
    /**
     * Starts null until a connection sets it; each new connection replaces it.
     */
    public static OutputStream outputStream;
}
