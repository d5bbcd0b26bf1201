package cz.dorvezo.ali;

/** A place in the code: the method that created it, or a caller of it through {@link #up()}. */
public class Location {

    private final StackTraceElement[] mTrace;
    private final int mIndex;

    public Location() {
        // Index 0 is this constructor, so index 1 is the method that called new Location().
        this(new Throwable().getStackTrace(), 1);
    }

    private Location(StackTraceElement[] trace, int index) {
        mTrace = trace;
        mIndex = index;
    }

    /** @return the location of the caller of this location's method */
    public Location up() {
        return new Location(mTrace, mIndex + 1);
    }

    @Override
    public String toString() {
        // Past the end of the trace, for example after too many up() calls, this prints "?".
        return mIndex < mTrace.length ? mTrace[mIndex].toString() : "?";
    }
}
