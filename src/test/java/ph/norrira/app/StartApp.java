package ph.norrira.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays the web layer: posts each line of the file named by -Dmessages to the
 * bridge and prints the bridge's reply to it. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        AppHost app = new AppHost();
        // -Dmessages must name a file. Each non-blank line is one JSON message, posted in order.
        for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (!message.isBlank()) {
                // Null after "<" means the bridge sent no reply.
                System.out.println("> " + message + "\n< " + app.post(message));
            }
        }
    }
}
