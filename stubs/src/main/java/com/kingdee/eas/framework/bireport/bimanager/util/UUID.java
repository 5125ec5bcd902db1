// Stand-in for the host server's UUID helper (random UUID text).
package com.kingdee.eas.framework.bireport.bimanager.util;

public final class UUID {
    private final String text;

    private UUID(String text) {
        this.text = text;
    }

    public static UUID randomUUID() {
        return new UUID(java.util.UUID.randomUUID().toString());
    }

    public String toString() {
        return text;
    }
}
