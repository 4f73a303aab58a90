/*
 * Builds and runs the launcher's single fixed-size Swing window: a custom-painted sheet with
 * artwork, an animated two-line headline, status lines, and absolutely positioned controls for
 * nickname, memory, auto-join and play. Background daemon threads ping the server every 30 seconds
 * and fetch the pack manifest and a possible launcher update, then pass results to the Swing
 * thread with invokeLater. A separate launch thread prepares and starts the game and waits for it
 * to exit. Most state lives in fields that the Sheet reads back during paint through headline,
 * lineA, lineB, cornerNote and progress. open is the entry point and installs the UIManager theme
 * before any component is built.
 */
package launcher;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * Окно лаунчера.
 *
 * <p>Простыня 960×600. Сердечко — геометрия, не глиф.
 */
public final class LauncherUI {

    /**
     * Window size in pixels: the sheet's preferred size, the area its paint fills, and the height
     * the artwork is scaled to.
     */
    static final int W = 960;
    static final int H = 600;

    // Левый и правый край правой рабочей колонки.
    static final int COL = 548, COL_R = 936;
    // Куда прижимается правый край непрозрачной части арта.
    static final int ART_RIGHT = 530;

    /** Бумага — основной тон. */
    static final Color PAPER = new Color(0xFFFFFF);
    /** Тёмный — все штрихи, текст и контролы. */
    static final Color INK = new Color(0x1F1D1E);
    /**
     * Rollover fill of the play button, and the pressed colour of dialog buttons through the
     * UIManager theme.
     */
    static final Color INK_HOVER = new Color(0x3A3637);
    /** Вторичный текст. */
    static final Color MUTED = new Color(0x6A6466);
    /** Неактивное. Кайма и тихие разделители. */
    static final Color HAIR = new Color(0xD6CDD0);
    /** Границы полей и кнопок. */
    static final Color RULE = new Color(0x9B9294);
    /** Один пронос — прогресс загрузки. Больше нигде. */
    static final Color TEAL = new Color(0x5F7878);
    /** Сбой и ошибка ввода. */
    static final Color ROSE = new Color(0xA24D70);

    /**
     * Used for decimal formatting, which gives a comma separator as in "6,5 ГБ", and for
     * lowercasing the memory label.
     */
    static final Locale RU = Locale.forLanguageTag("ru");

    /**
     * Shared mutable settings; nick, autoJoin and ramMb are written here and persisted with save()
     * after each change.
     */
    private final Settings settings;
    private final JFrame frame = new JFrame(Config.get("name"));
    /**
     * Content pane and parent of every control; created in the constructor because it needs this
     * instance and the loaded art.
     */
    private final Sheet sheet;
    /**
     * The hint is painted by the field itself while it is empty and unfocused.
     */
    private final NickField nick = new NickField("твой ник");
    private final HairButton ramMinus = new HairButton("−");
    private final HairButton ramPlus = new HairButton("+");
    private final SheetCheck autoJoin = new SheetCheck("сразу зайти на сервер");
    private final PlayBlock play = new PlayBlock();
    private final TextLink folderLink = new TextLink("папка игры", MUTED);
    private final TextLink telegramLink = new TextLink("t.me/example_pack  (>^ω^<)", MUTED);

