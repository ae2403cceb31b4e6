/*
 * Padding schemes, each holding the name used as the third part of a JCA transformation.
 */
package com.syratec.crypto.standard;

public enum DefaultPadding {
    PKCS5_PADDING("PKCS5Padding");

    private final String jcaName;

    DefaultPadding(String jcaName) {
        this.jcaName = jcaName;
    }

    public String getJcaName() {
        return jcaName;
    }
}
