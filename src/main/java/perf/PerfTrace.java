/*
 * Each thread's current Trace lives in CURRENT. begin and enter install a trace and return a Scope
 * whose close puts the previous one back, so scopes nest like a stack and must close in reverse
 * order. Each Trace keeps the trace current at its creation as its parent, so one checkpoint tests
 * the whole chain.
 */
package perf;

import java.util.function.BooleanSupplier;

/**
 * One trace facility for a unit of work: a trace watches a condition (for example "the request is
 * still valid") and every mark() or checkpoint() on the thread that has the trace entered throws
 * TraceException once the condition turns false, so abandoned work stops at the next mark.
 */
public class PerfTrace {
    private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();

    protected PerfTrace() {
    }

    /** Starts a trace watching condition and enters it on this thread until the scope is closed. */
    public static Scope begin(BooleanSupplier condition) {
        return enter(new Trace(condition, CURRENT.get()));
    }

    /**
     * A trace for work handed to another thread: it watches the trace active on this thread, if
     * any, so the work stops when the caller's trace fails.
     */
    public static Trace start() {
        // Its own condition is always true, so it fails only through its parent; the receiving
        // thread passes it to enter.
        return new Trace(() -> true, CURRENT.get());
    }

    /** Makes trace the current one of this thread until the returned scope is closed. */
    public static Scope enter(Trace trace) {
        Scope scope = new Scope(CURRENT.get());
        CURRENT.set(trace);
        return scope;
    }

    /** Checks the current trace; a no-op when no trace is active on this thread. */
    public static void mark() {
        Trace trace = CURRENT.get();
        if (trace != null) trace.checkpoint();
    }

    public static class Trace {
        private final BooleanSupplier condition;
        private final Trace parent;

        Trace(BooleanSupplier condition, Trace parent) {
            this.condition = condition;
            this.parent = parent;
        }

        /** Throws TraceException when this trace's condition, or its parent's, no longer holds. */
        public void checkpoint() {
            // The parent is checked first, so the outermost failed condition is the one that
            // throws; the recursion is as deep as the nesting.
            if (parent != null) parent.checkpoint();
            if (!condition.getAsBoolean()) throw new TraceException("trace ended: its condition no longer holds");
        }
    }

    public static class Scope implements AutoCloseable {
        private final Trace previous;

        Scope(Trace previous) {
            this.previous = previous;
        }

        /** Restores the trace that was current when this scope was entered. */
        @Override
        public void close() {
            // Removing the entry instead of storing null leaves no ThreadLocal value on a pooled
            // thread once the outermost scope closes.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public static class TraceException extends RuntimeException {
        public TraceException(String message) {
            super(message);
        }
    }
}
