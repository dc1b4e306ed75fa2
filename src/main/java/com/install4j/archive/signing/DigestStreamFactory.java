package com.install4j.archive.signing;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Signs the bytes of an image as they are written: wrap the stream first, write the signed part
 * through it, then ask for the signature of that many bytes.
 */
public interface DigestStreamFactory {

    OutputStream wrap(OutputStream out) throws IOException;

    byte[] createSignature(long archiveSize) throws IOException;
}
