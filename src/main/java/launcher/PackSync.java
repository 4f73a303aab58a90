package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Синхронизация папки игры с манифестом сборки.<br>
 * Папки списка {@code strictDirs} точно повторяют сборку — лишние jar
 * там удаляются.
 */
public final class PackSync {

    private PackSync() {
    }

    /** Файл состояния: пути и sha1 установленных из сборки файлов. */
    static final String STATE = ".launcher-pack-state.json";

    /**
     * Скачивает и разбирает manifest.json сборки.
     *
     * @throws IOException скачать или разобрать не вышло
     */
    public static Map<String, Object> fetchManifest(String url) throws IOException {
        Object manifest;
        try {
            // A parse failure reported as IllegalArgumentException becomes an IOException, so
            // callers handle one exception type.
            manifest = Json.parse(Http.getString(url));
        } catch (IllegalArgumentException e) {
            throw new IOException("manifest.json сборки повреждён: " + e.getMessage(), e);
        }
        // Only the top object and the "files" list are checked here. Each entry is checked while
        // sync reads it.
        if (!(manifest instanceof Map) || !(Json.obj(manifest).get("files") instanceof List)) {
            throw new IOException("manifest.json сборки имеет неверный формат");
        }
        return Json.obj(manifest);
    }

    /** Приводит папку к состоянию, описанному в {@code manifest}. */
    public static void sync(Map<String, Object> manifest, URI baseUrl, Path packDir, Progress progress) throws IOException {
        progress.status("Проверка файлов сборки…");
        progress.progress(0L, 0L);
        Files.createDirectories(packDir);
        Path stateFile = packDir.resolve(STATE);
        // Without a state file, or with a damaged one, nothing counts as known, and every existing
        // file gets its sha1 recomputed.
        Map<String, Object> state = new LinkedHashMap<>();
        try {
            if (Files.isRegularFile(stateFile)) {
                state = Json.obj(Json.parse(Files.readString(stateFile)));
            }
        } catch (IllegalArgumentException | CharacterCodingException e) {
            // state stays empty
        }
        Map<String, Object> remember = new LinkedHashMap<>(); // новое состояние

        Set<String> strict = new HashSet<>();
        for (Object dir : Json.arr(manifest.get("strictDirs"))) {
            strict.add(Json.str(dir));
        }
        Set<String> declared = new HashSet<>(); // пути, описанные в манифесте
        List<Http.Task> work = new ArrayList<>();

        for (Object item : Json.arr(manifest.get("files"))) {
            Map<String, Object> file = Json.obj(item);
            String path = Json.str(file.get("path"));
            String sha1 = Json.str(file.get("sha1"));
            long size = Json.num(file.get("size"));
            // The path is checked before any file access, so a manifest entry cannot reach outside
            // packDir.
            Path dest = safeResolve(packDir, path);
            declared.add(path);

            if (Files.isRegularFile(dest)) {
                // Once-files that are present are not added to remember. If later removed from the
                // manifest, they are not in the state and stay on disk.
                if (Boolean.TRUE.equals(file.get("once"))) {
                    continue; // файл уже есть у игрока — не трогаем
                }
                // A stored sha1 equal to the manifest's means an earlier sync installed this
                // version, so hashing is skipped. In strict folders only the size is checked.
                boolean sameAsServer = sha1.equalsIgnoreCase(Json.str(state.get(path)));
                boolean strictDir = strict.contains(topDir(path));
                // Если sha1 совпадает с сохранённым состоянием, файл считается целым
                // (в строгих папках дополнительно сверяется размер);
                // иначе sha1 файла считается заново.
                boolean ok = sameAsServer
                        ? (!strictDir || Files.size(dest) == size)
                        : sha1.equalsIgnoreCase(Http.sha1(dest));
                if (ok) {
                    remember.put(path, sha1);
                    continue;
                }
                Files.delete(dest); // испорчен или отредактирован вручную — восстанавливаем
            }
            // Relative links such as "files/..." resolve against baseUrl. Absolute CDN links stay
            // as they are.
            work.add(new Http.Task(baseUrl.resolve(Json.str(file.get("url"))).toString(), dest, sha1, size));
            // The state file is written only after downloadAll returns, so a failed download
            // leaves the previous state in place.
            remember.put(path, sha1);
        }

        // Файлы, убранные из сборки, удаляются из папки игрока,
        // но только если они не изменены вручную.
        for (Map.Entry<String, Object> entry : state.entrySet()) {
            if (declared.contains(entry.getKey())) {
                continue;
            }
            Path leftover = safeResolve(packDir, entry.getKey());
            // A file removed from the pack is deleted only if its sha1 still equals the recorded
            // one. Edited files stay.
            if (Files.isRegularFile(leftover) && Json.str(entry.getValue()).equalsIgnoreCase(Http.sha1(leftover))) {
                Log.info("Удалён файл, убранный из сборки: " + entry.getKey());
                Files.delete(leftover);
            }
        }

        // Строгие папки: любой jar, которого нет в манифесте, удаляется.
        for (String dir : strict) {
            Path dirPath = safeResolve(packDir, dir);
            if (!Files.isDirectory(dirPath)) {
                continue;
            }
            List<Path> children;
            try (Stream<Path> listing = Files.list(dirPath)) {
                children = listing.toList();
            }
            for (Path child : children) {
                // Only direct children ending in .jar are checked. Subfolders and other files are
                // left alone. The "/" join matches manifest paths.
                String rel = dir + "/" + child.getFileName();
                if (Files.isRegularFile(child) && rel.endsWith(".jar") && !declared.contains(rel)) {
                    Log.info("Удалён лишний мод: " + rel);
                    Files.delete(child);
                }
            }
        }

        if (!work.isEmpty()) {
            progress.status("Загрузка сборки: " + work.size() + " "
                    + LauncherUI.plural(work.size(), "файл", "файла", "файлов") + "…");
            Http.downloadAll(work, progress);
        }
        // The new state lists only this manifest's files, so entries for removed files are dropped
        // once cleanup has run.
        Files.writeString(stateFile, Json.write(remember));
    }

    /** Сборка уже когда-либо ставилась. */
    public static boolean isInstalled(Path packDir) {
        return Files.isRegularFile(packDir.resolve(STATE));
    }

    /** Путь внутри папки сборки, с защитой от выхода за её пределы через {@code ..}. */
    private static Path safeResolve(Path root, String relative) throws IOException {
        Path resolved = root.resolve(relative).normalize();
        Path normalizedRoot = root.normalize();
        // Empty paths, backslashes and anything that normalizes outside root are rejected: "../x"
        // fails.
        if (relative.isEmpty() || relative.contains("\\") || !resolved.startsWith(normalizedRoot)) {
            throw new IOException("Недопустимый путь в сборке: " + relative);
        }
        return resolved;
    }

    /** Самая верхняя папка пути: {@code mods/x.jar} → {@code mods}. */
    private static String topDir(String path) {
        int slash = path.indexOf('/');
        // A path without "/" gives "", which never matches a strict folder.
        return slash < 0 ? "" : path.substring(0, slash);
    }
}
