/*
 * Turns a client folder into a manifest.json, a files/ folder and, optionally, a launcher/ folder
 * inside the output folder. main parses the command line into an options map and passes it to
 * build. build gets the file list from packFiles and records path, sha1 and size for each file. It
 * asks lookupModrinth which hashes Modrinth already serves, copies every other file into files/,
 * and writes the manifest. The entry maps built in the first step are changed in place: each one
 * gains a url before the whole list is serialized. Each run deletes and recreates files/ and
 * launcher/ under the output folder.
 */
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Сборщик сборки модпака — для сопровождающего.<br>
 *
 * <p>Берёт папку клиента, считает контрольные суммы файлов,
 * ищет файлы на Modrinth по sha1 (запросами по 200 хешей, файлы не
 * скачиваются), для найденных записывает прямую ссылку с Modrinth,
 * для остальных кладёт файл в <b>files/</b> — готовые manifest.json и files/
 * заливаются на обычный статический хостинг.
 */
public final class PackBuilder {

    private PackBuilder() {
    }

    /** Итог сборки — числа для сообщения после завершения. */
    public record Summary(int files, int cdn, int hosted, long hostedBytes, String launcherVersion) {
    }

    /** Папки, файлы из которых ищутся на Modrinth. */
    private static final Set<String> MODRINTH_DIRS = Set.of("mods", "resourcepacks", "shaderpacks");
    /** Служебные файлы ОС, которые в сборку не попадают. */
    private static final Set<String> JUNK = Set.of(".DS_Store", "Thumbs.db", "desktop.ini");

    /**
     * @param args {@code <папка-клиента> <папка-результата> [--once options.txt,servers.dat]
     *             [--strict mods] [--minecraft 1.21.1] [--neoforge 21.1.260] [--server host:port]
     *             [--no-modrinth] [--launcher-jar build/launcher.jar]}
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("""
                    Использование: PackBuilder <папка-клиента> <папка-результата> [опции]
                      --once options.txt,servers.dat   файлы, которые кладутся только если их нет у игрока
                      --strict mods                    папки, которые точно повторяют сборку (лишние jar удаляются)
                      --server host:port               адрес сервера (по умолчанию из launcher.properties)
                      --neoforge 21.1.260              версия NeoForge (по умолчанию из launcher.properties)
                      --launcher-jar build/launcher.jar   положить лаунчер в сборку (версия берётся из jar), игроки обновятся сами
                      --no-modrinth                    не брать файлы с Modrinth, всё хранить у себя""");
            System.exit(2);
        }
        Path clientDir = Path.of(args[0]).toAbsolutePath().normalize();
        Path outDir = Path.of(args[1]).toAbsolutePath().normalize();
        Map<String, String> options = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            // A leading "--" is stripped from each key. no-modrinth is a flag with no value. Every
            // other key takes the next argument as its value, so a key at the very end with no
            // value is dropped, and a repeated key keeps its last value. Example: a b --strict
            // mods,config --no-modrinth gives {strict=mods,config, no-modrinth=true}.
            String key = args[i].replaceFirst("^--", "");
            if (key.equals("no-modrinth")) {
                options.put(key, "true");
            } else if (i + 1 < args.length) {
                options.put(key, args[++i]);
            }
        }

        Summary s = build(clientDir, outDir, options, System.out::println);
        System.out.println();
        System.out.println("Готово: " + outDir.resolve("manifest.json"));
        System.out.println("  с Modrinth CDN:       " + s.cdn() + " файлов");
        // Shifting right by 20 turns bytes into whole mebibytes, rounded down: 5,500,000 bytes
        // prints as 5.
        System.out.println("  на вашем хостинге:    " + s.hosted() + " файлов, " + (s.hostedBytes() >> 20) + " МБ");
        if (s.launcherVersion() != null) {
            System.out.println("  лаунчер:              " + s.launcherVersion());
        }
        System.out.println();
        System.out.println("Загрузите всё содержимое " + outDir + " на хостинг так, чтобы manifest.json");
        System.out.println("открывался по адресу packUrl из launcher.properties (сейчас: " + Config.get("packUrl") + ").");
    }

    /** Собирает сборку модпака. Опции — как у {@link #main}. */
    public static Summary build(Path clientDir, Path outDir, Map<String, String> options,
                                Consumer<String> log) throws IOException {
        if (!Files.isDirectory(clientDir)) {
            throw new IOException("Нет папки " + clientDir);
        }
        // Both paths are absolute and normalized, and Path.startsWith compares whole name
        // elements, so /x/client2 is not treated as inside /x/client. If the output sat inside the
        // client folder, packFiles would pick up the generated files/ and manifest.json on the
        // next run, and deleteTree would remove files from the client tree.
        if (outDir.startsWith(clientDir)) {
            throw new IOException("Папка результата не может лежать внутри папки клиента");
        }
        // The lists are split on commas without trimming, so "options.txt, servers.dat" yields "
        // servers.dat", which never equals a relative path. Names are compared against
        // forward-slash paths relative to the client folder.
        Set<String> once = Set.of(options.getOrDefault("once", "options.txt,servers.dat").split(","));
        List<String> strictDirs = Arrays.asList(options.getOrDefault("strict", "mods").split(","));

        List<Path> files = packFiles(clientDir);
        log.accept("Файлов в сборке: " + files.size() + ", считаю контрольные суммы…");

        // 1. контрольные суммы всех файлов
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Path file : files) {
            Map<String, Object> e = new LinkedHashMap<>();
            String rel = relative(clientDir, file);
            e.put("path", rel);
            e.put("sha1", Http.sha1(file));
            e.put("size", Files.size(file));
            // The once key is written only when it is true; an entry without it is overwritten on
            // every sync.
            if (once.contains(rel)) {
                e.put("once", true);
            }
            entries.add(e);
        }

