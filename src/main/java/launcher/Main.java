package launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Старт лаунчера: лог, настройки, окно. */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws IOException {
        Path home = Config.home();
        // Лог пишется в папку лаунчера, поэтому она нужна до первой записи.
        Files.createDirectories(home);
        Log.init(home.resolve("launcher.log"));
        LauncherUI.open(Settings.load(home));
    }
}
