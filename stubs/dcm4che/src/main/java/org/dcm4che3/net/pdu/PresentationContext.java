// Stand-in for dcm4che's org.dcm4che3.net.pdu.PresentationContext: one presentation context of an A-ASSOCIATE-RQ
// (abstract syntax, proposed transfer syntaxes) or -AC (result, accepted transfer syntax).
package org.dcm4che3.net.pdu;

public class PresentationContext {
    /**
     * dcm4che also defines results 1 and 2, user and provider rejection.
     */
    public static final int ACCEPTANCE = 0;
    public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
    public static final int TRANSFER_SYNTAX_NOT_SUPPORTED = 4;

    private final int pcid;
    private final int result;
    private final String abstractSyntax;
    private final String[] transferSyntaxes;

    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this(pcid, ACCEPTANCE, abstractSyntax, transferSyntaxes);
    }

    public PresentationContext(int pcid, int result, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.result = result;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes;
    }

    public int getPCID() { return pcid; }

    public int getResult() { return result; }

    public boolean isAccepted() { return result == ACCEPTANCE; }

    public String getAbstractSyntax() { return abstractSyntax; }

    /**
     * An empty array gives null here; dcm4che reads element 0 and throws.
     */
    public String getTransferSyntax() { return transferSyntaxes.length > 0 ? transferSyntaxes[0] : null; }

    public String[] getTransferSyntaxes() { return transferSyntaxes; }

    @Override
    public String toString() { return "pc " + pcid + " " + abstractSyntax + " result " + result + " " + String.join(",", transferSyntaxes); }
}
