package cz.dorvezo.libsoftphone.support;

import cz.dorvezo.libsoftphone.Instance;

/** {@link #execute} asks the engine to terminate; {@link #onTerminated} runs on the main thread once it has. */
public abstract class TerminateTask {

    private volatile boolean mCancelled;

    public void execute() {
        // Cleared so that the task can run again after a cancel.
        mCancelled = false;
        Instance.State.terminate(() -> {
            // A cancel that comes before the engine finishes suppresses onTerminated.
            if (!mCancelled) {
                onTerminated();
            }
        });
    }

    public void cancel() {
        mCancelled = true;
        Instance.State.cancelTermination();
    }

    protected abstract void onTerminated();
}
