package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Настройки сборки из {@code /launcher.properties}. Системное свойство JVM с тем же именем
 * ({@code -Dключ=значение}) перекрывает значение из файла.
 */
public final class Config {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Config.class.getResourceAsStream("/launcher.properties")) {
            PROPS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Не прочитан launcher.properties", e);
        }
    }

    private Config() {}

    public static String get(String key) {
        return System.getProperty(key, PROPS.getProperty(key));
    }

    /** Папка лаунчера: {@code ~/.<name>}. */
    public static Path home() {
        return Path.of(System.getProperty("user.home"), "." + get("name"));
    }
}
