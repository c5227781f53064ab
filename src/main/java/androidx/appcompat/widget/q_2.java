package androidx.appcompat.widget;

import ai.brarelio.ar.BrareLio;

/** Hands an error to the BrareLio's callback. */
public final class q_2 implements Runnable {
    private final BrareLio brareLio;
    private final int type;
    private final String message;

    public q_2(BrareLio brareLio, int type, String message) {
        this.brareLio = brareLio;
        this.type = type;
        this.message = message;
    }

    @Override
    public void run() {
        brareLio.callback.onError(type, message);
    }
}
