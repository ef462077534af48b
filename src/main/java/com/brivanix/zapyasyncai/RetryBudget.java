package com.brivanix.zapyasyncai;

/**
 * Tracks network-failure retries separately from backpressure waits. Network failures
 * count against MAX_NETWORK_ATTEMPTS. Backpressure uses a separate
 * MAX_BACKPRESSURE_ATTEMPTS budget.
 */
final class RetryBudget {
    /**
     * A network error is retried at most twice: the third failure returns false.
     */
    static final int MAX_NETWORK_ATTEMPTS = 3;
    static final int MAX_BACKPRESSURE_ATTEMPTS = 60;

    int networkAttempts = 0;
    int backpressureAttempts = 0;

    /**
     * Records a failure and returns true if another retry is allowed.
     * Each path increments its own counter before checking, so attempt 1 of 3 on the
     * network path returns true, attempt 3 returns false.
     *
     * @param isBackpressure true for a backpressure failure
     * @param isNetworkError true for a network error
     * @param isSocketTimeout true for a socket timeout
     * @return true if the caller should wait and retry; false if the budget is exhausted
     */
    boolean shouldRetry(boolean isBackpressure, boolean isNetworkError, boolean isSocketTimeout) {
        // Backpressure wins when several flags are set and never touches the network counter.
        if (isBackpressure) {
            backpressureAttempts++;
            return backpressureAttempts < MAX_BACKPRESSURE_ATTEMPTS;
        } else if (isNetworkError || isSocketTimeout) {
            networkAttempts++;
            return networkAttempts < MAX_NETWORK_ATTEMPTS;
        }
        // Other failures are never retried and count against neither budget.
        return false;
    }
}
