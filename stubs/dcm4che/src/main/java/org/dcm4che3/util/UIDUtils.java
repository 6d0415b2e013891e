// Stand-in for dcm4che's org.dcm4che3.util.UIDUtils: new UIDs under the 2.25 root (a UUID as a decimal number, PS3.5 B.2).
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UIDUtils {
    private UIDUtils() {}

    public static String createUID() {
        UUID uuid = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        return "2.25." + new BigInteger(1, b);
    }
}
