package cz.dorvezo.commons.ref;

import java.util.function.Supplier;

/** A value created by its supplier on first {@link #get()}, once. */
public final class Lazy<T> {

    private Supplier<T> mSupplier;
    private T mValue;

    private Lazy(Supplier<T> supplier) {
        mSupplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    /**
     * The supplier runs under the lock, so concurrent callers wait and it runs once.
     */
    public synchronized T get() {
        if (mSupplier != null) {
            mValue = mSupplier.get();
            // Cleared only after a successful get, so a throwing supplier is tried again on the
            // next call.
            mSupplier = null;
        }
        return mValue;
    }
}
