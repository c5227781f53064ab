/*
 * Delivers the capture-stopped notice to the owning BrareLio's callback when run, on whichever
 * thread runs it.
 */
package ai.brarelio.ar;

/** Tells the BrareLio's callback that the capture stopped. */
final class StopCaptureTask implements Runnable {
    private final BrareLio brareLio;

    StopCaptureTask(BrareLio brareLio) {
        this.brareLio = brareLio;
    }

    @Override
    public void run() {
        brareLio.callback.onCaptureStopped();
    }
}
