/*
 * Замена maven-репозитория NeoForge и его установщика. Репозиторий отдаёт
 * net/neoforged/neoforge/<v>/neoforge-<v>-installer.jar, собранный из классов этого стенда.
 * Установщик, запущенный с --install-client <папка>, требует <папка>/launcher_profiles.json,
 * кладёт jar лоадера в <папка>/libraries/ и пишет JSON версии лоадера, чей главный класс —
 * замена игры (stubs.Game).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only installer paths whose backreference makes the folder and file name carry the same version
 * get an answer from maven(), which packs this class and Game into a jar whose manifest holds that
 * version; main(), run from such a jar, reads the version back to name the loader jar and version
 * JSON it writes.
 */
public final class NeoForgeInstaller {

    private static final Pattern INSTALLER = Pattern.compile("net/neoforged/neoforge/([^/]+)/neoforge-\\1-installer\\.jar");

    private NeoForgeInstaller() {}

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || !args[0].equals("--install-client")) {
            System.err.println("Использование: --install-client <папка>");
            System.exit(2);
        }
        Path dir = Path.of(args[1]);
        if (!Files.isRegularFile(dir.resolve("launcher_profiles.json"))) {
            System.err.println("Нет " + dir.resolve("launcher_profiles.json"));
            System.exit(1);
        }
        // The version comes only from the manifest of the jar this class was loaded from; run from
        // loose classes it is null, so every file is named with "null".
        String version = NeoForgeInstaller.class.getPackage().getImplementationVersion();
        String id = "neoforge-" + version;
        String path = "net/neoforged/neoforge/" + version + "/" + id + "-client.jar";
        Path loader = dir.resolve("libraries").resolve(path);
        Files.createDirectories(loader.getParent());
        Files.write(loader, jar(null, version, Game.class));
        Path json = dir.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(json.getParent());
        Files.writeString(json, """
                {"id": "%s", "mainClass": "%s",
                 "libraries": [{"name": "net.neoforged:neoforge:%s:client", "downloads": {"artifact": {"path": "%s"}}}],
                 "arguments": {"jvm": ["-DlibraryDirectory=${library_directory}"],
                               "game": ["--fml.neoForgeVersion", "%s"]}}
                """.formatted(id, Game.class.getName(), version, path, version));
        System.out.println("NeoForge " + version + " установлен в " + dir);
    }

    /** Файл репозитория по пути; есть только установщики. */
    static byte[] maven(String path) {
        Matcher installer = INSTALLER.matcher(path);
        try {
            return installer.matches()
                    ? jar(NeoForgeInstaller.class.getName(), installer.group(1), NeoForgeInstaller.class, Game.class)
                    : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Jar с манифестом (Main-Class, если задан, и Implementation-Version) и классами стенда. */
    static byte[] jar(String mainClass, String version, Class<?>... classes) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        if (mainClass != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (Class<?> c : classes) {
                String name = c.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                try (InputStream in = c.getResourceAsStream("/" + name)) {
                    in.transferTo(jar);
                }
            }
        }
        return bytes.toByteArray();
    }
}
