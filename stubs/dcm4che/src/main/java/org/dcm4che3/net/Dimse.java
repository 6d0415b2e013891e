// Stand-in for dcm4che's org.dcm4che3.net.Dimse: the DIMSE messages this stand-in serves, by command field (PS3.7 E.1).
package org.dcm4che3.net;

public enum Dimse {
    C_STORE_RQ(0x0001), C_STORE_RSP(0x8001), C_ECHO_RQ(0x0030), C_ECHO_RSP(0x8030);

    private final int commandField;

    Dimse(int commandField) { this.commandField = commandField; }

    public int commandField() { return commandField; }

    public static Dimse valueOf(int commandField) {
        for (Dimse d : values())
            if (d.commandField == commandField)
                return d;
        throw new IllegalArgumentException("Unsupported command field: " + Integer.toHexString(commandField));
    }
}
