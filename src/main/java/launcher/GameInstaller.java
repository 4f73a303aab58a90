package launcher;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Установка игры в папку лаунчера: файлы Minecraft, Java от Mojang, NeoForge — и команда запуска.
 * Всё, что уже лежит на диске, берётся оттуда: установленная игра запускается без сети.
 */
public final class GameInstaller {

    /** ОС и архитектура так, как их называют правила в JSON версий. */
    private static final String OS_NAME = osName();
    private static final String ARCH =
            System.getProperty("os.arch").matches("x86|i[3-6]86") ? "x86" : System.getProperty("os.arch");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    private final Path home;

    public GameInstaller(Path home) {
        this.home = home;
    }

    /** Папка самой игры: моды, конфиги, логи, состояние сборки. */
    public Path gameDir() {
        return home.resolve("game");
    }

    /** Ставит файлы Minecraft {@code version}: JSON версии, клиент, библиотеки, ресурсы. */
    public Map<String, Object> installVanilla(String version, Progress progress) throws IOException {
        progress.status("Подготовка Minecraft " + version + "…");
        Path dir = home.resolve("versions").resolve(version);
        Path json = dir.resolve(version + ".json");
        if (!Files.isRegularFile(json)) {
            Map<String, Object> found = null;
            for (Object item : Json.arr(parse(Http.getString(Config.get("versionManifest"))).get("versions"))) {
                if (version.equals(Json.str(Json.obj(item).get("id")))) {
                    found = Json.obj(item);
                }
            }
            if (found == null) {
                throw new IOException("Нет такой версии Minecraft: " + version);
            }
            Http.downloadAll(List.of(new Http.Task(Json.str(found.get("url")), json, Json.str(found.get("sha1")), 0)),
                    progress);
        }
        Map<String, Object> vanilla = read(json);

        Map<String, Object> index = Json.obj(vanilla.get("assetIndex"));
        Path indexFile = home.resolve("assets").resolve("indexes").resolve(Json.str(index.get("id")) + ".json");
        Http.downloadAll(List.of(task(index, indexFile)), progress);

        List<Http.Task> tasks = new ArrayList<>();
        tasks.add(task(Json.obj(Json.obj(vanilla.get("downloads")).get("client")), dir.resolve(version + ".jar")));
        for (Map<String, Object> artifact : artifacts(vanilla)) {
            tasks.add(task(artifact, home.resolve("libraries").resolve(Json.str(artifact.get("path")))));
        }
        for (Object item : Json.obj(read(indexFile).get("objects")).values()) {
            Map<String, Object> object = Json.obj(item);
            String hash = Json.str(object.get("hash"));
            String path = hash.substring(0, 2) + "/" + hash;
            tasks.add(new Http.Task(Config.get("assets") + path, home.resolve("assets/objects").resolve(path), hash,
                    Json.num(object.get("size"))));
        }
        Http.downloadAll(tasks, progress);
        return vanilla;
    }

