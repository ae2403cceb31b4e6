/*
 * Cipher modes, each holding the name used in a JCA transformation string.
 */
package com.syratec.crypto.standard;

public enum DefaultMode {
    GCM("GCM");

    private final String jcaName;

    DefaultMode(String jcaName) {
        this.jcaName = jcaName;
    }

    public String getJcaName() {
        return jcaName;
    }
}
