package cz.dorvezo.commons.ref;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/** A value set once, maybe later; consumers run in order when it is set (on that thread), or at once after. */
public class Eventual<T> {

    /**
     * Null once the value is set, so a null value still counts as set.
     */
    private List<Consumer<? super T>> mWaiting = new ArrayList<>();
    private T mValue;

    /** Sets the value and runs the waiting consumers. @throws IllegalStateException when the value was already set */
    public void set(T value) {
        List<Consumer<? super T>> waiting;
        // Only the swap is locked. Consumers run after it, so one may call get or onValue without
        // holding the lock.
        synchronized (this) {
            if (mWaiting == null) throw new IllegalStateException("Value already set");
            mValue = value;
            waiting = mWaiting;
            mWaiting = null;
        }
        // A throwing consumer skips the rest; the value stays set.
        for (Consumer<? super T> consumer : waiting) consumer.accept(value);
    }

    public synchronized boolean hasValue() {
        return mWaiting == null;
    }

    /** @throws IllegalStateException when there is no value yet */
    public synchronized T get() {
        if (mWaiting != null) throw new IllegalStateException("No value yet");
        return mValue;
    }

    public void onValue(Consumer<? super T> consumer) {
        synchronized (this) {
            if (mWaiting != null) {
                mWaiting.add(consumer);
                return;
            }
        }
        // Runs on the caller's thread, after the value is set.
        consumer.accept(mValue);
    }

    /** @return an eventual of the mapped value, set when this one is */
    public <R> Eventual<R> map(Function<? super T, ? extends R> mapper) {
        Eventual<R> mapped = new Eventual<>();
        // If the mapper throws, mapped is never set, and the exception reaches this eventual's set
        // caller.
        onValue(value -> mapped.set(mapper.apply(value)));
        return mapped;
    }
}
