/*
 * Reads the app's standby bucket and its recent bucket changes from UsageStatsManager and writes
 * them to the log. The enum maps platform bucket numbers to named constants, taking the platform's
 * public constant when the running API level has it and a fixed number otherwise. Higher numbers
 * mean more restriction, and the comparison methods rely on that order. getStandbyBucket falls
 * back to EXEMPTED whenever the value can't be read, and getStandbyBucketHistory returns an empty
 * list instead of failing. The two log methods combine both and run only on API levels above R.
 */
package cz.dorvezo.libsoftphone.internal.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.Log;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public final class StandbyBucketUtil {
    private StandbyBucketUtil() {
    }

    /**
     * fromApi is evaluated only when the device runs targetApiLevel or newer, so the platform
     * constant is never read on older devices; otherwise defaultValue is used, e.g. RESTRICTED
     * gets 45 on an API 29 device.
     */
    private static int getStandbyBucketConstantOrElse(int targetApiLevel, Supplier<Integer> fromApi, int defaultValue) {
        return (Build.VERSION.SDK_INT >= targetApiLevel)
                ? fromApi.get()
                : defaultValue;
    }

    public enum StandbyBucket {
        /**
         * EXEMPTED and NEVER always use their fixed numbers, with no platform constant consulted.
         */
        EXEMPTED(5),
        // Public constants since Build.VERSION_CODES.P
        ACTIVE(getStandbyBucketConstantOrElse(Build.VERSION_CODES.P, () -> UsageStatsManager.STANDBY_BUCKET_ACTIVE, 10)),
        WORKING_SET(getStandbyBucketConstantOrElse(Build.VERSION_CODES.P, () -> UsageStatsManager.STANDBY_BUCKET_WORKING_SET, 20)),
        FREQUENT(getStandbyBucketConstantOrElse(Build.VERSION_CODES.P, () -> UsageStatsManager.STANDBY_BUCKET_FREQUENT, 30)),
        RARE(getStandbyBucketConstantOrElse(Build.VERSION_CODES.P, () -> UsageStatsManager.STANDBY_BUCKET_RARE, 40)),
        // Public constant since Build.VERSION_CODES.R
        RESTRICTED(getStandbyBucketConstantOrElse(Build.VERSION_CODES.R, () -> UsageStatsManager.STANDBY_BUCKET_RESTRICTED, 45)),
        NEVER(50);

        private final int mValue;


        StandbyBucket(int value) {
            mValue = value;
        }

        /**
         * Scans the constants in declaration order and returns the first whose value matches; any
         * other number throws IllegalArgumentException.
         */
        public static StandbyBucket fromValue(int value) {
            for (StandbyBucket bucket : StandbyBucket.values()) {
                if (bucket.getValue() == value) {
                    return bucket;
                }
            }

            throw new IllegalArgumentException("Unknown standby bucket value: " + value);
        }

        /**
         * Same lookup as fromValue, but an unknown number is logged and turned into an empty
         * Optional instead of an exception.
         */
        public static Optional<StandbyBucket> tryFromValue(int value) {
            try {
                return Optional.of(fromValue(value));
            } catch (IllegalArgumentException e) {
                LOG.error("Unknown standby bucket value: " + value, e);
                return Optional.empty();
            }
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Strict comparison by value, not by enum order, e.g. ACTIVE (10) against RARE (40) gives
         * true, and a bucket against itself gives false.
         */
        public boolean isLessRestrictedThan(StandbyBucket other) {
            return getValue() < other.getValue();
        }

        /**
         * Inclusive comparison by value, e.g. NEVER (50) against RESTRICTED (45) gives true, while
         * RARE (40) gives false.
         */
        public boolean isSameOrWorseThan(StandbyBucket other) {
            return getValue() >= other.getValue();
        }
    }

    private static final Log LOG = new Log(StandbyBucketUtil.class);

    /**
     * Callers never get null: below P, with no UsageStatsManager, with an unknown bucket number,
     * or on any exception, the result is EXEMPTED.
     */
    public static StandbyBucket getStandbyBucket(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return StandbyBucket.EXEMPTED;
        }

        UsageStatsManager usageStatsManager = ContextCompat.getSystemService(context, UsageStatsManager.class);
        if (usageStatsManager == null) {
            return StandbyBucket.EXEMPTED;
        }

        try {
            Optional<StandbyBucket> bucket = StandbyBucket.tryFromValue(usageStatsManager.getAppStandbyBucket());
            if (bucket.isPresent()) {
                return bucket.get();
            }
        } catch (Exception e) {
            LOG.error("Failed to get app standby bucket", e);
        }

        return StandbyBucket.EXEMPTED;
    }

    /**
     * Queries the app's own usage events between start and end in epoch milliseconds, and keeps
     * only STANDBY_BUCKET_CHANGED events whose bucket number is known, in the order the iterator
     * yields them. Every failure path returns a new empty list.
     */
    public static List<StandbyBucketHistoryEntry> getStandbyBucketHistory(Context context, Instant start, Instant end) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return new ArrayList<>();
        }

        UsageStatsManager usageStatsManager = ContextCompat.getSystemService(context, UsageStatsManager.class);
        if (usageStatsManager == null) {
            return new ArrayList<>();
        }

        try {
            UsageEvents events = usageStatsManager.queryEventsForSelf(start.toEpochMilli(), end.toEpochMilli());
            if (events == null) {
                LOG.warning("No usage events, we are asking too early");
                return new ArrayList<>();
            }

            List<StandbyBucketHistoryEntry> entries = new ArrayList<>();

            // One Event object is reused: getNextEvent overwrites its fields on each pass, and the
            // timestamp and bucket are read in the same pass, before the next overwrite.
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);

                if (event.getEventType() == UsageEvents.Event.STANDBY_BUCKET_CHANGED) {
                    StandbyBucket.tryFromValue(event.getAppStandbyBucket())
                            .ifPresent(bucket -> entries.add(StandbyBucketHistoryEntry.of(Instant.ofEpochMilli(event.getTimeStamp()), bucket)));
                }
            }

            return entries;
        } catch (Exception e) {
            LOG.error("Failed to get app standby bucket history", e);
            return new ArrayList<>();
        }
    }

    /**
     * Logs the current standby bucket of the application
     */
    public static void logCurrentStandbyBucket(Context context, boolean logHistory) {
        // Runs only above R; a RESTRICTED or NEVER bucket logs an error and dumps the history even
        // when logHistory is false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            StandbyBucket bucket = getStandbyBucket(context);
            LOG.debug("Current standby bucket: " + bucket);
            if (bucket.isSameOrWorseThan(StandbyBucket.RESTRICTED)) {
                LOG.error("Current standby bucket is RESTRICTED or worse!\nWe are doomed!");
                logLast10Minutes(context);
            } else if (logHistory) {
                logLast10Minutes(context);
            }
        }
    }

    /**
     * Covers the window from ten minutes ago to now, one line per bucket change; the header is
     * logged even when there are no entries.
     */
    public static void logLast10Minutes(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Instant now = Instant.now();

            StringBuilder sb = new StringBuilder();
            sb.append("Standby bucket history (last 10 minutes):\n");

            Iterable<StandbyBucketHistoryEntry> entries = StandbyBucketUtil.getStandbyBucketHistory(context, now.minus(Duration.ofMinutes(10)), now);
            entries.forEach(entry -> sb.append("at ").append(entry.getTimestamp()).append(": ").append(entry.getBucket()).append("\n"));

            LOG.info(sb.toString());
        }
    }

    public interface StandbyBucketHistoryEntry {
        Instant getTimestamp();

        StandbyBucket getBucket();

        static StandbyBucketHistoryEntry of(Instant timestamp, StandbyBucket bucket) {
            // Anonymous holder that returns the two captured values unchanged.
            return new StandbyBucketHistoryEntry() {
                @Override
                public Instant getTimestamp() {
                    return timestamp;
                }

                @Override
                public StandbyBucket getBucket() {
                    return bucket;
                }
            };
        }
    }
}
