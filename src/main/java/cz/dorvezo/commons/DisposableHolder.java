package cz.dorvezo.commons;

import java.util.ArrayList;
import java.util.List;

/** Collects disposables to dispose of them together. */
public class DisposableHolder implements Disposable {

    private final List<Disposable> mDisposables = new ArrayList<>();

    public synchronized void add(Disposable disposable) {
        mDisposables.add(disposable);
    }

    /** Disposes of everything added so far, in order, and forgets it. */
    @Override
    public void dispose() {
        List<Disposable> disposables;
        // The list is copied and cleared under the lock. Disposables then run outside it, so one
        // may add to this holder without deadlock.
        synchronized (this) {
            disposables = new ArrayList<>(mDisposables);
            mDisposables.clear();
        }
        // If a disposable throws, the rest are not disposed, and they are already forgotten.
        for (Disposable disposable : disposables) disposable.dispose();
    }
}
