package com.install4j.codesign.macos.blob;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The CMS signature in a blob wrapper (magic 0xFADE0B01). Until the signature is set, the
 * estimated size is reserved.
 */
public class SignatureBlob extends Blob {
    private static final int MAGIC = 0xfade0b01;
    private final int estimatedSize;
    private byte[] signature;

    public SignatureBlob(int estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature.clone();
    }

    @Override
    public int getSize() {
        return 8 + (signature != null ? signature.length : estimatedSize);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(getSize());
        out.write(signature != null ? signature : new byte[estimatedSize]);
    }
}
