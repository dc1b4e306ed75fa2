package com.install4j.codesign.macos.blob;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A blob of an Apple code signature: big endian magic and length followed by its data.
 */
public abstract class Blob {

    /**
     * The number of bytes write produces at this point.
     */
    public abstract int getSize();

    public abstract void write(DataOutputStream out) throws IOException;
}
