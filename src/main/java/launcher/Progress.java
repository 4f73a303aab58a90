package launcher;

/** Куда длинная работа сообщает о себе. Вызывается из нескольких потоков сразу. */
public interface Progress {

    /** Новая стадия работы. */
    void status(String text);

    /** Сделано {@code done} из {@code total} байт; {@code total} 0 — объём неизвестен. */
    void progress(long done, long total);
}
