package launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Обновление самого лаунчера из записи {@code launcher} манифеста сборки. */
public final class SelfUpdate {

    /** Скачанный jar новой версии; null — обновления не было. */
    private static volatile Path installed;

    private SelfUpdate() {}

    /**
     * Качает jar, если манифест называет другую версию, чем у этого лаунчера.
     *
     * @return true — новый jar лежит в {@code <home>/launcher/}
     */
    public static boolean download(Map<String, Object> manifest, URI base) throws IOException {
        Map<String, Object> launcher = Json.obj(manifest.get("launcher"));
        if (launcher == null || Json.str(launcher.get("version")).equals(Config.get("launcherVersion"))) {
            return false;
        }
        String jar = Json.str(launcher.get("jar"));
        String sha1 = Json.str(launcher.get("sha1"));
        Path target = Config.home().resolve("launcher").resolve(jar.substring(jar.lastIndexOf('/') + 1));
        if (!Files.isRegularFile(target) || !sha1.equalsIgnoreCase(Http.sha1(target))) {
            Log.info("Скачиваю лаунчер " + Json.str(launcher.get("version")));
            Http.download(new Http.Task(base.resolve(jar).toString(), target, sha1, Json.num(launcher.get("size"))),
                    delta -> {});
        }
        installed = target;
        return true;
    }

    public static Path installedJar() {
        return installed;
    }

    /** Запускает {@code java -jar jar args…} той же Java, что и этот лаунчер. */
    public static void start(Path jar, String[] args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString()));
        command.addAll(Arrays.asList(args));
        Log.info("Перезапуск в " + jar);
        new ProcessBuilder(command).inheritIO().start();
    }
}