    // Модель состояния. Пишут фоновые потоки через invokeLater, читает sheet.
    private volatile String statusText = "";
    /**
     * Byte counters for the current stage. The launch thread writes them through Progress, and
     * paint reads them; a total of 0 means the size is not known yet.
     */
    private final AtomicLong done = new AtomicLong(), total = new AtomicLong();
    /**
     * Fires every 50 ms; only setBusy starts or stops it.
     */
    private final Timer ticker; // перерисовка бегущей полоски во время загрузки
    /**
     * Two daemon threads shared by the periodic ping, the manifest task, and folder or browser
     * opening; as daemons they do not keep the JVM alive once the window exits.
     */
    private final ScheduledExecutorService background = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "launcher-background");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile because the ping thread reads it while showManifest may replace it on the Swing
     * thread.
     */
    private volatile String serverAddress;
    /**
     * Stays false until the first ping result arrives; until then the headline shows "…" and lineA
     * shows "проверяю".
     */
    private boolean serverChecked;
    /**
     * After a check, null means the server did not answer or the ping threw.
     */
    private ServerPing.Status server;
    private String minecraft, neoforge;
    /**
     * Zero until a manifest arrives; the corner note then shows the pack label instead of a count.
     */
    private long mods;
    /**
     * When set, it replaces the first status line and paints it ROSE; onPlay clears it.
     */
    private String errorText;
    /**
     * Drives the red rule hint painted by Sheet under the nickname field; it is kept apart from
     * the field's own error flag.
     */
    private boolean nickError;
    /**
     * Computed once from the game directory at startup and set true after a successful launch; it
     * only picks the wording of lineB.
     */
    private boolean installed;
    private boolean busy;
    private boolean launched;
    private boolean crashed;

    /**
     * Builds every control, wires the listeners, and sizes the frame; open runs it on the Swing
     * thread after the theme is installed.
     */
    private LauncherUI(Settings settings) {
        this.settings = settings;
        this.serverAddress = Config.get("server");
        this.minecraft = Config.get("minecraft");
        this.neoforge = Config.get("neoforge");
        this.sheet = new Sheet(this, loadImage("/art.png"));
        // Install state is read once here and is not re-checked while the window stays open.
        this.installed = PackSync.isInstalled(new GameInstaller(Config.home()).gameDir());
        this.ticker = new Timer(50, e -> sheet.repaint());

        // Все контролы стоят по абсолютным координатам.
        sheet.setLayout(null);
        sheet.setPreferredSize(new Dimension(W, H));
        // Fixed positions: the memory buttons at x 748..778 and 838..868 leave a 60 px gap whose
        // centre, 808, is where Sheet centres the memory label.
        place(nick, COL, 380, 180, 32);
        place(ramMinus, 748, 380, 30, 32);
        place(ramPlus, 838, 380, 30, 32);
        place(autoJoin, 547, 424, 240, 22);
        place(play, COL, 466, 300, 74);

        // Папка игры — в правом верхнем углу.
        folderLink.setLocation(COL_R - folderLink.getWidth(), 12);
        // getWidth is already valid above because TextLink sizes itself in setCaption; with a null
        // layout nothing moves the link afterwards.
        sheet.add(folderLink);

        telegramLink.setLocation(COL, 556);
        sheet.add(telegramLink);

        // The saved nick is set before the document listener is attached, so this prefill does not
        // pass through clearError.
        nick.setText(settings.nick);
        // Enter in the nickname field behaves like pressing play.
        nick.addActionListener(e -> onPlay());
        // Any typed or deleted character clears a shown nickname error.
        nick.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                clearError();
            }

            public void removeUpdate(DocumentEvent e) {
                clearError();
            }

            // Attribute changes do not occur in a plain text field, so they are ignored.
            public void changedUpdate(DocumentEvent e) {}
        });
        autoJoin.setSelected(settings.autoJoin);

        // One tooltip for both memory buttons; it shows the machine's total RAM formatted by
        // formatGb.
        String ramTip =
                "Для этой сборки лучше 6–8 ГБ. В компьютере " + formatGb(Settings.totalRamMb()) + ".";
        ramMinus.setToolTipText(ramTip);
        ramPlus.setToolTipText(ramTip);
        ramMinus.addActionListener(e -> changeRam(-Settings.RAM_STEP));
        ramPlus.addActionListener(e -> changeRam(Settings.RAM_STEP));
        // Sets the initial enablement from the stored ramMb before the window appears.
        updateRamButtons();

        play.addActionListener(e -> onPlay());
        folderLink.addActionListener(e -> openGameFolder());
        telegramLink.addActionListener(e -> browse("https://t.me/example_pack"));

        frame.setContentPane(sheet);
        // The window is not resizable because every control sits at absolute coordinates inside
        // the 960×600 sheet.
        frame.setResizable(false);
        // Закрытие окна завершает лаунчер целиком.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // A missing icon leaves the platform default in place.
        Image icon = loadImage("/icon.png");
        if (icon != null) frame.setIconImage(icon);
        // pack takes its size from the sheet's preferred 960×600, and the window is then centred
        // on screen.
        frame.pack();
        frame.setLocationRelativeTo(null);
    }

    /** Открывает окно на Swing-потоке и сразу зовёт проверку сервера и обновлений. */
    public static void open(Settings settings) {
        // All window work happens on the Swing thread, including theme setup, which must come
        // before any component is constructed.
        SwingUtilities.invokeLater(() -> {
            installTheme();
            LauncherUI ui = new LauncherUI(settings);
            ui.frame.setVisible(true);
            // With an empty saved nick the field gets focus; otherwise play does, so one key press
            // starts the game.
            if (settings.nick.isEmpty()) ui.nick.requestFocusInWindow();
            else ui.play.requestFocusInWindow();
            // Background checks start only after the frame is visible and all fields are set.
            ui.startBackgroundChecks();
        });
    }

    /** Слово и хвостик главного кадра. */
    String[] headline() {
        // Priority is busy, then launched, then crashed, then server state. Example: 44040192 of
        // 104857600 bytes gives 44040192*100/104857600 = 42 by integer division, so the result is
        // "Качаю 42%".
        if (busy) {
            long t = total.get();
            return t > 0
                    ? new String[] {"Качаю", Math.min(100, Math.max(0, done.get()) * 100 / t) + "%"}
                    : new String[] {"Готовлю", "игру"};
        }
        if (launched) return new String[] {"Игра", "запущена"};
        if (crashed) return new String[] {"Ой,", "вылет"};
        if (!serverChecked) return new String[] {"Сервер", "…"};
        return new String[] {"Сервер", server != null ? "онлайн" : "офлайн"};
    }

    /** Первая живая строка. Ошибка заменяет её, а не соседствует. */
    String lineA() {
        if (errorText != null) return errorText;
        if (busy) return statusText;
        if (!serverChecked) return "проверяю " + serverAddress;
        if (server == null) return "не отвечает · " + serverAddress;
        return "онлайн " + server.online() + " из " + server.max() + " · " + serverAddress;
    }

    /** Ошибка окрашивает первую строку. */
    Color lineAColor() {
        return errorText != null ? ROSE : INK;
    }

    /** Вторая строка. */
    String lineB() {
        if (busy) {
            long t = total.get();
            // done is clamped into 0..t, so the text never shows more downloaded than the total.
            long d = Math.max(0, Math.min(done.get(), t));
            return t > 0
                    ? megabytes(d) + " из " + megabytes(t)
                    : "это может занять пару минут";
        }
        if (launched) return "приятной игры ♡";
        // Idle wording depends only on installed, which is fixed at startup and after a launch.
        return installed
                ? "всё скачано — можно играть ♡"
                : "первый запуск скачает около 1,5 гб";
    }

    /** Версии и число модов. */
    List<String> cornerNote() {
        // Always three lines. The count uses plural: 21 gives "мод", 23 gives "мода", 12 gives
        // "модов".
        return List.of(
                "Minecraft " + minecraft,
                "NeoForge " + neoforge,
                mods > 0 ? mods + " " + plural(mods, "мод", "мода", "модов") : "сборка example_pack");
    }

    /** {@link Double#NaN} — полоски нет (покой). Иначе 0..1, отрицательное — размер неизвестен. */
    double progress() {
        // NaN hides the bar, -1 selects the moving dash, and any other value is the filled
        // fraction; for example 25 of 100 bytes gives 0.25.
        if (!busy) return Double.NaN;
        long t = total.get();
        return t > 0 ? Math.max(0, Math.min(done.get(), t)) / (double) t : -1;
    }

    String ramText() {
        // Example: 6144 MB becomes "6 ГБ", then "6 гб"; 6656 MB becomes "6,5 гб".
        return formatGb(settings.ramMb).toLowerCase(RU);
    }

    private void startBackgroundChecks() {
        // Первая проверка — сразу, дальше через 30 секунд после каждой.
        background.scheduleWithFixedDelay(
                () -> {
                    ServerPing.Status status;
                    try {
                        status = ServerPing.ping(serverAddress, 5_000);
                    } catch (Exception e) {
                        status = null;
                    }
                    // Copied into an effectively final local so the Swing-thread lambda can
                    // capture it.
                    ServerPing.Status result = status;
                    // Results are applied only on the Swing thread, so paint never sees a
                    // half-written state.
                    SwingUtilities.invokeLater(() -> {
                        serverChecked = true;
                        server = result;
                        sheet.repaint();
                    });
                },
                0,
                30,
                TimeUnit.SECONDS);

        // Манифест сборки и обновление лаунчера — в фоне.
        background.execute(() -> {
            Map<String, Object> m;
            try {
                m = PackSync.fetchManifest(Config.get("packUrl"));
            } catch (Exception e) {
                Log.info("Сборка пока недоступна: " + e.getMessage());
                return;
            }
            // The version and mod details are queued for display before the update download
            // begins, so the window fills in while the download runs.
            SwingUtilities.invokeLater(() -> showManifest(m));
            try {
                // A true result means a new launcher was downloaded; the restart is then requested
                // on the Swing thread.
                if (SelfUpdate.download(m, URI.create(Config.get("packUrl")))) {
                    SwingUtilities.invokeLater(this::restartIntoUpdate);
                }
            } catch (Exception e) {
                Log.error("Не удалось обновить лаунчер", e);
            }
        });
    }

    /**
     * Counts manifest entries whose path starts with "mods/". Optional keys override the values
     * taken from Config, and a new server address is used by the next scheduled ping.
     */
    private void showManifest(Map<String, Object> m) {
        mods = Json.arr(m.get("files")).stream()
                .filter(f -> Json.str(Json.obj(f).get("path")).startsWith("mods/"))
                .count();
        if (m.get("minecraft") != null) minecraft = Json.str(m.get("minecraft"));
        if (m.get("neoforge") != null) neoforge = Json.str(m.get("neoforge"));
        if (m.get("server") != null) serverAddress = Json.str(m.get("server"));
        sheet.repaint();
    }

    /**
     * Новый лаунчер уже скачан. Перезапускаемся, только когда не заняты;
     * ник и автовход сохраняем перед перезапуском.
     */
    private void restartIntoUpdate() {
        // The restart is skipped while a download or game is running or when no staged jar is
        // reported. In this class it is requested only once, right after the download, so a
        // skipped restart is not retried here.
        Path stage = SelfUpdate.installedJar();
        if (busy || launched || stage == null) return;
        // Nick and auto-join are saved before the new launcher starts, so the new instance reads
        // the current values.
        settings.nick = nick.getText().trim();
        settings.autoJoin = autoJoin.isSelected();
        try {
            settings.save();
            SelfUpdate.start(stage, new String[0]);
        } catch (IOException e) {
            Log.error("Не удалось перезапустить лаунчер", e);
            return;
        }
        frame.dispose();
        // Exiting also ends the daemon background threads.
        System.exit(0);
    }

    /** Единственная кнопка: качает, если надо, и запускает игру. */
    private void onPlay() {
        // Guards against a second start from Enter or a click while one is already running.
        if (busy) return;
        String typed = nick.getText().trim();
        // An invalid nick marks the field, shows the red hint and returns without touching
        // settings.
        if (!Settings.validNick(typed)) {
            // Подпись под полем становится коралловой, поле получает фокус.
            nick.setError(true);
            nickError = true;
            sheet.repaint();
            nick.requestFocusInWindow();
            return;
        }
        settings.nick = typed;
        settings.autoJoin = autoJoin.isSelected();
        try {
            // A save failure is only logged; the launch still goes ahead with the in-memory
            // settings.
            settings.save();
        } catch (IOException e) {
            Log.error("Не удалось сохранить настройки", e);
        }
        // Crash and error state are reset before setBusy, so the first busy repaint shows the busy
        // headline.
        crashed = false;
        errorText = null;
        nickError = false;
        setBusy(true);

        // Прогресс и строка статуса приходят с чужих потоков;
        // на экран лезет только Swing-поток.
        Progress progress = new Progress() {
            // Each new stage zeroes both counters, so the headline falls back to "Готовлю игру"
            // and the bar to the moving dash until progress reports a total.
            public void status(String text) {
                statusText = text;
                total.set(0); // новая стадия — своя полоса, сбрасываем прежнюю
                done.set(0);
            }

            // Called from the launch thread; the atomics make the values visible to paint without
            // extra locking.
            public void progress(long d, long t) {
                total.set(t);
                done.set(d);
            }
        };

        new Thread(
                        () -> {
                            try {
                                // prepare does the download and install work on this thread and
                                // reports through progress.
                                LaunchFlow.Prepared prepared = LaunchFlow.prepare(settings, progress);

                                progress.status("Запуск игры…");
                                Process process = LaunchFlow.start(prepared);
                                // Once the process has started, the window unfreezes, records the
                                // install, and hides itself while the game runs.
                                SwingUtilities.invokeLater(
                                        () -> {
                                            setBusy(false);
                                            installed = true;
                                            launched = true;
                                            sheet.repaint();
                                            frame.setVisible(false);
                                        });
                                // Blocks this launch thread, not the Swing thread, until the game
                                // exits.
                                int code = process.waitFor();
                                Log.info("Игра завершилась с кодом " + code);
                                SwingUtilities.invokeLater(() -> gameExited(code, prepared.gameDir()));
                            } catch (Exception e) {
                                Log.error("Ошибка запуска", e);
                                SwingUtilities.invokeLater(
                                        () -> {
                                            setBusy(false);
                                            // Ошибка — первой строкой, коралловым.
                                            errorText = "не получилось запустить игру";
                                            sheet.repaint();
                                            JOptionPane.showMessageDialog(
                                                    frame,
                                                    describe(e),
                                                    "Не получилось запустить игру",
                                                    JOptionPane.ERROR_MESSAGE);
                                        });
                            }
                        },
                        "launch")
                .start();
    }

    /** Игра закрылась: чистый код — тихий возврат, иначе — диалог с ошибкой. */
    private void gameExited(int code, Path gameDir) {
        // Runs on the Swing thread and brings the hidden window back in every case; exit code 0
        // returns quietly.
        launched = false;
        frame.setVisible(true);
        frame.toFront();
        if (code == 0) {
            sheet.repaint();
            return;
        }
        // crashed switches the headline to "Ой," / "вылет" until the next press of play.
        crashed = true;
        errorText = "игра закрылась с ошибкой (код " + code + ")";
        sheet.repaint();
        Object[] buttons = {"Открыть папку игры", "Закрыть"};
        int choice = JOptionPane.showOptionDialog(
                frame,
                "Игра закрылась с ошибкой (код " + code + ").\n\n"
                        + "Частые причины — не хватает памяти или конфликт модов.\n"
                        + "Отправьте в чат канала файлы из папок logs и crash-reports.",
                "Ой, вылет",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                buttons,
                buttons[0]);
        // 0 is the first button, which opens the game folder; closing the dialog returns -1, which
        // does nothing.
        if (choice == 0) openFolder(gameDir);
    }

    /** Единственное место, которое замораживает или размораживает контролы. */
    private void setBusy(boolean b) {
        // The busy flag is assigned first because updateRamButtons and the repaint read it.
        busy = b;
        play.setEnabled(!b);
        nick.setEnabled(!b);
        autoJoin.setEnabled(!b);
        updateRamButtons();
        // На время работы ошибку ника гасим.
        if (b) nick.setError(false);
        // Таймер перерисовки бежит ровно пока идёт работа.
        if (b) ticker.start();
        else ticker.stop();
        sheet.repaint();
    }

    /**
     * The early return avoids a repaint on every keystroke when there is no error to clear.
     */
    private void clearError() {
        if (!nickError && !nick.error) return;
        nick.setError(false);
        nickError = false;
        sheet.repaint();
    }

    /** Меняет объём памяти в пределах от 2 ГБ до максимума и сохраняет настройки. */
    private void changeRam(int deltaMb) {
        // The value is clamped into MIN_RAM..maxRamMb(); a step that would pass a bound lands
        // exactly on it.
        settings.ramMb = Math.max(Settings.MIN_RAM, Math.min(Settings.maxRamMb(), settings.ramMb + deltaMb));
        updateRamButtons();
        sheet.repaint();
        try {
            settings.save();
        } catch (IOException e) {
            Log.error("Не удалось сохранить настройки", e);
        }
    }

    /** На крайних значениях соответствующая кнопка гаснет. */
    private void updateRamButtons() {
        // Each button is disabled at its own bound and both are disabled while busy.
        ramMinus.setEnabled(!busy && settings.ramMb > Settings.MIN_RAM);
        ramPlus.setEnabled(!busy && settings.ramMb < Settings.maxRamMb());
    }

    private void openGameFolder() {
        // The folder is created first so it can be opened even before the first install; if that
        // fails, the open is still attempted.
        Path gameDir = new GameInstaller(Config.home()).gameDir();
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            Log.error("Не удалось создать папку игры", e);
        }
        openFolder(gameDir);
    }

    /** Открывает папку в фоне, не задерживая Swing-поток. */
    private void openFolder(Path dir) {
        // Desktop calls can block, so they run on a background thread; failures are only logged.
        background.execute(() -> {
            try {
                Desktop.getDesktop().open(dir.toFile());
            } catch (Exception e) {
                Log.error("Не удалось открыть " + dir, e);
            }
        });
    }

    private void browse(String url) {
        background.execute(() -> {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception e) {
                Log.error("Не удалось открыть " + url, e);
            }
        });
    }

    /**
     * With a null layout, the explicit bounds set here are final.
     */
    private void place(JComponent c, int x, int y, int w, int h) {
        c.setBounds(x, y, w, h);
        sheet.add(c);
    }

    /** Понятная фраза для игрока вместо стектрейса; отдельно — нет связи. */
    static String describe(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ConnectException
                    || t instanceof UnknownHostException
                    || t instanceof HttpConnectTimeoutException) {
                return "Нет связи с сервером загрузки. Проверьте интернет и попробуйте ещё раз.";
            }
        }
        String message = e.getMessage();
        return message == null || message.isBlank() ? e.getClass().getSimpleName() : message;
    }

    /**
     * Russian plural forms. Example: 1 and 21 give one, 11 gives many, 22 gives few, 112 gives
     * many because mod100 is 12.
     */
    static String plural(long n, String one, String few, String many) {
        long mod10 = n % 10, mod100 = n % 100;
        if (mod10 == 1 && mod100 != 11) return one;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return few;
        return many;
    }

    /**
     * Whole gigabytes are shown without decimals: 8192 gives "8 ГБ", while 3584 gives "3,5 ГБ".
     */
    private static String formatGb(int mb) {
        return mb % 1024 == 0
                ? (mb / 1024) + " ГБ"
                : String.format(RU, "%.1f ГБ", mb / 1024.0);
    }

    // Двоичный мегабайт.
    private static final long MB = 1 << 20;

    /**
     * Example: 5 MB shows as "5,0 мб"; 15.7 MB shows as "15 мб" because the shift truncates.
     */
    private static String megabytes(long bytes) {
        // Малые объёмы — с одним знаком после запятой.
        return bytes < 10 * MB
                ? String.format(RU, "%.1f мб", bytes / (double) MB)
                : (bytes >> 20) + " мб";
    }

    private static Image loadImage(String resource) {
        // Returns null both when the resource is missing and when ImageIO cannot read it; callers
        // handle null.
        try (InputStream in = LauncherUI.class.getResourceAsStream(resource)) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            // Нет картинки — остаётся простыня с бумагой; окно от этого
            // работать не перестаёт.
            return null;
        }
    }

    /** Подгоняет штатные диалоги и подсказки Swing под окно. */
    private static void installTheme() {
        try {
            // The cross-platform look and feel honours the colour and border keys set below.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // не вышло — остаётся тема по умолчанию, окно будет работать
        }

        // This first call to Type also triggers the one-time font load.
        Font dialog = Type.regular(14f);
        UIManager.put("OptionPane.background", new ColorUIResource(PAPER));
        UIManager.put("Panel.background", new ColorUIResource(PAPER));
        UIManager.put("OptionPane.messageForeground", new ColorUIResource(INK));
        UIManager.put("OptionPane.messageFont", new FontUIResource(dialog));
        UIManager.put("OptionPane.buttonFont", new FontUIResource(dialog));
        // Кнопки диалогов — тёмная заливка без градиента.
        UIManager.put("Button.background", new ColorUIResource(INK));
        UIManager.put("Button.foreground", new ColorUIResource(PAPER));
        UIManager.put("Button.select", new ColorUIResource(INK_HOVER));
        UIManager.put("Button.focus", new ColorUIResource(INK));
        // Removing the gradient key makes dialog buttons paint as a flat fill.
        UIManager.put("Button.gradient", null);
        UIManager.put(
                "Button.border",
                new BorderUIResource(BorderFactory.createEmptyBorder(8, 18, 8, 18)));
        UIManager.put("ToolTip.background", new ColorUIResource(PAPER));
        UIManager.put("ToolTip.foreground", new ColorUIResource(INK));
        UIManager.put("ToolTip.font", new FontUIResource(Type.regular(13f)));
        UIManager.put("ToolTip.border", new BorderUIResource(BorderFactory.createLineBorder(RULE)));
    }

    /** Копия {@code g} с включённым сглаживанием. */
    static Graphics2D smooth(Graphics g0) {
        // Returns a new Graphics2D; every caller disposes it, leaving the original context's hints
        // untouched.
        Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g;
    }

    // =======================================================================

    /** Поле ника с подчёркиванием; при ошибке оно коралловое. */
    static final class NickField extends JTextField {
        private final String hint;
        /**
         * Package-visible so clearError can tell whether the field still shows an error.
         */
        boolean error;

        NickField(String hint) {
            this.hint = hint;
            setOpaque(false);
            setBorder(new EmptyBorder(0, 0, 4, 0));
            setFont(Type.regular(20f));
            setForeground(INK);
            setDisabledTextColor(MUTED);
            setCaretColor(INK);
            setSelectionColor(HAIR);
            setSelectedTextColor(INK);
            // Repaints on focus changes because the underline thickness and colour and the hint
            // depend on focus.
            addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
        }

        /**
         * Repaints only when the state actually changes.
         */
        void setError(boolean on) {
            if (error == on) return;
            error = on;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            // The underline is 2 px when there is an error or focus, otherwise 1 px; the colour
            // order is ROSE, then INK, then RULE.
            boolean loud = error || hasFocus();
            g2.setColor(error ? ROSE : hasFocus() ? INK : RULE);
            g2.fillRect(0, getHeight() - (loud ? 2 : 1), getWidth(), loud ? 2 : 1);
            // Подсказка видна, пока поле пустое и без фокуса.
            if (getText().isEmpty() && !hasFocus()) {
                // With the 32 px field height the hint baseline is at y 22, matching where typed
                // text sits.
                Type.draw(g2, hint, getFont(), MUTED, 0, getHeight() - 10);
            }
            g2.dispose();
            // The base class paints last, so typed text and the caret sit over the underline;
            // since the field is not opaque, no background is filled over it.
            super.paintComponent(g); // текст и каретку рисует базовый класс
        }
    }

    /** «−» и «+»: обведённый квадрат с тонким знаком. */
    static final class HairButton extends JButton {
        private final boolean plus;

        HairButton(String text) {
            super(text);
            // Only "+" adds the vertical stroke; any other text, such as the minus sign here,
            // draws only the horizontal bar.
            this.plus = text.equals("+");
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            ButtonModel m = getModel();
            // Armed and pressed together means the mouse is still over the button while held, so
            // dragging off it cancels the filled look.
            boolean down = m.isArmed() && m.isPressed();
            int w = getWidth(), h = getHeight();

            if (down) {
                g2.setColor(INK);
                g2.fillRect(0, 0, w, h);
            } else {
                // The outline is HAIR when disabled, INK on hover or focus, RULE otherwise.
                g2.setColor(
                        !isEnabled()
                                ? HAIR
                                : m.isRollover() || hasFocus() ? INK : RULE);
                g2.drawRect(0, 0, w - 1, h - 1);
            }
            g2.setColor(down ? PAPER : isEnabled() ? INK : HAIR);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
            // Each bar is 10 px long and centred in the button.
            float cx = w / 2f, cy = h / 2f;
            g2.draw(new Line2D.Float(cx - 5, cy, cx + 5, cy));
            if (plus) g2.draw(new Line2D.Float(cx, cy - 5, cx, cy + 5));
            g2.dispose();
        }
    }

    /** «играть ♡»: тёмный прямоугольник главной кнопки. */
    static final class PlayBlock extends JButton {
        PlayBlock() {
            super("играть ♡");
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            ButtonModel m = getModel();
            int w = getWidth(), h = getHeight();
            Font font = Type.regular(32f);

            // While disabled the button shows its own busy caption, not getText.
            if (!isEnabled()) {
                // Занято: только контур и приглушённый текст.
                g2.setColor(RULE);
                g2.drawRect(0, 0, w - 1, h - 1);
                // With the 74 px height the baseline is 37 + 11 = 48.
                Type.draw(g2, "ещё чуть-чуть ♡", font, MUTED, 24, h / 2f + 11, -0.01f);
                g2.dispose();
                return;
            }

            boolean down = m.isArmed() && m.isPressed();
            if (down) {
                // Нажатие — рамка без заливки.
                g2.setColor(INK);
                g2.setStroke(new BasicStroke(2f));
                // The 2 px stroke is centred on a rectangle inset by 1 px, so the whole frame
                // stays inside the bounds.
                g2.drawRect(1, 1, w - 2, h - 2);
                Type.draw(g2, getText(), font, INK, 24, h / 2f + 11, -0.01f);
            } else {
                g2.setColor(m.isRollover() ? INK_HOVER : INK);
                g2.fillRect(0, 0, w, h);
                Type.draw(g2, getText(), font, PAPER, 24, h / 2f + 11, -0.01f);
                if (hasFocus()) {
                    // Фокус — светлая рамка внутри заливки.
                    g2.setColor(PAPER);
                    // The focus ring is inset 4 px inside the dark fill.
                    g2.drawRect(4, 4, w - 9, h - 9);
                }
            }
            g2.dispose();
        }
    }

    /** Галочка с подписью. */
    static final class SheetCheck extends JCheckBox {
        SheetCheck(String text) {
            super(text);
            setOpaque(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    repaint();
                }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            int side = 13;
            // Vertically centres the 14 px box: in the 22 px check this gives top 4.
            int top = (getHeight() - 14) / 2;
            g2.setColor(isEnabled() ? INK : RULE);
            g2.drawRect(1, top, side, side);
            // The checked mark is an 8×8 square inset 3 px inside the box.
            if (isSelected()) g2.fillRect(4, top + 3, 8, 8);
            Font font = Type.regular(14f);
            Type.draw(g2, getText(), font, isEnabled() ? INK : MUTED, 24, getHeight() / 2f + 5);
            if (hasFocus()) {
                g2.setColor(INK);
                // The focus underline spans exactly the label width measured by Type.width.
                g2.fillRect(24, getHeight() - 2, (int) Type.width(g2, getText(), font, 0), 1);
            }
            g2.dispose();
        }
    }

    /** Текстовая ссылка-кнопка: без рамки и заливки, при наведении подчёркивается. */
    static final class TextLink extends JButton {
        private final Color color;

        TextLink(String text, Color color) {
            this.color = color;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setCaption(text);
        }

        /** Ставит подпись и подгоняет размер под её отрисованную ширину. */
        void setCaption(String text) {
            setText(text);
            // A 1×1 off-screen image supplies a FontRenderContext with the same hints used in
            // paint, so the measured width matches the drawn width; the 2 px extra is excluded
            // again by the underline.
            Graphics2D g = smooth(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics());
            int w = (int) Math.ceil(Type.width(g, text, Type.regular(13f), 0)) + 2;
            g.dispose();
            setSize(w, 24);
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = smooth(g);
            Font font = Type.regular(13f);
            boolean emphasized = getModel().isRollover() || hasFocus();
            // Приглушённая ссылка при наведении или фокусе темнеет.
            Color ink = emphasized && this.color == MUTED ? INK : this.color;
            Type.draw(g2, getText(), font, ink, 0, 16);
            if (emphasized) {
                g2.setColor(ink);
                g2.fillRect(0, 19, getWidth() - 2, 1);
            }
            g2.dispose();
        }
    }

    /** Лист окна: арт, заголовок, строки состояния и подписи. */
    static final class Sheet extends JComponent {
        /** Кегль заголовка; длинное слово уменьшается под колонку. */
        private static final float HEAD_SIZE = 86f;
        /**
         * Vertical band that clips the headline animation; the progress bar starts just below it
         * at y 257.
         */
        private static final int HEAD_TOP = 70, HEAD_BOTTOM = 256;

        private final LauncherUI ui;
        private final BufferedImage art;
        /**
         * Horizontal offset that puts the artwork's last opaque column at ART_RIGHT; 0 when there
         * is no art.
         */
        private final int artX;
        /** Кадры анимации смены заголовка. */
        private final Timer motion = new Timer(16, e -> repaint());

        /**
         * Animation state, owned and updated only by paintHeadline.
         */
        private String[] shown, previous;
        private long changedAt;

        Sheet(LauncherUI ui, Image art) {
            this.ui = ui;
            this.art = scaleArt(art);
            // Правый край непрозрачной части арта прижимается к ART_RIGHT.
            this.artX = this.art == null ? 0 : ART_RIGHT - drawnRightEdge(this.art);
            setOpaque(true);
        }

        /** Масштабирует арт под высоту окна. */
        private static BufferedImage scaleArt(Image source) {
            if (source == null) return null;
            // Keeps the aspect ratio: a 1200×1000 source becomes 720×600.
            int width = source.getWidth(null) * H / source.getHeight(null);
            BufferedImage out = new BufferedImage(width, H, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(
                    RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source, 0, 0, width, H, null);
            g.dispose();
            return out;
        }

        /** Правый край непрозрачной части арта, без прозрачного поля. */
        private static int drawnRightEdge(BufferedImage art) {
            // Scans columns from the right; the first column with a pixel whose alpha is above 32
            // gives the edge x + 1, and fully transparent art returns the full width.
            for (int x = art.getWidth() - 1; x >= 0; x--) {
                for (int y = 0; y < art.getHeight(); y++) {
                    if ((art.getRGB(x, y) >>> 24) > 32) return x + 1;
                }
            }
            return art.getWidth();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            Graphics2D g = smooth(g0);
            g.setColor(PAPER);
            g.fillRect(0, 0, W, H);
            if (art != null) g.drawImage(art, artX, 0, null);
            // The three corner lines get baselines 28, 47 and 66, and the tagline goes at 85.
            float y = 28;
            for (String line : ui.cornerNote()) {
                Type.draw(g, line, Type.regular(15f), INK, 24, y);
                y += 19;
            }
            Type.draw(g, "заходи поиграть", Type.regular(15f), MUTED, 24, y);

            paintHeadline(g);

            // Полоса загрузки под заголовком.
            double progress = ui.progress();
            if (!Double.isNaN(progress)) {
                // The bar is 388 px wide and 3 px tall at y 257, over a 1 px grey track at y 258.
                int barW = COL_R - COL, barY = HEAD_BOTTOM + 1, barH = 3;
                g.setColor(HAIR);
                g.fillRect(COL, barY + 1, barW, 1);
                g.setColor(TEAL);
                if (progress >= 0) {
                    // Example: progress 0.5 fills Math.round(388 × 0.5) = 194 px.
                    g.fillRect(COL, barY, (int) Math.round(barW * progress), barH);
                } else {
                    // Неизвестный размер: короткое тире ползёт по трассе.
                    double p = System.currentTimeMillis() % 1600 / 1600.0;
                    int seg = barW / 4, x0 = COL + (int) ((barW + seg) * p) - seg;
                    g.fillRect(Math.max(COL, x0), barY,
                            Math.min(COL_R, x0 + seg) - Math.max(COL, x0), barH);
                }
            }

            Font lineA = Type.regular(16f);
            // The first line is trimmed with an ellipsis to the 388 px column so long server
            // addresses or errors stay inside it.
            Type.draw(g, Type.fit(g, ui.lineA(), lineA, COL_R - COL), lineA, ui.lineAColor(), COL, 292);
            Type.draw(g, ui.lineB(), Type.regular(14f), MUTED, COL, 314);

            Font hint = Type.regular(12f);
            if (ui.nickError) {
                Type.draw(g, "ник: 3–16 символов, a–z, 0–9, _", hint, ROSE, COL, 372);
            } else {
                Type.draw(g, "ник", hint, MUTED, COL, 372);
            }
            Type.draw(g, "память", hint, MUTED, 748, 372);

            Font ramFont = Type.regular(18f);
            String ram = ui.ramText();
            float ramW = Type.width(g, ram, ramFont, 0f);
            // The memory label is centred at x 808 between the two buttons and greys out while
            // busy.
            Type.draw(g, ram, ramFont, ui.busy ? MUTED : INK, 808 - ramW / 2, 402);

            // Подпись справа от главной кнопки.
            Font note = Type.regular(15f);
            // Four lines at x 872, just right of the play button that ends at 848, with baselines
            // 477, 498, 519 and 540.
            String[] feet = {"meow", "meow", "meow", "meow  :3"};
            for (int i = 0; i < feet.length; i++) {
                Type.draw(g, feet[i], note, INK, 872, 477 + i * 21);
            }
            g.dispose();
        }

        /** Заголовок со сменой: старое слово уходит вверх и гаснет, новое приходит снизу. */
        private void paintHeadline(Graphics2D g) {
            // Changes are detected here during paint, by comparing the new headline with the one
            // shown last.
            String[] now = ui.headline();
            if (shown == null) {
                shown = now;
            } else if (!now[0].equals(shown[0]) || !sameWord(now[1], shown[1])) {
                previous = shown;
                shown = now;
                changedAt = System.currentTimeMillis();
                motion.start();
            } else {
                // Percent-only updates replace the text without animating.
                shown = now;
            }

            // Смена длится 320 мс.
            double t = previous == null ? 1 : Math.min(1, (System.currentTimeMillis() - changedAt) / 320.0);
            double e = 1 - Math.pow(1 - t, 3); // ease-out cubic
            Graphics2D headlineGraphics = (Graphics2D) g.create();
            headlineGraphics.clipRect(COL - 8, HEAD_TOP, COL_R - COL + 16, HEAD_BOTTOM - HEAD_TOP);
            if (previous != null && t < 1) {
                // The old headline rises by up to 26 px and fades out.
                drawHeadline(headlineGraphics, previous, (float) (-26 * e), (float) (1 - e));
            }
            // The new headline starts 26 px lower and rises into place as it fades in; without a
            // transition it is drawn fully opaque at rest.
            drawHeadline(headlineGraphics, shown, previous == null ? 0 : (float) (26 * (1 - e)), previous == null ? 1 : (float) e);
            headlineGraphics.dispose();
            // Once the transition ends, the frame timer stops; until then it keeps driving
            // repaints.
            if (t >= 1 && previous != null) {
                previous = null;
                motion.stop();
            }
        }

        /** «Качаю 41%» и «Качаю 42%» — одно слово: проценты меняются без анимации. */
        private static boolean sameWord(String a, String b) {
            // Any two texts ending in "%" count as the same word, so "Качаю 41%" to "Качаю 42%"
            // does not animate.
            return a.equals(b) || (a.endsWith("%") && b.endsWith("%"));
        }

        private void drawHeadline(Graphics2D g, String[] lines, float drop, float alpha) {
            Font headline = Type.regular(HEAD_SIZE);
            float tracking = -0.025f;
            // Both lines share one size, taken from the wider line.
            float natural = Math.max(Type.width(g, lines[0], headline, tracking), Type.width(g, lines[1], headline, tracking));
            // Для длинного слова уменьшаем кегль, а не позволяем ему вылезть
            // за колонку.
            float columnW = COL_R - COL;
            // Example: a natural width of 485 px against the 388 px column gives a size of 86 ×
            // 388 / 485 = 68.8 and a scale of 0.8, so the line step becomes 67.2.
            if (natural > columnW) headline = Type.regular(HEAD_SIZE * columnW / natural);
            float scale = headline.getSize2D() / HEAD_SIZE;
            // At full size the baselines are 150 and 234, inside the 70..256 clip band.
            float baseline = 150f;
            float lead = 84f * scale; // шаг между строками заголовка
            Graphics2D slot = (Graphics2D) g.create();
            // Alpha is clamped to 0..1, which AlphaComposite requires.
            slot.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, alpha))));
            Type.draw(slot, lines[0], headline, INK, COL - 4, baseline + drop, tracking);
            Type.draw(slot, lines[1], headline, INK, COL - 4, baseline + lead + drop, tracking);
            slot.dispose();
        }
    }

    /**
     * Шрифты. Глифы, которых нет в основном шрифте, {@link #styled} берёт
     * из запасного по одному символу, а не для всей строки.
     */
    static final class Type {
        /**
         * Loaded once at class init; if loading fails, the Arial fallback is used.
         */
        private static final Font REGULAR =
                load("/fonts/LiberationSans-Regular.ttf", Font.PLAIN);
        // Производные шрифты кэшируются по кеглю.
        private static final Map<Float, Font> SIZES = new ConcurrentHashMap<>();

        private static final char HEART = '♡';
        /** Шаг сердечка в долях кегля. */
        private static final float HEART_ADVANCE = 0.90f;

        private Type() {}

        static Font regular(float size) {
            return SIZES.computeIfAbsent(size, REGULAR::deriveFont);
        }

        private static Font load(String resource, int fallbackStyle) {
            // Registering the font also makes it available by family name.
            try (InputStream in = LauncherUI.class.getResourceAsStream(resource)) {
                if (in != null) {
                    Font font = Font.createFont(Font.TRUETYPE_FONT, in);
                    // После регистрации шрифт доступен и по имени.
                    GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
                    return font;
                }
            } catch (IOException | FontFormatException e) {
                Log.info("Шрифт " + resource + " не загрузился: " + e.getMessage());
            }
            // Reached when the resource is missing or cannot be parsed.
            return new Font("Arial", fallbackStyle, 14);
        }

        /**
         * Строка с атрибутами {@link TextAttribute}: символы, которые шрифт
         * умеет, пишутся им, недостающие — стандартным запасным.
         */
        static AttributedString styled(String text, Font font, float tracking) {
            AttributedString out = new AttributedString(text);
            // The fallback is the Dialog logical font at the same size as the main font.
            Font fallback = new Font(Font.DIALOG, Font.PLAIN, 1).deriveFont(font.getSize2D());
            // Works per code point, so surrogate pairs get one font attribute across both chars.
            for (int i = 0; i < text.length(); ) {
                int code = text.codePointAt(i);
                int length = Character.charCount(code);
                Font face = font.canDisplay(code) ? font : fallback;
                out.addAttribute(TextAttribute.FONT, face, i, i + length);
                i += length;
            }
            // Tracking is applied to the whole string, after the per-character font runs.
            if (tracking != 0) out.addAttribute(TextAttribute.TRACKING, tracking);
            return out;
        }

        static void draw(Graphics2D g, String text, Font font, Color color, float x, float baseline) {
            draw(g, text, font, color, x, baseline, 0f);
        }

        /** Рисует строку; сердечки рисуются контуром между кусками текста. */
        static void draw(Graphics2D g, String text, Font font, Color color, float x, float baseline, float tracking) {
            // Example: "играть ♡" draws the run "играть ", then outlines a heart and moves x by
            // 0.9 of the size.
            if (text == null || text.isEmpty()) return;
            g.setColor(color);
            int from = 0;
            // The loop runs to text.length() inclusive so the last run after the final heart is
            // also drawn.
            for (int i = 0; i <= text.length(); i++) {
                boolean heart = i < text.length() && text.charAt(i) == HEART;
                if (!heart && i < text.length()) continue;
                String run = text.substring(from, i);
                if (!run.isEmpty()) {
                    g.drawString(styled(run, font, tracking).getIterator(), x, baseline);
                    x += runWidth(g, run, font, tracking);
                }
                if (heart) {
                    drawHeart(g, font.getSize2D(), x, baseline);
                    x += font.getSize2D() * HEART_ADVANCE;
                }
                from = i + 1;
            }
        }

        /** Ширина строки так, как её рисует {@link #draw(Graphics2D, String, Font, Color, float, float, float)}. */
        static float width(Graphics2D g, String text, Font font, float tracking) {
            // Uses the same splitting as draw, adding 0.9 × size for each heart, so layout code
            // measures exactly what draw paints.
            if (text == null || text.isEmpty()) return 0;
            float total = 0;
            int from = 0;
            for (int i = 0; i <= text.length(); i++) {
                boolean heart = i < text.length() && text.charAt(i) == HEART;
                if (!heart && i < text.length()) continue;
                total += runWidth(g, text.substring(from, i), font, tracking);
                if (i < text.length()) total += font.getSize2D() * HEART_ADVANCE;
                from = i + 1;
            }
            return total;
        }

        /**
         * TextLayout over the styled iterator includes fallback fonts and tracking, measured in
         * the target graphics' render context.
         */
        private static float runWidth(Graphics2D g, String text, Font font, float tracking) {
            if (text.isEmpty()) return 0;
            return new TextLayout(styled(text, font, tracking).getIterator(), g.getFontRenderContext()).getAdvance();
        }

        /** Сердечко контуром из двух кривых, стоящее на базовой линии. */
        private static void drawHeart(Graphics2D g, float size, float penX, float baseline) {
            // Example: size 32 gives a 21.1 px tall, 23 px wide heart, starting 2.9 px right of
            // the pen; the stroke is max(1.2, 32/17) ≈ 1.88.
            float h = size * 0.66f, w = size * 0.72f;
            float x = penX + size * 0.09f, topEdge = baseline - h, cx = x + w / 2f;
            Path2D heart = new Path2D.Float();
            heart.moveTo(cx, baseline);
            heart.curveTo(
                    x - w * 0.08f, topEdge + h * 0.52f, x + w * 0.02f, topEdge - h * 0.08f, cx, topEdge + h * 0.26f);
            heart.curveTo(
                    x + w * 0.98f, topEdge - h * 0.08f, x + w * 1.08f, topEdge + h * 0.52f, cx, baseline);
            heart.closePath();
            Graphics2D hg = (Graphics2D) g.create();
            hg.setStroke(
                    new BasicStroke(Math.max(1.2f, size / 17f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            hg.draw(heart);
            hg.dispose();
        }

        /** Короткую строку оставляет как есть, длинную обрезает многоточием. */
        static String fit(Graphics2D g, String text, Font font, float maxWidth) {
            // Drops one char at a time until text plus "…" fits, always keeping at least one char;
            // trim stops a space from ending up before the ellipsis.
            if (width(g, text, font, 0) <= maxWidth) return text;
            String clipped = text;
            while (clipped.length() > 1 && width(g, clipped + "…", font, 0) > maxWidth) {
                clipped = clipped.substring(0, clipped.length() - 1);
            }
            return clipped.trim() + "…";
        }

    }
}
