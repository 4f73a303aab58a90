/*
 * Замена API Modrinth: POST /v2/version_files {"hashes": [...], "algorithm": "sha1"} отвечает для
 * каждого хеша, который совпал с файлом папки из командной строки,
 * {hash: {"files": [{"url", "hashes": {"sha1"}}]}}; сами файлы отдаются по /modrinth/<имя>.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import launcher.Http;
import launcher.Json;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class Modrinth {

    private Modrinth() {}

    public static void register(HttpServer server, Path folder) {
        String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/modrinth/";
        StandIns.serve(server, "/modrinth/", StandIns.folder(folder.toAbsolutePath().normalize()));
        server.createContext("/v2/version_files", exchange -> {
            // The request's "algorithm" is ignored and hashes are always matched as sha1. The real
            // API also takes sha512 and returns full version objects, not only files with url and
            // sha1.
            List<Object> wanted = Json.arr(Json.obj(Json.parse(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).get("hashes"));
            Map<String, Object> found = new LinkedHashMap<>();
            try (Stream<Path> listing = Files.list(folder)) {
                for (Path file : listing.filter(Files::isRegularFile).toList()) {
                    String sha1 = Http.sha1(file);
                    String name = URLEncoder.encode(file.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
                    if (wanted.contains(sha1)) {
                        found.put(sha1, Map.of("files", List.of(Map.of("url", files + name, "hashes", Map.of("sha1", sha1)))));
                    }
                }
            }
            byte[] body = Json.write(found).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