        // 2. Modrinth: файлы из mods, resourcepacks и shaderpacks берём оттуда, остальное у себя.
        // Недоступен Modrinth — не беда, всё физически уедет на ваш хостинг.
        Map<String, String> cdn = options.containsKey("no-modrinth") ? Map.of() : lookupModrinth(entries, log);

        // 3. файлы, которых нет на CDN, — в files/. Папка пересоздаётся целиком.
        Path filesDir = outDir.resolve("files");
        // Recreating files/ from empty ensures no copy from an earlier build stays behind once its
        // file has left the pack or moved to the CDN.
        deleteTree(filesDir);
        Files.createDirectories(filesDir);
        int hosted = 0;
        long hostedBytes = 0;
        for (Map<String, Object> e : entries) {
            String rel = Json.str(e.get("path"));
            // cdn is keyed by sha1, so two entries with identical content both get the Modrinth
            // link. Only hashes that Modrinth actually returned skip the copy.
            String url = cdn.get(Json.str(e.get("sha1")));
            if (url == null) {
                Path dest = filesDir.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(clientDir.resolve(rel), dest, StandardCopyOption.REPLACE_EXISTING);
                // Each path segment is encoded on its own so the slashes stay as separators.
                // URLEncoder turns a space into "+", which would be a literal plus in a URL path,
                // hence the swap to %20. Example: config/my mod.toml becomes
                // files/config/my%20mod.toml, a link relative to the manifest's location.
                url = "files/" + Arrays.stream(rel.split("/"))
                        .map(p -> URLEncoder.encode(p, StandardCharsets.UTF_8).replace("+", "%20"))
                        .collect(Collectors.joining("/"));
                hosted++;
                hostedBytes += Json.num(e.get("size"));
            }
            e.put("url", url);
        }

        // 4. манифест
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("formatVersion", 1);
        // The version is local time to the minute, so two builds made in the same minute get the
        // same packVersion.
        manifest.put("packVersion", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        // Command-line values override the defaults in Config, both here and for neoforge and
        // server.
        manifest.put("minecraft", options.getOrDefault("minecraft", Config.get("minecraft")));
        manifest.put("neoforge", options.getOrDefault("neoforge", Config.get("neoforge")));
        manifest.put("server", options.getOrDefault("server", Config.get("server")));

        // 5. лаунчер — берётся из jar и кладётся в сборку, игроки обновятся сами
        String launcherVersion = null;
        Path launcherDir = outDir.resolve("launcher");
        // The folder is cleared even without --launcher-jar, so a jar from an earlier build does
        // not remain once the option is dropped.
        deleteTree(launcherDir);
        if (options.containsKey("launcher-jar")) {
            Path jar = Path.of(options.get("launcher-jar"));
            if (!Files.isRegularFile(jar)) {
                throw new IOException("Нет файла лаунчера " + jar);
            }
            launcherVersion = jarVersion(jar);
            // jarVersion has already limited the version to letters, digits, dot, underscore and
            // hyphen, so it is safe to use inside a file name.
            String name = "launcher-" + launcherVersion + ".jar"; // версия в имени файла
            Files.createDirectories(launcherDir);
            Files.copy(jar, launcherDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);

            Map<String, Object> update = new LinkedHashMap<>();
            update.put("version", launcherVersion);
            update.put("jar", "launcher/" + name);
            // The jar's sha1 and size are stored so a client can check the download the same way
            // it checks pack files.
            update.put("sha1", Http.sha1(jar));
            update.put("size", Files.size(jar));
            manifest.put("launcher", update);
        }

        manifest.put("strictDirs", strictDirs);
        manifest.put("files", entries);
        Files.writeString(outDir.resolve("manifest.json"), Json.write(manifest));

        // The CDN count is derived rather than counted. With 120 entries and 35 of them hosted, 85
        // come from Modrinth.
        return new Summary(entries.size(), entries.size() - hosted, hosted, hostedBytes, launcherVersion);
    }

