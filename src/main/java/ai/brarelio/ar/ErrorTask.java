/*
 * Carries an error type and message to the owning BrareLio's callback when run; BrareLioTest sees
 * these errors only after the main looper idles.
 */
package ai.brarelio.ar;

/** Hands an error to the BrareLio's callback. */
final class ErrorTask implements Runnable {
    private final BrareLio brareLio;
    private final int type;
    private final String message;

    ErrorTask(BrareLio brareLio, int type, String message) {
        this.brareLio = brareLio;
        this.type = type;
        this.message = message;
    }

    @Override
    public void run() {
        brareLio.callback.onError(type, message);
    }
}
