package com.welneria.internal.io;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that ends lines with '\n' on every platform, for files read on Unix such as shell
 * scripts.
 */
public class LineWriter extends PrintWriter {
    public LineWriter(Writer out) {
        super(out);
    }

    @Override
    public void println() {
        write('\n');
    }
}
