package com.mivorio.dev880560.app1029758;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, so one never replaces another. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** @return a request code not handed out before */
    static int next() {
        // Codes start at 1 and the count restarts with each new process.
        return last.incrementAndGet();
    }
}
