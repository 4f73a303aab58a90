/*
 * Prepares and starts the game process. prepare tries to fetch the update manifest; if that fails,
 * it goes on only when a pack is already installed, taking versions from Config instead. It then
 * installs the vanilla layers, the Java runtime and NeoForge in that order, syncs the pack only
 * when a manifest was fetched, and builds the command. start takes the result of prepare and runs
 * it in the game directory.
 */
package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Путь запуска: актуализировать сборку с сервера обновлений, довезти её слои,
 * собрать команду, поднять процесс.
 */
public final class LaunchFlow {

    /** Подготовленный к запуску профиль: готовая команда и папка игры. */
    public record Prepared(List<String> command, Path gameDir) {}

    private LaunchFlow() {}

    /**
     * Подготавливает запуск: свежий манифест → слои Mojang → установка лоадера → синхронизация
     * сборки. Если сервер обновлений недоступен, но сборка уже стоит, запускаем установленное.
     */
    public static Prepared prepare(Settings settings, Progress progress) throws IOException {
        GameInstaller installer = new GameInstaller(Config.home());
        String packUrl = Config.get("packUrl");

        progress.status("Проверка обновлений сборки…");
        progress.progress(0, 0);
        // Stays null in the offline fallback; fromManifest and the sync check below both rely on
        // that.
        Map<String, Object> manifest = null;
        try {
            manifest = PackSync.fetchManifest(packUrl);
        } catch (IOException e) {
            Log.error("Не удалось получить " + packUrl, e);
            // A network failure is fatal only when nothing is installed to fall back on.
            if (!PackSync.isInstalled(installer.gameDir())) {
                throw new IOException("Не удалось скачать сборку с сервера обновлений.\n"
                        + "Проверьте интернет и попробуйте ещё раз.\n\n" + e.getMessage(), e);
            }
            Log.info("Сервер обновлений недоступен — запускаем уже установленную сборку");
        }

        String mcVersion = fromManifest(manifest, "minecraft");
        String loaderVersion = fromManifest(manifest, "neoforge");
        String server = fromManifest(manifest, "server");

        Map<String, Object> vanilla = installer.installVanilla(mcVersion, progress);
        // Java is resolved from the vanilla data and then handed to the loader install, so this
        // order must hold.
        Path javaPath = installer.javaExecutable(vanilla, progress);
        Map<String, Object> loader = installer.installNeoForge(loaderVersion, javaPath, progress);
        if (manifest != null) {
            PackSync.sync(manifest, URI.create(packUrl), installer.gameDir(), progress);
        }

        // The server address is passed only when auto-join is on and the manifest or Config gave a
        // non-empty value; otherwise null.
        List<String> command = installer.buildCommand(vanilla, loader, javaPath, settings.nick,
                settings.ramMb, settings.autoJoin && !server.isEmpty() ? server : null);
        return new Prepared(command, installer.gameDir());
    }

    /** Поднимает игру; вывод пишется в logs/launcher-output.log. */
    public static Process start(Prepared prepared) throws IOException {
        Path logs = prepared.gameDir().resolve("logs");
        Files.createDirectories(logs);
        Log.info("Запуск игры: " + String.join(" ", prepared.command()));
        // stderr is merged into stdout, and the log file is overwritten on each start rather than
        // appended.
        return new ProcessBuilder(prepared.command())
                .directory(prepared.gameDir().toFile())
                .redirectErrorStream(true)
                .redirectOutput(logs.resolve("launcher-output.log").toFile())
                .start();
    }

    private static String fromManifest(Map<String, Object> manifest, String key) {
        // With a manifest holding "minecraft" → 1.21.1, that value is used; a null manifest or a
        // missing key falls back to the Config value with the same key.
        Object value = manifest == null ? null : manifest.get(key);
        return value != null ? value.toString() : Config.get(key);
    }
}
