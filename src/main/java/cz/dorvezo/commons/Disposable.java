package cz.dorvezo.commons;

import java.util.concurrent.atomic.AtomicBoolean;

/** Something to release once it is no longer needed. */
public interface Disposable {

    void dispose();

    /** @return a disposable that runs the action on its first dispose */
    static Disposable fromRunnable(Runnable action) {
        AtomicBoolean disposed = new AtomicBoolean();
        return () -> {
            // compareAndSet lets only the first call run the action, even when threads race; later
            // calls do nothing.
            if (disposed.compareAndSet(false, true)) action.run();
        };
    }
}
