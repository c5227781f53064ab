/*
 * Implemented by BrareLio's caller, and invoked through ErrorTask and StopCaptureTask.
 */
package com.selbevel.service.testService;

/** What BrareLio reports to its caller, on the main looper. */
public interface BrareLioCallback {
    void onError(int type, String message);

    void onCaptureStopped();
}
