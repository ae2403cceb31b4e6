/*
 * Each constant carries its JCA algorithm name and the key byte lengths it accepts;
 * acceptsKeyLength scans that list, so AES takes 16, 24 or 32 bytes and rejects, say, 20.
 */
package com.syratec.crypto.standard;

/**
 * Symmetric algorithms with the key lengths, in bytes, that each accepts.
 */
public enum DefaultAlgorithm {
    AES("AES", 16, 24, 32);

    private final String jcaName;
    private final int[] keyLengths;

    DefaultAlgorithm(String jcaName, int... keyLengths) {
        this.jcaName = jcaName;
        this.keyLengths = keyLengths;
    }

    public String getJcaName() {
        return jcaName;
    }

    boolean acceptsKeyLength(int length) {
        for (int keyLength : keyLengths) {
            if (keyLength == length) {
                return true;
            }
        }
        return false;
    }
}
