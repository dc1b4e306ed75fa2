package com.install4j.api.context;

/**
 * Receives the progress of a long-running task: a status line, a detail line and a percentage.
 */
public interface ProgressInterface {
    void setStatusMessage(String message);

    void setDetailMessage(String message);

    /**
     * @param percent 0 to 100
     */
    void setPercentCompleted(int percent);
}
