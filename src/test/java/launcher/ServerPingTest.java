package launcher;

import org.junit.jupiter.api.Test;
import stubs.GameServer;

import java.io.IOException;
import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerPingTest {

    @Test
    void pingReadsThePlayerCounts() throws IOException {
        try (ServerSocket server = GameServer.start(0, 3, 20)) {
            assertEquals(new ServerPing.Status(3, 20), ServerPing.ping("127.0.0.1:" + server.getLocalPort(), 5000));
        }
    }

    @Test
    void addressWithoutPortUsesTheDefaultPort() throws IOException {
        // This binds the real default port, so the test fails if anything else on the machine
        // already uses 25565.
        try (ServerSocket server = GameServer.start(25565, 1, 2)) {
            assertEquals(new ServerPing.Status(1, 2), ServerPing.ping("127.0.0.1", 5000));
        }
    }

    @Test
    void nothingListeningFailsWithinTheTimeout() throws IOException {
        int port;
        // Opening and closing a socket on port 0 yields a port that is expected to stay unused for
        // the ping.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        long start = System.currentTimeMillis();
        assertThrows(IOException.class, () -> ServerPing.ping("127.0.0.1:" + port, 1000));
        // A 1000 ms timeout must end the attempt with less than 500 ms of slack.
        assertTrue(System.currentTimeMillis() - start < 1500);
    }
}
