package launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Опрос игрового сервера по Server List Ping: сколько игроков онлайн. */
public final class ServerPing {

    /** Игроков на сервере и мест всего. */
    public record Status(int online, int max) {}

    private ServerPing() {}

    /** Опрашивает {@code host[:port]} (порт по умолчанию 25565). */
    public static Status ping(String address, int timeoutMs) throws IOException {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);

            // Рукопожатие: id 0, версия протокола -1 (только опрос), адрес, порт, следующее состояние 1.
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            writeVarInt(handshake, 0);
            writeVarInt(handshake, -1);
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(handshake, hostBytes.length);
            handshake.write(hostBytes);
            handshake.write(port >> 8);
            handshake.write(port);
            writeVarInt(handshake, 1);

            OutputStream out = socket.getOutputStream();
            writeVarInt(out, handshake.size());
            handshake.writeTo(out);
            // Запрос статуса: пакет из одного id 0.
            out.write(new byte[] {1, 0});
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            readVarInt(in); // длина пакета
            if (readVarInt(in) != 0) {
                throw new IOException("Сервер ответил не статусом");
            }
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            Map<String, Object> players;
            try {
                players = Json.obj(Json.obj(Json.parse(new String(json, StandardCharsets.UTF_8))).get("players"));
            } catch (IllegalArgumentException e) {
                throw new IOException("Неверный ответ сервера: " + e.getMessage(), e);
            }
            return new Status((int) Json.num(players.get("online")), (int) Json.num(players.get("max")));
        }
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
        throw new IOException("Слишком длинное число в ответе сервера");
    }
}