    /** Включаемые в сборку файлы, отсортированные по относительному пути, без мусора ОС и недокачанного/выключенного. */
    public static List<Path> packFiles(Path clientDir) throws IOException {
        try (Stream<Path> walk = Files.walk(clientDir)) {
            // Suffix checks run on the full path string. Sorting by the forward-slash relative
            // path gives the same manifest order on every OS, whatever order Files.walk returns.
            return walk.filter(Files::isRegularFile)
                    .filter(p -> !JUNK.contains(p.getFileName().toString()))
                    .filter(p -> !p.toString().endsWith(".disabled") && !p.toString().endsWith(".part"))
                    .sorted(Comparator.comparing(p -> relative(clientDir, p)))
                    .toList();
        }
    }

    public static String relative(Path clientDir, Path file) {
        // Backslashes are replaced so Windows paths match the forward-slash form that the
        // manifest, the once set and split("/") rely on.
        return clientDir.relativize(file).toString().replace('\\', '/');
    }

    // --- Лаунчер в сборке ---

    /** Версия лаунчера из свойства launcherVersion в launcher.properties внутри jar. */
    private static String jarVersion(Path jar) throws IOException {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("launcher.properties");
            if (entry == null) {
                throw new IOException("В " + jar.getFileName() + " нет launcher.properties");
            }
            Properties props = new Properties();
            try (InputStream in = zip.getInputStream(entry)) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            String version = props.getProperty("launcherVersion", "").trim();
            // A missing or blank launcherVersion becomes "" and is rejected, as is anything longer
            // than 32 characters or containing other characters.
            if (!version.matches("[0-9A-Za-z._-]{1,32}")) { // попадёт в имя файла
                throw new IOException("Неверная launcherVersion в " + jar.getFileName());
            }
            return version;
        }
    }

    // --- Modrinth ---

    /** sha1 → прямая ссылка Modrinth для файлов, которые заливать на хостинг не нужно. */
    private static Map<String, String> lookupModrinth(List<Map<String, Object>> entries, Consumer<String> log) {
        // Only files whose first path segment is mods, resourcepacks or shaderpacks are looked up.
        // distinct keeps identical files from sending the same hash twice.
        List<String> hashes = entries.stream()
                .filter(e -> MODRINTH_DIRS.contains(Json.str(e.get("path")).split("/")[0]))
                .map(e -> Json.str(e.get("sha1")))
                .distinct()
                .toList();
        Map<String, String> result = new HashMap<>();
        if (hashes.isEmpty()) {
            return result;
        }
        log.accept("Ищу файлы на Modrinth…");
        try {
            // Hashes go out in batches of at most 200. For 450 hashes the sublists are [0,200),
            // [200,400) and [400,450).
            for (int from = 0; from < hashes.size(); from += 200) {
                Map<String, Object> body = Map.of(
                        "hashes", hashes.subList(from, Math.min(hashes.size(), from + 200)),
                        "algorithm", "sha1");
                // Each key of the response object is treated as one of the requested hashes. Its
                // value must contain a files array.
                Map<String, Object> response = Json.obj(Json.parse(Http.postJson(Config.get("modrinth"), Json.write(body))));
                for (Map.Entry<String, Object> found : response.entrySet()) {
                    for (Object file : Json.arr(Json.obj(found.getValue()).get("files"))) {
                        Map<String, Object> f = Json.obj(file);
                        // берём ссылку только если sha1 файла в ответе совпал с искомым
                        if (found.getKey().equalsIgnoreCase(Json.str(Json.obj(f.get("hashes")).get("sha1")))) {
                            result.put(found.getKey(), Json.str(f.get("url")));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            log.accept("Modrinth недоступен (" + e.getMessage() + ") — все файлы будут на вашем хостинге.");
            return Map.of();
        }
        return result;
    }

    // --- Вспомогательное ---

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Paths are sorted in reverse so a folder's contents come before the folder itself.
            // Files.delete refuses to remove a non-empty directory.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }
}
