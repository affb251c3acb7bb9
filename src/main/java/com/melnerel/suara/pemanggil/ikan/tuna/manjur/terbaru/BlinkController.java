package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.os.Handler;

/**
 * Runs a blink step every interval while running. The owner posts runnable to start and removes
 * it from handler to stop.
 */
final class BlinkController {
    /**
     * The handler is bound to the looper of the thread that creates the controller, so that thread
     * must have one.
     */
    final Handler handler = new Handler();
    /**
     * In milliseconds.
     */
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkController(final Runnable blinkStep) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blinkStep.run();
                // The step always runs once per post. Clearing running stops the next post; a post
                // that is already queued stays until the handler removes it.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
