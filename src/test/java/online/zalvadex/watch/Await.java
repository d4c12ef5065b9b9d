package online.zalvadex.watch;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits for the app's worker threads. */
final class Await {
    private Await() {}

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    /** Until no thread of that name runs. */
    static void threads(String name) throws InterruptedException {
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(name)));
    }
}
