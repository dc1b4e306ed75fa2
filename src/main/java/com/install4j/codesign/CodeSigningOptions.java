package com.install4j.codesign;

/**
 * Digest algorithm of a signature, selected by its id in settings such as "macDigest" or
 * "install4j.winDigest".
 */
public enum CodeSigningOptions {
    SHA1("sha1", "SHA-1", 20),
    SHA2("sha256", "SHA-256", 32);

    private final String id;
    private final String algorithm;
    private final int hashSize;

    CodeSigningOptions(String id, String algorithm, int hashSize) {
        this.id = id;
        this.algorithm = algorithm;
        this.hashSize = hashSize;
    }

    public String getId() {
        return id;
    }

    /**
     * The JCA name, e.g. "SHA-256" for MessageDigest.getInstance.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    public int getHashSize() {
        return hashSize;
    }

    /**
     * Accepts the id or the JCA name in any case, so "sha256" and "SHA-256" both give SHA2.
     */
    public static CodeSigningOptions fromId(String id) {
        for (CodeSigningOptions value : values()) {
            if (value.id.equalsIgnoreCase(id.trim()) || value.algorithm.equalsIgnoreCase(id.trim())) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown digest \"" + id + "\", use sha1 or sha256");
    }
}
