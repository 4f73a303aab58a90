package launcher;

/** Прогресс, который никуда не пишет. */
final class Quiet implements Progress {
    public void status(String text) {}

    public void progress(long done, long total) {}
}
