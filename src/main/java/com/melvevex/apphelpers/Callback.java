package com.melvevex.apphelpers;

/**
 * Generic result callback: {@code data} carries the result and {@code code} its status or progress.
 */
public abstract class Callback {
    /** An extra int result that the caller may set before calling back. */
    public int intParam;

    /**
     * What code means is set by each caller; DownloadFile uses 0 for total and 1 for progress.
     */
    public abstract void onCallback(Object data, int code);
}
