/*
 * Wraps another ProgressCallback and forwards each call to it, with two changes. Progress values
 * are rescaled into a ProgressRange and their message is dropped. When onlyWarnings is set, log
 * messages are filtered.
 */
package com.install4j.output;

import com.welneria.internal.util.ProgressRange;
import com.melmedor.ProgressCallback;

public class FilteringLogger implements ProgressCallback {
    private ProgressCallback delegate;
    private ProgressRange progress;
    /**
     * Remains false when the two-argument constructor is used, so all messages pass.
     */
    private boolean onlyWarnings = false;

    public FilteringLogger(ProgressCallback delegate, ProgressRange progress, boolean onlyWarnings) {
        this.delegate = delegate;
        this.progress = progress;
        this.onlyWarnings = onlyWarnings;
    }

    public FilteringLogger(ProgressCallback delegate, ProgressRange progress) {
        this.delegate = delegate;
        this.progress = progress;
    }

    @Override
    public void logMessage(String message, boolean err) {
        // with onlyWarnings set, only errors and warnings are passed on
        if (!onlyWarnings || err || message.contains("[WARNING]")) {
            delegate.logMessage(message, err);
        }
    }

    @Override
    public void setProgress(String message, float progress) {
        // The incoming message is replaced by null, and the fraction is mapped through the range,
        // so this logger's progress fills only its share of the delegate's bar.
        delegate.setProgress(null, this.progress.scale(progress));
    }

    @Override
    public void setStatus(String message) {
        delegate.setStatus(message);
    }

    @Override
    public void setDetail(String message) {
        delegate.setDetail(message);
    }

    @Override
    public void finish() {
        delegate.finish();
    }

    @Override
    public void setStep(int step) {
        delegate.setStep(step);
    }
}
