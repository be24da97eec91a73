/*
 * Stand-in for the Seafile Android client library's ProgressMonitor (com.seafile.seadroid2.data),
 * which no registry serves: told of the bytes moved so far, and asked whether to give up.
 */
package com.seafile.seadroid2.data;

public interface ProgressMonitor {
    boolean isCancelled();

    void onProgressNotify(long bytes);
}
