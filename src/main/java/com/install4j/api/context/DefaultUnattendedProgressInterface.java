package com.install4j.api.context;

/**
 * Progress for runs without a user interface: it keeps the latest status, detail and percentage,
 * so subclasses only override what they pass on.
 */
public class DefaultUnattendedProgressInterface implements ProgressInterface {
    private String statusMessage = "";
    private String detailMessage = "";
    private int percentCompleted;

    @Override
    public void setStatusMessage(String message) {
        statusMessage = message;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setDetailMessage(String message) {
        detailMessage = message;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    @Override
    public void setPercentCompleted(int percent) {
        percentCompleted = percent;
    }

    public int getPercentCompleted() {
        return percentCompleted;
    }
}
