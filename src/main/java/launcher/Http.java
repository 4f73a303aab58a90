/*
 * Wraps one shared HttpClient for text GET and JSON POST calls and for checked file downloads.
 * Every request is built by request(), which sets a 60-second timeout and a User-Agent, and goes
 * through send(), which turns a non-2xx status into IOException and an interrupt into
 * InterruptedIOException. download streams a body into a sibling .part file while hashing it,
 * checks SHA-1, then moves it over the target, and tries up to ATTEMPTS times. downloadAll drops
 * tasks already on disk, keeps one task per target path, runs download on a fixed pool and sums
 * every worker's progress in one AtomicLong.
 */
package launcher;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongConsumer;

/**
 * HTTP поверх {@link java.net.http.HttpClient}.
 *
 * <p>Скачивание проверяет SHA-1, пишет в {@code .part} и переименовывает в конце: оборванная
 * закачка никогда не подсунется игре как готовый файл.
 */
public final class Http {

    /** Потоков для параллельного скачивания. */
    private static final int THREADS = 10;
    /**
     * Total tries per file, the first one included; only a plain IOException leads to another try,
     * while an interrupt ends the download at once.
     */
    private static final int ATTEMPTS = 3;

    /**
     * sha1 null turns off the hash check; size is used for the overall progress total and, when
     * above zero, as the only check in isPresent.
     */
    public record Task(String url, Path target, String sha1, long size) {}

    /**
     * One client shared by all threads; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    private Http() {}

    public static String getString(String url) throws IOException {
        HttpRequest request = request(url).GET().build();
        return send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** POST с JSON-телом. */
    public static String postJson(String url, String body) throws IOException {
        HttpRequest request = request(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Качает файл в {@code target} через {@code .part} с проверкой SHA-1 и повторными попытками. */
    public static void download(Task task, LongConsumer onProgress) throws IOException {
        Files.createDirectories(task.target().getParent());
        // For example, libs/a.jar is written first as libs/a.jar.part in the same directory, so
        // the final rename stays on one file system and can be atomic.
        Path part = task.target().resolveSibling(task.target().getFileName() + ".part");

        IOException last = null;
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            // Counts this attempt's bytes so that a failure can take them back out of the
            // progress.
            long written = 0;
            try {
                HttpResponse<InputStream> response = send(request(task.url()).GET().build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                MessageDigest sha1 = sha1Digest();
                try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        sha1.update(buffer, 0, read);
                        written += read;
                        onProgress.accept(read);
                    }
                }
                // formatHex gives lowercase hex, so the comparison ignores case to accept
                // uppercase expected hashes.
                if (task.sha1() != null && !task.sha1().equalsIgnoreCase(HexFormat.of().formatHex(sha1.digest()))) {
                    throw new IOException("Файл скачался повреждённым: " + task.url());
                }
                Files.move(part, task.target(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (InterruptedIOException interrupted) {
                Files.deleteIfExists(part);
                throw interrupted;
            } catch (IOException e) {
                last = e;
                // Rolls back the progress, so a retry does not count bytes twice; for example, 300
                // KB read before a broken connection is reported as -300 KB.
                onProgress.accept(-written);
                Files.deleteIfExists(part);
            }
        }
        // last is never null here: ATTEMPTS is at least 1, and every attempt that reaches this
        // point stored its exception.
        throw last;
    }

    /**
     * Качает задачи параллельно; файлы, уже лежащие на диске (нужного размера или с верным SHA-1),
     * пропускает.
     */
    public static void downloadAll(List<Task> tasks, Progress progress) throws IOException {
        // Keyed by target path, so two tasks for the same file never write the same .part at once;
        // putIfAbsent keeps the first task, and the insertion order keeps the submit order.
        Map<Path, Task> unique = new LinkedHashMap<>();
        for (Task task : tasks) {
            if (!isPresent(task)) {
                unique.putIfAbsent(task.target(), task);
            }
        }
        if (unique.isEmpty()) {
            return;
        }

        // Only declared sizes make up the total; bytes of tasks with size 0 still add to done.
        long total = unique.values().stream().mapToLong(Task::size).sum();
        AtomicLong done = new AtomicLong();
        progress.progress(0, total);

        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (Task task : unique.values()) {
                futures.add(pool.submit(() -> {
                    // Deltas from all workers are added atomically to done, and progress is called
                    // with the running sum, possibly from several pool threads at once.
                    download(task, delta -> progress.progress(done.addAndGet(delta), total));
                    return null;
                }));
            }
            // Waits in submit order; the first failed future that is reached ends the wait, and
            // its cause is rethrown below.
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw new IOException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Загрузка прервана");
        } finally {
            // Also runs on failure, interrupting the downloads that are still running so they stop
            // instead of finishing in the background.
            pool.shutdownNow();
        }
    }

    /**
     * Файл считается готовым, если он есть и при известном размере имеет нужный размер,
     * а при неизвестном — совпадает по SHA-1 (если он задан).
     */
    private static boolean isPresent(Task task) {
        try {
            if (!Files.isRegularFile(task.target())) {
                return false;
            }
            // With a known size, only the length is compared and no hash is computed, which keeps
            // the check cheap for many files.
            if (task.size() > 0) {
                return Files.size(task.target()) == task.size();
            }
            // With no size and no hash, any existing regular file counts as done.
            return task.sha1() == null || task.sha1().equalsIgnoreCase(sha1(task.target()));
        } catch (IOException e) {
            // An unreadable file is treated as missing, so it is downloaded again.
            return false;
        }
    }

    public static String sha1(Path file) throws IOException {
        MessageDigest digest = sha1Digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha1Digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 всегда есть в JRE
        }
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", Config.get("name") + "-launcher/" + Config.get("launcherVersion"));
    }

    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        HttpResponse<T> response;
        try {
            response = CLIENT.send(request, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Загрузка прервана");
        }
        // For example, 404 / 100 = 4 is rejected, and 204 / 100 = 2 passes.
        if (response.statusCode() / 100 != 2) {
            // An ofInputStream body must be closed to free the connection; String bodies are not
            // Closeable and are skipped.
            if (response.body() instanceof Closeable closeable) {
                closeable.close();
            }
            throw new IOException("Сервер ответил " + response.statusCode() + " на " + request.uri());
        }
        return response;
    }
}
