/*
 * Замена серверов Mojang (всё под /mojang/): список версий, JSON версии, клиент, библиотеки
 * (одна разрешена на этой ОС, другая только на другой), индекс ресурсов с двумя ресурсами, индекс
 * Java и манифест Java, чей bin/java — скрипт, запускающий java этой машины. Документы строятся
 * из отдаваемых байтов: sha1 и размеры посчитаны.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import launcher.Config;
import launcher.Json;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Mojang {

    /** Эта ОС так, как её называют правила JSON версий, и какая-нибудь другая. */
    public static final String OS = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows")
            ? "windows" : System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("mac") ? "osx" : "linux";
    public static final String OTHER_OS = OS.equals("linux") ? "windows" : "linux";
    /** Компонент Java, который просит версия. */
    public static final String RUNTIME = "java-runtime-delta";

    private Mojang() {}

    static void register(HttpServer server, String base) throws Exception {
        String root = base + "mojang/";
        String version = Config.get("minecraft");
        Map<String, byte[]> files = new HashMap<>();

        Map<String, Object> objects = new LinkedHashMap<>();
        for (String name : List.of("minecraft/lang/ru_ru.json", "minecraft/sounds.json")) {
            byte[] data = ("{\"" + name + "\": {}}").getBytes(StandardCharsets.UTF_8);
            String hash = sha1(data);
            files.put("assets/" + hash.substring(0, 2) + "/" + hash, data);
            objects.put(name, Map.of("hash", hash, "size", data.length));
        }
        Map<String, Object> assetIndex = put(files, root, "indexes/17.json", Json.write(Map.of("objects", objects)));
        assetIndex.put("id", "17");

        List<Object> libraries = new ArrayList<>();
        for (String os : List.of(OS, OTHER_OS)) {
            String path = "com/example/native-" + os + "/1.0/native-" + os + "-1.0.jar";
            Map<String, Object> artifact = put(files, root, "libraries/" + path, NeoForgeInstaller.jar(null, os));
            artifact.put("path", path);
            libraries.add(Map.of("name", "com.example:native-" + os + ":1.0", "downloads", Map.of("artifact", artifact),
                    "rules", List.of(Map.of("action", "allow", "os", Map.of("name", os)))));
        }

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", version);
        json.put("type", "release");
        json.put("mainClass", "net.minecraft.client.main.Main");
        json.put("javaVersion", Map.of("component", RUNTIME, "majorVersion", 21));
        json.put("assetIndex", assetIndex);
        json.put("downloads", Map.of("client", put(files, root, "versions/" + version + "/client.jar",
                NeoForgeInstaller.jar(null, version))));
        json.put("libraries", libraries);
        json.put("arguments", Map.of(
                "jvm", List.of("-Djava.library.path=${natives_directory}", "-cp", "${classpath}"),
                "game", List.of("--username", "${auth_player_name}", "--version", "${version_name}",
                        "--gameDir", "${game_directory}", "--assetsDir", "${assets_root}",
                        "--assetIndex", "${assets_index_name}", "--uuid", "${auth_uuid}",
                        "--accessToken", "${auth_access_token}", "--userType", "${user_type}",
                        Map.of("rules", List.of(Map.of("action", "allow", "features", Map.of("is_quick_play_multiplayer", true))),
                                "value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}")))));
        Map<String, Object> entry = put(files, root, "versions/" + version + ".json", Json.write(json));
        entry.put("id", version);
        // The list holds just this one entry with url, sha1, size and id. The real
        // version_manifest_v2.json also has a "latest" object and gives each entry a type and
        // times.
        files.put("version_manifest_v2.json", bytes(Json.write(Map.of("versions", List.of(entry)))));

        String java = "#!/bin/sh\nexec \"" + Path.of(System.getProperty("java.home"), "bin", "java") + "\" \"$@\"\n";
        Map<String, Object> runtime = new LinkedHashMap<>();
        runtime.put("bin", Map.of("type", "directory"));
        // Only a raw download is offered, whereas real runtime manifests often add an lzma one.
        runtime.put("bin/java", Map.of("type", "file", "executable", true,
                "downloads", Map.of("raw", put(files, root, "runtime/bin/java", java))));
        Map<String, Object> manifest = put(files, root, "runtime/manifest.json", Json.write(Map.of("files", runtime)));
        Map<String, Object> index = new LinkedHashMap<>();
        for (String platform : List.of("linux", "linux-i386", "mac-os", "mac-os-arm64", "windows-x64", "windows-x86", "windows-arm64")) {
            // Each platform holds only a manifest for the one component. Real java-runtimes.json
            // entries also carry availability and version, and the real index has a gamecore key.
            index.put(platform, Map.of(RUNTIME, List.of(Map.of("manifest", manifest))));
        }
        files.put("java-runtimes.json", bytes(Json.write(index)));
        StandIns.serve(server, "/mojang/", files::get);
    }

    /** Кладёт файл и возвращает его описание {url, sha1, size}. */
    private static Map<String, Object> put(Map<String, byte[]> files, String root, String path, Object content)
            throws NoSuchAlgorithmException {
        byte[] data = content instanceof String text ? bytes(text) : (byte[]) content;
        files.put(path, data);
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("url", root + path);
        download.put("sha1", sha1(data));
        download.put("size", data.length);
        return download;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String sha1(byte[] data) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }
}
