/*
 * Замена игрового сервера: отвечает на Server List Ping (рукопожатие со следующим состоянием 1,
 * затем запрос статуса) JSON-статусом, где players.online и players.max — числа, данные при старте.
 */
package stubs;

import launcher.Config;
import launcher.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class GameServer {

    private GameServer() {}

    /** Слушает 127.0.0.1:{@code port} (0 — любой свободный) в фоновом потоке. */
    public static ServerSocket start(int port, int online, int max) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    answer(client, online, max);
                } catch (IOException e) {
                    // клиент оборвал разговор или сервер закрыт
                }
            }
        }, "game-server");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    private static void answer(Socket client, int online, int max) throws IOException {
        client.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] packet = new byte[readVarInt(in)];
        in.readFully(packet);
        DataInputStream handshake = new DataInputStream(new ByteArrayInputStream(packet));
        int id = readVarInt(handshake);
        readVarInt(handshake); // версия протокола
        handshake.skipNBytes(readVarInt(handshake)); // адрес
        handshake.readUnsignedShort(); // порт
        if (id != 0 || readVarInt(handshake) != 1 || readVarInt(in) != 1 || readVarInt(in) != 0) {
            return; // не рукопожатие для статуса или не запрос статуса
        }
        byte[] json = Json.write(Map.of(
                "version", Map.of("name", Config.get("minecraft"), "protocol", 767),
                "players", Map.of("online", online, "max", max),
                "description", Map.of("text", "стенд"))).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        writeVarInt(status, 0);
        writeVarInt(status, json.length);
        status.write(json);
        OutputStream out = client.getOutputStream();
        writeVarInt(out, status.size());
        status.writeTo(out);
        // The connection closes after the status response. A real server instead waits for the
        // ping packet that follows and echoes it back as a pong.
        out.flush();
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Слишком длинное число");
    }
}
