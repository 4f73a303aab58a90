/*
 * Стенд вместо внешних серверов, для тестов и ручного запуска: один HTTP-сервер на 127.0.0.1.
 * На нём статический хостинг сборки (/pack/ — папка из командной строки), серверы Mojang
 * (/mojang/, см. Mojang), maven NeoForge (/maven/, см. NeoForgeInstaller) и Modrinth (см. Modrinth).
 * Рядом — игровой сервер (см. GameServer) по адресу server.
 * Адреса и порт — в stubs/launcher.properties.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import launcher.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

public final class StandIns {

    private StandIns() {}

    /** {@code StandIns <папка сборки> <онлайн> <мест> <папка Modrinth>}; порты берутся из packUrl и server. */
    public static void main(String[] args) throws Exception {
        HttpServer http = start(URI.create(Config.get("packUrl")).getPort(), Path.of(args[0]));
        Modrinth.register(http, Path.of(args[3]));
        String server = Config.get("server");
        GameServer.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)),
                Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("Стенд слушает http://127.0.0.1:" + http.getAddress().getPort() + "/ и " + server);
    }

    /** Поднимает HTTP-стенд; порт 0 — любой свободный. */
    public static HttpServer start(int port, Path pack) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server, "/pack/", folder(pack.toAbsolutePath().normalize()));
        Mojang.register(server, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        serve(server, "/maven/", NeoForgeInstaller::maven);
        server.start();
        return server;
    }

    /** Отдаёт на GET {@code context + путь} то, что вернёт {@code lookup}; null — 404. */
    static void serve(HttpServer server, String context, Function<String, byte[]> lookup) {
        server.createContext(context, exchange -> {
            byte[] body = lookup.apply(exchange.getRequestURI().getPath().substring(context.length()));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    /** Файлы папки {@code root} по относительному пути. */
    static Function<String, byte[]> folder(Path root) {
        return path -> {
            Path file = root.resolve(path).normalize();
            try {
                return file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            } catch (IOException e) {
                return null;
            }
        };
    }
}
