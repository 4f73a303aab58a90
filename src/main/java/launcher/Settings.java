package launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Настройки игрока: ник, объём памяти, автоподключение к серверу.<br>
 * Хранятся в файле settings.properties.
 */
public final class Settings {

    /**
     * All RAM values are in megabytes. RAM_STEP is the slider step.
     */
    public static final int MIN_RAM = 2048;
    public static final int RAM_STEP = 512;

    private final Path file;

    public String nick = "";
    /**
     * The default is computed from machine memory whenever Settings is created.
     */
    public int ramMb = defaultRamMb();
    public boolean autoJoin = true;

    private Settings(Path file) {
        this.file = file;
    }

    /** Читает настройки; если файл не прочитать — значения по умолчанию. */
    public static Settings load(Path dataDir) {
        Settings settings = new Settings(dataDir.resolve("settings.properties"));
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(settings.file, StandardCharsets.UTF_8)) {
            props.load(in);
        } catch (IOException e) {
            // A missing file on first launch also ends here, with defaults.
            return settings; // файл настроек не прочитан — значения по умолчанию
        }
        settings.nick = props.getProperty("nick", "");
        try {
            // A missing ramMb makes parseInt throw. A stored value is clamped to [MIN_RAM,
            // maxRamMb()]: 64000 on a 16 GB machine becomes 14848.
            settings.ramMb = Math.max(MIN_RAM, Math.min(maxRamMb(), Integer.parseInt(props.getProperty("ramMb"))));
        } catch (NumberFormatException ignored) {
            // битое значение — остаётся значение по умолчанию
        }
        // Only the exact text "false" turns auto-join off. A missing or other value means true.
        settings.autoJoin = !"false".equals(props.getProperty("autoJoin"));
        return settings;
    }

    /** Записывает настройки в файл настроек. */
    public void save() throws IOException {
        Properties props = new Properties();
        props.setProperty("nick", nick);
        props.setProperty("ramMb", Integer.toString(ramMb));
        props.setProperty("autoJoin", Boolean.toString(autoJoin));
        Files.createDirectories(file.getParent());
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            props.store(out, "Launcher settings");
        }
    }

    public static boolean validNick(String nick) {
        // 3 to 16 ASCII letters, digits or underscores. null is rejected.
        return nick != null && nick.matches("[A-Za-z0-9_]{3,16}");
    }

    // --- Память и доступные ресурсы машины ---

    /** Столько физической памяти у машины. В мегабайтах. */
    public static int totalRamMb() {
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os) {
            return (int) (os.getTotalMemorySize() >> 20);
        }
        return 8192; // не удалось узнать — считаем, что 8 ГБ
    }

    /** Сколько мегабайт можно отдать игре: всё, кроме 1.5 гигабайт под систему, но не больше 32 ГБ. */
    public static int maxRamMb() {
        int systemReserved = 1536;
        // The MIN_RAM floor applies even on small machines: with 2 GB total this gives 2048.
        int max = Math.max(MIN_RAM, totalRamMb() - systemReserved);
        // With 16 GB: 16384 - 1536 = 14848, already a multiple of 512. With 64 GB the result is
        // capped at 32768.
        return Math.min(32768, (max / RAM_STEP) * RAM_STEP); // кратно шагу ползунка
    }

    /** Стартовый объём: половина машины, но не меньше 4 ГБ и не больше 8 ГБ. */
    public static int defaultRamMb() {
        int half = totalRamMb() / 2;
        int ram = Math.max(4096, half); // не меньше 4 ГБ
        ram = Math.min(8192, ram); // не больше 8 ГБ — стартовый
        // With 12 GB: half is 6144, kept. With 4 GB: 4096 is raised past half, then capped by
        // maxRamMb to 2560.
        return Math.min(maxRamMb(), (ram / RAM_STEP) * RAM_STEP);
    }
}
