package launcher;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.Mojang;
import stubs.StandIns;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayTest {

    @TempDir
    Path dir;

    /** Направляет адреса Config на стенд. */
    static void pointConfigAt(HttpServer server) {
        // The base ends with a slash, so every address below is a plain path under the same
        // server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("packUrl", base + "pack/manifest.json");
        System.setProperty("versionManifest", base + "mojang/version_manifest_v2.json");
        System.setProperty("javaRuntimes", base + "mojang/java-runtimes.json");
        System.setProperty("assets", base + "mojang/assets/");
        System.setProperty("neoforgeMaven", base + "maven/");
        System.setProperty("modrinth", base + "v2/version_files");
    }

    @Test
    void prepareInstallsTheGameAndStartRunsIt() throws Exception {
        // Redirecting user.home moves Config.home(); the final step relies on this to get a home
        // with nothing installed.
        System.setProperty("user.home", dir.resolve("user").toString());
        PackTest.write(dir.resolve("client/mods/a.jar"), "mod a");
        // The server address given at build time is expected to reach the game as
        // --quickPlayMultiplayer.
        PackBuilder.build(dir.resolve("client"), dir.resolve("out"),
                Map.of("no-modrinth", "true", "server", "127.0.0.1:25599"), line -> {});
        HttpServer server = StandIns.start(0, dir.resolve("out"));
        pointConfigAt(server);
        Settings settings = Settings.load(Config.home());
        settings.nick = "Steve";
        settings.ramMb = 2048;

        LaunchFlow.Prepared prepared = LaunchFlow.prepare(settings, new Quiet());
        Path home = Config.home();
        assertTrue(Files.isRegularFile(home.resolve("versions/1.21.1/1.21.1.json")));
        assertTrue(Files.isRegularFile(home.resolve("versions/1.21.1/1.21.1.jar")));
        // Only the native library whose OS rule matches this machine is installed; the other OS's
        // library must be skipped.
        assertTrue(Files.isRegularFile(home.resolve("libraries/com/example/native-" + Mojang.OS + "/1.0/native-" + Mojang.OS + "-1.0.jar")));
        assertFalse(Files.exists(home.resolve("libraries/com/example/native-" + Mojang.OTHER_OS)));
        try (var assets = Files.walk(home.resolve("assets/objects"))) {
            assertEquals(2, assets.filter(Files::isRegularFile).count());
        }
        assertTrue(Files.isExecutable(home.resolve("runtime/" + Mojang.RUNTIME + "/bin/java")));
        Path loader = home.resolve("libraries/net/neoforged/neoforge/21.1.260/neoforge-21.1.260-client.jar");
        assertTrue(Files.isRegularFile(loader));
        assertEquals("mod a", Files.readString(prepared.gameDir().resolve("mods/a.jar")));

        assertEquals(0, LaunchFlow.start(prepared).waitFor());
        // The started process's output is expected in logs/launcher-output.log of the game folder.
        // ramMb 2048 must appear as -Xmx2048M, and the nick must appear with a fixed UUID.
        String output = Files.readString(prepared.gameDir().resolve("logs/launcher-output.log"));
        assertTrue(output.contains("-Xmx2048M"), output);
        assertTrue(output.contains("--username Steve "), output);
        assertTrue(output.contains("--uuid 5627dd98e6be3c21b8a8e92344183641 "), output);
        assertTrue(output.contains("--quickPlayMultiplayer 127.0.0.1:25599"), output);
        assertTrue(output.contains(loader.toString()), output);
        assertTrue(output.contains(home.resolve("versions/1.21.1/1.21.1.jar").toString()), output);

        settings.autoJoin = false;
        List<String> command = LaunchFlow.prepare(settings, new Quiet()).command();
        // With autoJoin off, the quick-play argument is dropped.
        assertFalse(command.contains("--quickPlayMultiplayer"));

        server.stop(0);
        // The server is stopped, so an identical command shows that prepare works from what is
        // already installed.
        assertEquals(command, LaunchFlow.prepare(settings, new Quiet()).command(), "установленная сборка — без сети");

        // A fresh home has nothing installed and the server is down, so prepare must fail with the
        // pack-download message.
        System.setProperty("user.home", dir.resolve("empty").toString());
        IOException error = assertThrows(IOException.class, () -> LaunchFlow.prepare(settings, new Quiet()));
        assertTrue(error.getMessage().startsWith("Не удалось скачать сборку с сервера обновлений."));
    }
}
