package nl.dorvolio.zorgttp.pvm.core;

/**
 * The progress bar and message of a run.
 */
public interface ProgressTracker {
    void setDeterministic(boolean deterministic);

    boolean isDeterministic();

    void setMessage(String message);

    void setMaxProgress(int maxProgress);

    int getMaxProgress();

    void setProgress(int progress);

    /**
     * LoggingProgressTracker logs only when this is called with true.
     */
    void setFinished(boolean finished);
}
