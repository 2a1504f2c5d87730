/*
 * Tests a server on local port 4444 that answers each client with total and free memory. A daemon
 * thread runs its main once for the whole class, and each test then connects as a client or starts
 * another copy that finds the port taken. The helper ask checks one full reply. Log checks read
 * logs/mylog.txt relative to the working directory.
 */
package part2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class FreeMemServerTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The log folder must exist before main runs; goesOnWithoutLogFile covers the case where
        // it does not.
        new File("logs").mkdirs();
        Thread server = new Thread(() -> FreeMemServer.main(new String[0]));
        // As a daemon, the server thread cannot keep the test JVM alive once the tests finish.
        server.setDaemon(true);
        server.start();
        // ConnectException means nothing is listening yet; after 100 sleeps of 100 ms, about 10 s,
        // it is rethrown and the class fails.
        for (int i = 0; ; i++) {
            try {
                ask();
                return;
            } catch (java.net.ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    // One client: both lines, then end of stream.
    private static void ask() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 4444)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            assertTrue(in.readLine().matches("Total memory = \\d+"));
            assertTrue(in.readLine().matches("Free memory = \\d+"));
            // A read of -1 shows the server closed the connection after exactly two lines.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void servesClientsInTurnAndLogs() throws Exception {
        ask();
        ask();
        // The earlier requests completed before the last one was accepted.
        String log = new String(Files.readAllBytes(Paths.get("logs/mylog.txt")));
        assertTrue(log.contains("FINE: Server socket created with port 4444"));
        assertTrue(log.contains("INFO: Request accepted"));
        assertTrue(log.contains("INFO: Request completed"));
    }

    @Test(timeout = 10000)
    public void goesOnAfterClientResets() throws Exception {
        // Each client resets its connection at once, so the reply to it fails.
        for (int i = 0; i < 20; i++) {
            Socket reset = new Socket("127.0.0.1", 4444);
            // Linger with timeout 0 makes close send a reset instead of a normal shutdown.
            reset.setSoLinger(true, 0);
            reset.close();
        }
        // This answer shows the server survived twenty failed replies.
        ask();
    }

    @Test(timeout = 10000)
    public void secondServerLogsErrorAndReturns() throws Exception {
        // Runs on the test thread, so main must return on the bind failure or the timeout fails
        // the test.
        FreeMemServer.main(new String[0]);
        String log = new String(Files.readAllBytes(Paths.get("logs/mylog.txt")));
        assertTrue(log.contains("SEVERE: Error: Address already in use"));
    }

    @Test(timeout = 30000)
    public void goesOnWithoutLogFile() throws Exception {
        // A working directory without logs/; the port is held, so the server returns after setup.
        Path dir = Files.createTempDirectory("nologs");
        // A child JVM with the same classpath runs in the temporary folder, which has no logs,
        // with stderr merged into stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "part2.FreeMemServer")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertEquals("Unable to configure logger" + System.lineSeparator(), out);
    }
}
