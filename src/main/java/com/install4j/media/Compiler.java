package com.install4j.media;

import com.melmedor.build.CancelNotifier;

/**
 * The build that media builders run in, as far as they need to know whether it was cancelled.
 */
public interface Compiler {
    boolean isCanceled();

    void addCancelListener(CancelNotifier.Listener listener);

    void removeCancelListener(CancelNotifier.Listener listener);
}
