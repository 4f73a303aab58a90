package launcher;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.Modrinth;
import stubs.StandIns;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PackTest {

    @TempDir
    Path dir;
    HttpServer server;

    @AfterEach
    void stop() {
        // Tests that never start a server leave this null.
        if (server != null) {
            server.stop(0);
        }
    }

    static void write(Path file, String text) throws IOException {
        // Parent folders are created first, so callers can write to nested paths such as
        // mods/a.jar in an empty tree.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Папка клиента: два мода, конфиг, options.txt и то, что в сборку не попадает. */
    Path client() throws IOException {
        // Only four of these six files are expected in the manifest: the .disabled jar and
        // .DS_Store must be left out. The space in "b b.jar" checks URL encoding.
        Path client = dir.resolve("client");
        write(client.resolve("mods/a.jar"), "mod a");
        write(client.resolve("mods/b b.jar"), "mod b");
        write(client.resolve("mods/off.jar.disabled"), "off");
        write(client.resolve("config/x.toml"), "x = 1");
        write(client.resolve("options.txt"), "fov:70");
        write(client.resolve(".DS_Store"), "junk");
        return client;
    }

    /**
     * The jar's single entry, launcher.properties, holds launcherVersion. The build test expects
     * the pack to name the launcher jar by that version.
     */
    static Path launcherJar(Path file, String version) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new ZipEntry("launcher.properties"));
            jar.write(("launcherVersion=" + version).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static Map<String, Object> manifest(Path out) throws IOException {
        return Json.obj(Json.parse(Files.readString(out.resolve("manifest.json"))));
    }

    /**
     * Looks up a manifest file entry by its path and throws NoSuchElementException when no entry
     * has that path.
     */
    static Map<String, Object> entry(Map<String, Object> manifest, String path) {
        return Json.arr(manifest.get("files")).stream().map(Json::obj)
                .filter(f -> path.equals(f.get("path"))).findFirst().orElseThrow();
    }

    @Test
    void buildListsFilesHostsCopiesAndTakesTheLauncher() throws IOException {
        Path jar = launcherJar(dir.resolve("new.jar"), "2.0.0");
        Path out = dir.resolve("out");
        // no-modrinth keeps every file hosted, once marks options.txt, and launcher-jar adds the
        // launcher to the pack.
        PackBuilder.Summary summary = PackBuilder.build(client(), out,
                Map.of("no-modrinth", "true", "once", "options.txt", "launcher-jar", jar.toString()), line -> {});

        Map<String, Object> manifest = manifest(out);
        // Entries are expected in path order, not in the order the files were written.
        assertEquals(List.of("config/x.toml", "mods/a.jar", "mods/b b.jar", "options.txt"),
                Json.arr(manifest.get("files")).stream().map(f -> Json.obj(f).get("path")).toList());
        // The URL is relative to the manifest and encodes the space as %20, while the copy under
        // files/ keeps the real file name.
        assertEquals("files/mods/b%20b.jar", entry(manifest, "mods/b b.jar").get("url"));
        assertEquals(true, entry(manifest, "options.txt").get("once"));
        assertNull(entry(manifest, "mods/a.jar").get("once"));
        // mods is the strict folder; the sync test expects unknown jars there to be removed.
        assertEquals(List.of("mods"), manifest.get("strictDirs"));
        assertEquals("mod b", Files.readString(out.resolve("files/mods/b b.jar")));
        // 21 is the byte total of the four listed files: 5 + 5 + 5 + 6. In the Modrinth test the 5
        // bytes of a.jar drop out, which leaves 16.
        assertEquals(new PackBuilder.Summary(4, 0, 4, 21, "2.0.0"), summary);

        Map<String, Object> launcher = Json.obj(manifest.get("launcher"));
        assertEquals("launcher/launcher-2.0.0.jar", launcher.get("jar"));
        // The manifest must carry the sha1 of the given jar, so clients can verify the launcher
        // they download.
        assertEquals(Http.sha1(jar), launcher.get("sha1"));
        assertTrue(Files.isRegularFile(out.resolve("launcher/launcher-2.0.0.jar")));
    }

    @Test
    void buildRefusesBadLauncherVersionAndOutputInsideClient() throws IOException {
        Path client = client();
        // A version of "../1" would make the file name launcher-../1.jar climb out of launcher/,
        // so the build must fail.
        Path jar = launcherJar(dir.resolve("bad.jar"), "../1");
        assertThrows(IOException.class, () -> PackBuilder.build(client, dir.resolve("out"),
                Map.of("no-modrinth", "true", "launcher-jar", jar.toString()), line -> {}));
        // An output folder inside the client folder must also be refused.
        assertThrows(IOException.class, () -> PackBuilder.build(client, client.resolve("out"),
                Map.of("no-modrinth", "true"), line -> {}));
    }

    @Test
    void buildLinksWhatModrinthHasAndHostsTheRest() throws Exception {
        Path client = client();
        Path modrinth = Files.createDirectories(dir.resolve("modrinth"));
        Files.copy(client.resolve("mods/a.jar"), modrinth.resolve("a-1.0.jar"));
        server = StandIns.start(0, dir);
        Modrinth.register(server, modrinth);
        // This also points the modrinth property at this server's /v2/version_files.
        PlayTest.pointConfigAt(server);
        Path out = dir.resolve("out");

        // a.jar is now linked to Modrinth: 1 linked, 3 hosted, 16 bytes, and null because no
        // launcher jar was given.
        assertEquals(new PackBuilder.Summary(4, 1, 3, 16, null), PackBuilder.build(client, out, Map.of(), line -> {}));
        String url = Json.str(entry(manifest(out), "mods/a.jar").get("url"));
        // The link must deliver the same bytes, and no hosted copy is written for a linked file.
        assertEquals("mod a", Http.getString(url));
        assertFalse(Files.exists(out.resolve("files/mods/a.jar")));
        assertEquals("files/mods/b%20b.jar", entry(manifest(out), "mods/b b.jar").get("url"));
        assertEquals("files/config/x.toml", entry(manifest(out), "config/x.toml").get("url"));

        // This address is expected to refuse connections. The build must log the failure and host
        // every file itself, so the rebuild into the same out folder now contains
        // files/mods/a.jar.
        System.setProperty("modrinth", "http://127.0.0.1:1/v2/version_files");
        List<String> log = new ArrayList<>();
        assertEquals(new PackBuilder.Summary(4, 0, 4, 21, null), PackBuilder.build(client, out, Map.of(), log::add));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("Modrinth недоступен")), log.toString());
        assertTrue(Files.isRegularFile(out.resolve("files/mods/a.jar")));
    }

    @Test
    void syncInstallsThePackThenFollowsItsChanges() throws Exception {
        Path client = client();
        Path out = dir.resolve("out");
        // Both builds use the same options, so the second manifest differs from the first only by
        // the mod changes.
        Map<String, String> options = Map.of("no-modrinth", "true", "once", "options.txt");
        PackBuilder.build(client, out, options, line -> {});
        server = StandIns.start(0, out);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack/manifest.json";
        Path game = dir.resolve("game");

        // The manifest's file URLs are relative, so sync is also given the manifest's own URI.
        PackSync.sync(PackSync.fetchManifest(url), URI.create(url), game, new Quiet());
        assertTrue(PackSync.isInstalled(game));
        assertEquals("mod b", Files.readString(game.resolve("mods/b b.jar")));
        assertEquals("fov:70", Files.readString(game.resolve("options.txt")));

        // The client loses a.jar and gains d.jar. The game folder gets an unknown jar in mods/, a
        // user edit of the once-file, a mod with wrong content and a file the pack does not list.
        Files.delete(client.resolve("mods/a.jar"));
        write(client.resolve("mods/d.jar"), "mod d");
        PackBuilder.build(client, out, options, line -> {});
        write(game.resolve("mods/extra.jar"), "extra");
        write(game.resolve("options.txt"), "fov:90");
        write(game.resolve("mods/b b.jar"), "damaged");
        write(game.resolve("notes.txt"), "mine");

        PackSync.sync(PackSync.fetchManifest(url), URI.create(url), game, new Quiet());
        assertFalse(Files.exists(game.resolve("mods/a.jar")), "убранный из сборки мод удалён");
        assertEquals("mod d", Files.readString(game.resolve("mods/d.jar")));
        assertFalse(Files.exists(game.resolve("mods/extra.jar")), "лишний jar в строгой папке удалён");
        assertEquals("fov:90", Files.readString(game.resolve("options.txt")), "once-файл не тронут");
        assertEquals("mod b", Files.readString(game.resolve("mods/b b.jar")), "испорченный мод восстановлен");
        assertEquals("mine", Files.readString(game.resolve("notes.txt")), "чужой файл не тронут");

        Path state = game.resolve(PackSync.STATE);
        // Two interrupted writes of the state file. The first is JSON cut off mid-object. The
        // second is the first 3 of the 4 bytes of {"я, which splits the two-byte я. Sync must
        // recover from both and rewrite a state that lists mods/d.jar.
        for (byte[] damaged : List.of("{\"mods/d.jar\":".getBytes(StandardCharsets.UTF_8),
                Arrays.copyOf("{\"я".getBytes(StandardCharsets.UTF_8), 3))) {
            Files.write(state, damaged); // запись состояния прервана
            PackSync.sync(PackSync.fetchManifest(url), URI.create(url), game, new Quiet());
            assertTrue(Json.obj(Json.parse(Files.readString(state))).containsKey("mods/d.jar"));
        }
    }

    @Test
    void syncRefusesPathsOutsideTheGameFolder() {
        // This manifest exists only in memory; its one path climbs out of the game folder. Sync
        // must throw before anything is written at dir/evil.jar.
        Map<String, Object> manifest = Map.of("strictDirs", List.of(), "files",
                List.of(Map.of("path", "../evil.jar", "sha1", "00", "size", 1L, "url", "files/evil.jar")));
        assertThrows(IOException.class,
                () -> PackSync.sync(manifest, URI.create("http://127.0.0.1:1/"), dir.resolve("game"), new Quiet()));
        assertFalse(Files.exists(dir.resolve("evil.jar")));
    }

    @Test
    void fetchManifestRejectsMalformedJsonAndManifestWithoutFiles() throws Exception {
        // The JSON reader rejects broken text with IllegalArgumentException, yet fetchManifest is
        // expected to report broken text as IOException. A valid document without "files" must
        // fail the same way.
        write(dir.resolve("broken.json"), "{\"files\": [");
        write(dir.resolve("nofiles.json"), "{\"minecraft\": \"1.21.1\"}");
        server = StandIns.start(0, dir);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/pack/";
        assertThrows(IOException.class, () -> PackSync.fetchManifest(base + "broken.json"));
        assertThrows(IOException.class, () -> PackSync.fetchManifest(base + "nofiles.json"));
    }
}
