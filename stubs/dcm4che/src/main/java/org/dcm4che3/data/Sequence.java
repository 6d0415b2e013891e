// Stand-in for dcm4che's org.dcm4che3.data.Sequence: the items of an SQ element.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes> {
    private static final long serialVersionUID = 1L;

    Sequence(int initialCapacity) { super(initialCapacity); }
}
