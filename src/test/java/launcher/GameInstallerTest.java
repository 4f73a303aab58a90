package launcher;

import org.junit.jupiter.api.Test;
import stubs.Mojang;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GameInstallerTest {

    static final GameInstaller INSTALLER = new GameInstaller(Path.of("home"));

    static Map<String, Object> library(String name, Object... rules) {
        Map<String, Object> library = new java.util.HashMap<>(
                Map.of("downloads", Map.of("artifact", Map.of("path", name + ".jar"))));
        if (rules.length > 0) {
            library.put("rules", List.of(rules));
        }
        return library;
    }

    static Map<String, Object> rule(String action, String key, Map<String, Object> value) {
        return Map.of("action", action, key, value);
    }

    static Map<String, Object> version(String id, List<Object> libraries, List<Object> jvm, List<Object> game) {
        return Map.of("id", id, "type", "release", "mainClass", "Main", "assetIndex", Map.of("id", "17"),
                "libraries", libraries, "arguments", Map.of("jvm", jvm, "game", game));
    }

    @Test
    void rulesDecideLibrariesAndArguments() {
        Map<String, Object> allowAll = Map.of("action", "allow");
        Map<String, Object> vanilla = version("1.21.1", List.of(
                library("plain"),
                library("thisOs", rule("allow", "os", Map.of("name", Mojang.OS))),
                library("otherOs", rule("allow", "os", Map.of("name", Mojang.OTHER_OS))),
                library("x86", rule("allow", "os", Map.of("name", Mojang.OS, "arch", "x86"))),
                library("lastWins", allowAll, rule("disallow", "os", Map.of("name", Mojang.OS))),
                library("otherDisallowed", allowAll, rule("disallow", "os", Map.of("name", Mojang.OTHER_OS)))),
                List.of("-cp", "${classpath}"),
                List.of(Map.of("rules", List.of(rule("allow", "features", Map.of("is_quick_play_multiplayer", true))),
                                "value", List.of("--quickPlayMultiplayer", "${quickPlayMultiplayer}")),
                        Map.of("rules", List.of(rule("allow", "features", Map.of("has_custom_resolution", true))),
                                "value", "--width"),
                        Map.of("rules", List.of(rule("allow", "features", Map.of("is_demo_user", false))),
                                "value", "--notDemo")));
        Map<String, Object> loader = version("neoforge-1", List.of(), List.of(), List.of());
        Path libraries = Path.of("home", "libraries");
        String classpath = String.join(File.pathSeparator, libraries.resolve("plain.jar").toString(),
                libraries.resolve("thisOs.jar").toString(), libraries.resolve("otherDisallowed.jar").toString(),
                Path.of("home", "versions", "1.21.1", "1.21.1.jar").toString());

        assertEquals(List.of("java", "-Xmx4096M", "-cp", classpath, "Main", "--quickPlayMultiplayer", "host:1", "--notDemo"),
                INSTALLER.buildCommand(vanilla, loader, Path.of("java"), "Alex", 4096, "host:1"));
        assertEquals(List.of("java", "-Xmx4096M", "-cp", classpath, "Main", "--notDemo"),
                INSTALLER.buildCommand(vanilla, loader, Path.of("java"), "Alex", 4096, null));
    }

    @Test
    void placeholdersAreFilledIn() {
        Map<String, Object> vanilla = version("1.21.1", List.of(), List.of("-Dnatives=${natives_directory}"),
                List.of("--username", "${auth_player_name}", "--uuid", "${auth_uuid}", "--version", "${version_name}",
                        "--type", "${version_type}", "--index", "${assets_index_name}", "--xuid", "${auth_xuid}",
                        "--token", "${auth_access_token}", "--userType", "${user_type}", "${unknown}"));
        Map<String, Object> loader = version("neoforge-1", List.of(library("loader")),
                List.of("-p", "${library_directory}/a.jar${classpath_separator}${library_directory}/b.jar"),
                List.of("--gameDir", "${game_directory}"));
        Path libraries = Path.of("home", "libraries");

        assertEquals(List.of("java", "-Xmx2048M", "-Dnatives=" + Path.of("home", "versions", "1.21.1", "natives"),
                        "-p", libraries + "/a.jar" + File.pathSeparator + libraries + "/b.jar", "Main",
                        "--username", "Alex", "--uuid", "36532b5ec4423dbba24cc7e55d0f979a", "--version", "neoforge-1",
                        "--type", "release", "--index", "17", "--xuid", "", "--token", "0", "--userType", "legacy",
                        "${unknown}", "--gameDir", Path.of("home", "game").toString()),
                INSTALLER.buildCommand(vanilla, loader, Path.of("java"), "Alex", 2048, null));
    }
}
