package launcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Файловый лог лаунчера, ротация по старту (лог больше 5 МБ начинается заново).
 */
public final class Log {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final long MAX_SIZE = 5 * 1024 * 1024;

    private static Path file;

    private Log() {}

    /** Подключает файл лога; вызывать один раз на старте. */
    public static synchronized void init(Path logFile) {
        // The path is assigned before the size check, so logging works even if the check fails.
        file = logFile;
        try {
            // Size is checked only here, so the file can grow past the limit during a run.
            if (Files.size(logFile) > MAX_SIZE) {
                Files.delete(logFile);
            }
        } catch (IOException ignored) {
            // файла ещё нет — создастся при первой записи
        }
    }

    public static synchronized void info(String message) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + message;
        System.out.println(line);
        // Before init, output goes only to the console.
        if (file == null) {
            return;
        }
        try {
            // Each call opens and closes the file.
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // лог не должен ронять сам лаунчер
        }
    }

    /**
     * info is synchronized, so the message and its stack trace are written as one block.
     */
    public static void error(String message, Throwable error) {
        StringWriter stack = new StringWriter();
        error.printStackTrace(new PrintWriter(stack));
        info(message + System.lineSeparator() + stack);
    }
}
