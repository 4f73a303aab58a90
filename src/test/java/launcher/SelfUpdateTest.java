package launcher;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.StandIns;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelfUpdateTest {

    @TempDir
    Path dir;

    /**
     * Builds a manifest with no files and only the launcher entry that SelfUpdate reads.
     */
    static Map<String, Object> manifest(String version, String jar, String sha1, long size) {
        return Map.of("files", java.util.List.of(),
                "launcher", Map.of("version", version, "jar", jar, "sha1", sha1, "size", size));
    }

    @Test
    void downloadsOnlyAnotherVersionAndChecksItsSha1() throws Exception {
        System.setProperty("user.home", dir.resolve("user").toString());
        Path pack = dir.resolve("pack");
        Path jar = PackTest.launcherJar(Files.createDirectories(pack.resolve("launcher")).resolve("launcher-9.jar"), "9");
        HttpServer server = StandIns.start(0, pack);
        try {
            URI base = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/pack/manifest.json");
            Path home = Config.home().resolve("launcher");

            // true means a jar was downloaded; it is stored under the file name taken from the
            // manifest's jar path.
            assertTrue(SelfUpdate.download(manifest("9", "launcher/launcher-9.jar", Http.sha1(jar), Files.size(jar)), base));
            assertEquals(home.resolve("launcher-9.jar"), SelfUpdate.installedJar());
            assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(SelfUpdate.installedJar()));

            Files.copy(jar, pack.resolve("launcher/launcher-8.jar"));
            assertThrows(IOException.class, () -> SelfUpdate.download(
                    manifest("8", "launcher/launcher-8.jar", "0".repeat(40), Files.size(jar)), base));
            assertFalse(Files.exists(home.resolve("launcher-8.jar")));

            String ours = Config.get("launcherVersion");
            // The size of 1 and the missing launcher-8.jar would both fail a download. False with
            // no file therefore shows that a matching version skips the download before any check.
            assertFalse(SelfUpdate.download(manifest(ours, "launcher/launcher-8.jar", Http.sha1(jar), 1), base));
            assertFalse(Files.exists(home.resolve("launcher-8.jar")));
        } finally {
            server.stop(0);
        }
    }
}
