/*
 * Integration tests that start HawkPortListener.main on a daemon thread and then play a GPS
 * terminal over a socket on port 6060. An HTTP receiver on port 9090 queues each posted body under
 * the last segment of its path, so awaitPost can check what the listener forwarded. Each test
 * seeds the database through insert under a fresh id from newTerminalId, sends report lines and
 * reads the exact reply with expect. startListener has to run first, since it sets db, which every
 * test and helper uses.
 */
package almemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs HawkPortListener.main against the real database, with an HTTP receiver
 * on port 9090 in place of the hawk web application.
 */
public class HawkPortListenerTest {

    /**
     * Only the "listen" and "send_message" endpoint names have a queue here.
     */
    private static final Map<String, BlockingQueue<String>> POSTED = Map.of(
            "listen", new LinkedBlockingQueue<>(), "send_message", new LinkedBlockingQueue<>());
    private static Connection db;

    @BeforeClass
    public static void startListener() throws Exception {
        HttpServer receiver = HttpServer.create(new InetSocketAddress("localhost", 9090), 0);
        receiver.createContext("/hawk/index.php/listener_api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The text after the last '/' picks the queue, so ".../listener_api/listen" gives
            // "listen".
            POSTED.get(path.substring(path.lastIndexOf('/') + 1))
                    .add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        Thread listener = new Thread(() -> HawkPortListener.main(new String[0]));
        // As a daemon, the listener thread does not keep the JVM alive once the tests end.
        listener.setDaemon(true);
        listener.start();
        db = ConnectionManager.getConnection();
        assertNotNull("database", db);
        // Tries up to 100 times with 100 ms pauses, about 10 seconds, and returns at the first
        // connection; if none succeeds, it falls through and the tests fail later in connect.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", 6060)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void reportFromLinkedTerminalGetsRe01AndOnlyItsPendingCommand() throws Exception {
        String id = newTerminalId();
        insert("INSERT INTO devices (terminal_id, phone_no, serial_no) VALUES (?, '0712345678', 'SN-1')", id);
        insert("INSERT INTO vehicles (plate_no, device_id) VALUES ('KBZ 123A', LAST_INSERT_ID())");
        insert("INSERT INTO scheduled_commands (terminal_id, command, response) VALUES (?, 'AV011', 'startok')", id);
        insert("INSERT INTO scheduled_commands (terminal_id, command, count) VALUES (?, 'AV012', 3)", id);
        insert("INSERT INTO scheduled_commands (terminal_id, command) VALUES (?, 'AV010')", id);
        try (Socket terminal = connect()) {
            String line = report(id, "");
            send(terminal, line);
            // AV011 already has response 'startok' and AV012 has a count of 3, so only AV010,
            // which has neither, is expected after re01.
            expect(terminal, id + "re01" + id + "+AV010");
            // The listener is expected to post the report unchanged as the gps field.
            awaitPost("listen", "gps=" + line);
        }
    }

    @Test
    public void loginGetsRe02AndUnlinkedTerminalRe01() throws Exception {
        String id = newTerminalId();
        try (Socket terminal = connect()) {
            send(terminal, report(id, "log"));
            expect(terminal, id + "re02");
            send(terminal, report(id, ""));
            expect(terminal, id + "re01");
            terminal.shutdownOutput();
            // After our output is shut down, a read of -1 shows that the listener closed its end
            // too.
            assertEquals("the listener closes its side", -1, terminal.getInputStream().read());
        }
    }

    @Test
    public void startokIsWrittenBackToTheCommandSentAndTheNextIsSentAfter() throws Exception {
        String id = newTerminalId();
        long schedID = insert("INSERT INTO scheduled_commands (terminal_id, command) VALUES (?, 'AV010')", id);
        insert("INSERT INTO scheduled_commands (terminal_id, command) VALUES (?, 'AV011')", id);
        try (Socket terminal = connect()) {
            send(terminal, report(id, ""));
            expect(terminal, id + "re01" + id + "+AV010");
            send(terminal, "startok");
            // The posted id is the key of the AV010 row, the command sent before the startok.
            awaitPost("send_message", "terminal_id=" + id + "&response=startok&id=" + schedID);
            send(terminal, report(id, ""));
            expect(terminal, id + "re01" + id + "+AV011");
        }
        try (Statement stmt = db.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT response, count, update_time FROM scheduled_commands WHERE id = " + schedID)) {
            assertTrue(rs.next());
            assertEquals("startok", rs.getString("response"));
            // A count of 1 shows the command was recorded as sent once.
            assertEquals(1, rs.getInt("count"));
            assertNotNull(rs.getTimestamp("update_time"));
        }
    }

    @Test
    public void bytesToHex() {
        assertEquals("00AB7FFF", ClientThread.bytesToHex(new byte[]{0, (byte) 0xAB, 0x7F, (byte) 0xFF}));
    }

    /** 11 digits, what ClientThread takes as the terminal id: substring(1, 12) of the message */
    private static String newTerminalId() {
        // Takes nanoTime modulo 10^11 and pads it to 11 digits, so 42 becomes "00000000042".
        return String.format("%011d", System.nanoTime() % 100_000_000_000L);
    }

    private static String report(String id, String extra) {
        // The message opens with '(' followed by the id, which puts the id at characters 1 to 11;
        // extra, such as "log", goes right after "8BP05".
        return "(" + id + "8BP05" + extra + "000" + id + "8161211A2934.0133N10627.2544E000.0141830309.6200000000L00000000)";
    }

    private static long insert(String sql, String... values) throws SQLException {
        try (PreparedStatement stmt = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 1, values[i]);
            }
            stmt.executeUpdate();
            ResultSet keys = stmt.getGeneratedKeys();
            // The generated key is read even for the vehicles insert, whose return value the
            // caller ignores.
            keys.next();
            return keys.getLong(1);
        }
    }

    private static Socket connect() throws IOException {
        Socket terminal = new Socket("localhost", 6060);
        // With the 10-second timeout, expect fails with a SocketTimeoutException instead of
        // blocking for ever.
        terminal.setSoTimeout(10000);
        return terminal;
    }

    private static void send(Socket terminal, String text) throws IOException {
        terminal.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void expect(Socket terminal, String expected) throws IOException {
        byte[] answer = new byte[expected.length()];
        // readFully waits for exactly expected.length() bytes, so any later bytes stay unread for
        // the next call.
        new DataInputStream(terminal.getInputStream()).readFully(answer);
        assertEquals(expected, new String(answer, StandardCharsets.US_ASCII));
    }

    private static void awaitPost(String endpoint, String body) throws InterruptedException {
        String got;
        // Skips posts with other bodies until one matches or 10 seconds pass with no post, in
        // which case poll returns null and the assertion fails.
        do {
            got = POSTED.get(endpoint).poll(10, TimeUnit.SECONDS);
        } while (got != null && !got.equals(body));
        assertEquals(body, got);
    }
}
