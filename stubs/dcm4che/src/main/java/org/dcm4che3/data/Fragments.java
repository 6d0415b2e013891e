// Stand-in for dcm4che's org.dcm4che3.data.Fragments: the items of encapsulated (compressed) pixel data, kept as they are.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<byte[]> {
    private static final long serialVersionUID = 1L;
}