    /** Ставит Java, которую просит версия ({@code javaVersion.component}), и возвращает её java. */
    public Path javaExecutable(Map<String, Object> vanilla, Progress progress) throws IOException {
        String component = Json.str(Json.obj(vanilla.get("javaVersion")).get("component"));
        progress.status("Подготовка Java…");
        Path manifest = home.resolve("runtime").resolve(component + ".json");
        if (!Files.isRegularFile(manifest)) {
            Map<String, Object> platform = Json.obj(parse(Http.getString(Config.get("javaRuntimes"))).get(platform()));
            List<Object> builds = platform == null ? null : Json.arr(platform.get(component));
            if (builds == null || builds.isEmpty()) {
                throw new IOException("Mojang не даёт Java " + component + " для " + platform());
            }
            Http.downloadAll(List.of(task(Json.obj(Json.obj(builds.get(0)).get("manifest")), manifest)), progress);
        }

        Path dir = home.resolve("runtime").resolve(component);
        Path java = null;
        List<Http.Task> tasks = new ArrayList<>();
        List<Path> executables = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Json.obj(read(manifest).get("files")).entrySet()) {
            Map<String, Object> file = Json.obj(entry.getValue());
            Path target = dir.resolve(entry.getKey());
            if ("directory".equals(file.get("type"))) {
                Files.createDirectories(target);
            } else if ("link".equals(file.get("type"))) {
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target.getParent());
                    Files.createSymbolicLink(target, Path.of(Json.str(file.get("target"))));
                }
            } else {
                tasks.add(task(Json.obj(Json.obj(file.get("downloads")).get("raw")), target));
            }
            if (Boolean.TRUE.equals(file.get("executable"))) {
                executables.add(target);
            }
            if (entry.getKey().endsWith(OS_NAME.equals("windows") ? "bin/java.exe" : "bin/java")) {
                java = target;
            }
        }
        Http.downloadAll(tasks, progress);
        for (Path executable : executables) {
            executable.toFile().setExecutable(true);
        }
        if (java == null) {
            throw new IOException("В Java " + component + " нет bin/java");
        }
        return java;
    }

    /** Ставит NeoForge {@code version} его установщиком и возвращает JSON версии лоадера. */
    public Map<String, Object> installNeoForge(String version, Path java, Progress progress) throws IOException {
        String id = "neoforge-" + version;
        Path json = home.resolve("versions").resolve(id).resolve(id + ".json");
        if (!Files.isRegularFile(json)) {
            progress.status("Установка NeoForge " + version + "…");
            String path = "net/neoforged/neoforge/" + version + "/" + id + "-installer.jar";
            Path installer = home.resolve("libraries").resolve(path);
            Http.downloadAll(List.of(new Http.Task(Config.get("neoforgeMaven") + path, installer, null, 0)), progress);
            // Установщик ставит клиент только туда, где уже есть профили лаунчера.
            Path profiles = home.resolve("launcher_profiles.json");
            if (!Files.exists(profiles)) {
                Files.writeString(profiles, "{\"profiles\":{}}");
            }
            // Он сам качает библиотеки NeoForge и пишет JSON версии.
            Process process = new ProcessBuilder(java.toString(), "-jar", installer.toString(),
                    "--install-client", home.toString()).inheritIO().start();
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                process.destroy();
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Установка прервана");
            }
            if (code != 0) {
                throw new IOException("Установщик NeoForge завершился с кодом " + code);
            }
        }
        return read(json);
    }

    /** Команда запуска игры: java, память, аргументы JVM, главный класс лоадера, аргументы игры. */
    public List<String> buildCommand(Map<String, Object> vanilla, Map<String, Object> loader, Path java,
                                     String nick, int ramMb, String server) {
        String version = Json.str(vanilla.get("id"));
        Path libraries = home.resolve("libraries");
        List<String> classpath = new ArrayList<>();
        for (Map<String, Object> json : List.of(loader, vanilla)) {
            for (Map<String, Object> artifact : artifacts(json)) {
                classpath.add(libraries.resolve(Json.str(artifact.get("path"))).toString());
            }
        }
        classpath.add(home.resolve("versions").resolve(version).resolve(version + ".jar").toString());

        Map<String, String> values = new HashMap<>();
        values.put("auth_player_name", nick);
        // Офлайн-uuid: тот же, что сервер в офлайн-режиме выдаёт этому нику.
        values.put("auth_uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", ""));
        values.put("auth_access_token", "0");
        values.put("user_type", "legacy");
        values.put("clientid", "");
        values.put("auth_xuid", "");
        values.put("version_name", Json.str(loader.get("id")));
        values.put("version_type", Json.str(vanilla.get("type")));
        values.put("game_directory", gameDir().toString());
        values.put("assets_root", home.resolve("assets").toString());
        values.put("assets_index_name", Json.str(Json.obj(vanilla.get("assetIndex")).get("id")));
        values.put("natives_directory", home.resolve("versions").resolve(version).resolve("natives").toString());
        values.put("launcher_name", Config.get("name"));
        values.put("launcher_version", Config.get("launcherVersion"));
        values.put("library_directory", libraries.toString());
        values.put("classpath_separator", File.pathSeparator);
        values.put("classpath", String.join(File.pathSeparator, classpath));
        values.put("quickPlayMultiplayer", Objects.requireNonNullElse(server, ""));

        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xmx" + ramMb + "M"));
        arguments(vanilla, "jvm", server != null, values, command);
        arguments(loader, "jvm", server != null, values, command);
        command.add(Json.str(loader.get("mainClass")));
        arguments(vanilla, "game", server != null, values, command);
        arguments(loader, "game", server != null, values, command);
        return command;
    }

    /** Аргументы {@code kind} версии, разрешённые правилами, с подставленными значениями. */
    private static void arguments(Map<String, Object> version, String kind, boolean quickPlay,
                                  Map<String, String> values, List<String> command) {
        Map<String, Object> arguments = Json.obj(version.get("arguments"));
        if (arguments == null || arguments.get(kind) == null) {
            return;
        }
        for (Object argument : Json.arr(arguments.get(kind))) {
            Object value = argument;
            // Аргумент — строка или {"rules", "value"}, где value — строка или список.
            if (argument instanceof Map) {
                if (!allowed(Json.obj(argument).get("rules"), quickPlay)) {
                    continue;
                }
                value = Json.obj(argument).get("value");
            }
            for (Object part : value instanceof List ? Json.arr(value) : List.of(value)) {
                command.add(PLACEHOLDER.matcher(Json.str(part)).replaceAll(
                        m -> Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group()))));
            }
        }
    }

    /** Артефакты библиотек версии, разрешённых на этой ОС. */
    private static List<Map<String, Object>> artifacts(Map<String, Object> version) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : Json.arr(version.get("libraries"))) {
            Map<String, Object> library = Json.obj(item);
            Map<String, Object> downloads = Json.obj(library.get("downloads"));
            if (downloads != null && downloads.get("artifact") != null && allowed(library.get("rules"), false)) {
                out.add(Json.obj(downloads.get("artifact")));
            }
        }
        return out;
    }

    /**
     * Правила {@code [{"action", "os": {"name", "arch"}, "features"}]}: без правил — можно, иначе решает
     * последнее подошедшее, а если не подошло ни одно — нельзя. Из возможностей включена только
     * {@code is_quick_play_multiplayer}, и то лишь при {@code quickPlay}.
     */
    private static boolean allowed(Object rules, boolean quickPlay) {
        if (rules == null) {
            return true;
        }
        boolean allowed = false;
        for (Object item : Json.arr(rules)) {
            Map<String, Object> rule = Json.obj(item);
            Map<String, Object> os = Json.obj(rule.getOrDefault("os", Map.of()));
            boolean matches = (os.get("name") == null || OS_NAME.equals(os.get("name")))
                    && (os.get("arch") == null || ARCH.equals(os.get("arch")));
            for (Map.Entry<String, Object> feature : Json.obj(rule.getOrDefault("features", Map.of())).entrySet()) {
                boolean on = quickPlay && feature.getKey().equals("is_quick_play_multiplayer");
                matches &= feature.getValue().equals(on);
            }
            if (matches) {
                allowed = "allow".equals(rule.get("action"));
            }
        }
        return allowed;
    }

    private static String osName() {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? "windows" : os.startsWith("mac") ? "osx" : "linux";
    }

    /** Платформа в индексе Java от Mojang. */
    private static String platform() {
        boolean arm = ARCH.equals("aarch64");
        return switch (OS_NAME) {
            case "windows" -> arm ? "windows-arm64" : ARCH.equals("x86") ? "windows-x86" : "windows-x64";
            case "osx" -> arm ? "mac-os-arm64" : "mac-os";
            default -> ARCH.equals("x86") ? "linux-i386" : "linux";
        };
    }

    private static Http.Task task(Map<String, Object> download, Path target) {
        return new Http.Task(Json.str(download.get("url")), target, Json.str(download.get("sha1")),
                Json.num(download.get("size")));
    }

    private static Map<String, Object> parse(String json) {
        return Json.obj(Json.parse(json));
    }

    private static Map<String, Object> read(Path file) throws IOException {
        return parse(Files.readString(file));
    }
}
