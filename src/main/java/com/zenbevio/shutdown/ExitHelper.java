package com.zenbevio.shutdown;

import android.content.Context;

/**
 * Helper class for the shutdown code.
 */
public class ExitHelper {

    /**
     * Instantiates a new Exit helper.
     */
    public ExitHelper() {
    }

    /**
     * Does nothing; the body is empty.
     *
     * @param context the context
     */
    public static void prepare(Context context) {
    }
}
