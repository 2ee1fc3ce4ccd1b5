/*
 * Measures how long a named section takes and logs it, at warn level above 50 ms and at debug
 * otherwise. There are two ways to use it: a try-with-resources block around start, whose close
 * reports, or enter and exit calls paired by section name in a per-thread map. An exit without a
 * matching enter on the same thread reports nothing.
 */
package com.example.examplemod.trade;

import java.util.HashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Times tick and save work and warns when a section takes longer than one server tick.
 */
public final class TickTimingGuard implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long WARN_MS = 50;
    /**
     * Per-thread so sections entered on different threads never see each other's start times;
     * entering the same name twice replaces the earlier start.
     */
    private static final ThreadLocal<Map<String, Long>> OPEN = ThreadLocal.withInitial(HashMap::new);

    private final String section;
    private final String detail;
    /**
     * Set when the guard is constructed, so the timing covers everything between start and close.
     */
    private final long startNanos = System.nanoTime();

    private TickTimingGuard(String section, String detail) {
        this.section = section;
        this.detail = detail;
    }

    public static TickTimingGuard start(String section, String detail) {
        return new TickTimingGuard(section, detail);
    }

    public static void enter(String section) {
        OPEN.get().put(section, System.nanoTime());
    }

    public static void exit(String section, String detailFormat, Object... args) {
        Long start = OPEN.get().remove(section);
        if (start != null) {
            String detail;
            try {
                // A format string that does not match its arguments falls back to the raw format
                // text instead of losing the report.
                detail = String.format(detailFormat, args);
            } catch (RuntimeException e) {
                detail = detailFormat;
            }
            report(section, start, detail);
        }
    }

    @Override
    public void close() {
        report(section, startNanos, detail);
    }

    private static void report(String section, long startNanos, String detail) {
        // Whole milliseconds, truncated: 50.9 ms counts as 50 and logs at debug, 51 ms logs at
        // warn.
        long elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
        if (elapsedMs > WARN_MS) {
            LOGGER.warn("[TIMING] {} took {} ms ({})", section, elapsedMs, detail);
        } else {
            LOGGER.debug("[TIMING] {} took {} ms ({})", section, elapsedMs, detail);
        }
    }
}
