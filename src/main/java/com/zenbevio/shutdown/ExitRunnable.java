package com.zenbevio.shutdown;

/**
 * Ends the process when run.
 */
final class ExitRunnable implements Runnable {
    ExitRunnable() {
    }

    @Override
    public void run() {
        // Exits with status zero, meaning normal termination; this call never returns.
        System.exit(0);
    }
}
