package com.welneria.internal.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 and SHA-256 checksums of files, as written to md5sums and sha256sums files.
 */
public final class FileDigests {
    private FileDigests() {
    }

    /**
     * Reads the file once and computes the requested digests.
     */
    public static Result compute(File file, boolean md5, boolean sha256) throws IOException {
        MessageDigest md5Digest = md5 ? newDigest("MD5") : null;
        MessageDigest sha256Digest = sha256 ? newDigest("SHA-256") : null;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[65536];
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (md5Digest != null) {
                    md5Digest.update(buffer, 0, len);
                }
                if (sha256Digest != null) {
                    sha256Digest.update(buffer, 0, len);
                }
            }
        }
        return new Result(toHex(md5Digest), toHex(sha256Digest));
    }

    private static MessageDigest newDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide MD5 and SHA-256.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(MessageDigest digest) {
        return digest == null ? null : HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The digests as lower-case hex strings; a digest that was not requested is null.
     */
    public static class Result {
        private final String md5;
        private final String sha256;

        private Result(String md5, String sha256) {
            this.md5 = md5;
            this.sha256 = sha256;
        }

        public String getMd5() {
            return md5;
        }

        public String getSha256() {
            return sha256;
        }
    }
}
