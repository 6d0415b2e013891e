// Stand-in for dcm4che's org.dcm4che3.net.TransferCapability: a SOP class ("*" for any) and the transfer syntaxes
// accepted for it.
package org.dcm4che3.net;

import java.util.Arrays;

public class TransferCapability {
    public enum Role { SCU, SCP }

    private final String sopClass;
    private final Role role;
    private final String[] transferSyntaxes;

    /**
     * commonName is dropped here; dcm4che keeps it for getCommonName.
     */
    public TransferCapability(String commonName, String sopClass, Role role, String... transferSyntaxes) {
        this.sopClass = sopClass;
        this.role = role;
        this.transferSyntaxes = transferSyntaxes;
    }

    public String getSopClass() { return sopClass; }

    public Role getRole() { return role; }

    public String[] getTransferSyntaxes() { return transferSyntaxes; }

    boolean accepts(String ts) { return Arrays.asList(transferSyntaxes).contains(ts) || Arrays.asList(transferSyntaxes).contains("*"); }
}
