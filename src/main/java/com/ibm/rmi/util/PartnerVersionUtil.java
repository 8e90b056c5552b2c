package com.ibm.rmi.util;

/**
 * The version of this ORB as told to partner ORBs, packed as major and
 * minor into one int, and what a partner's version implies. A partner that
 * sends a packed version of 0 is a 1.1 ORB, recorded with major ORB11; a
 * partner that sends none at all is another vendor's ORB, recorded as 0.
 */
public final class PartnerVersionUtil {

    private static final short ORB_MAJOR = 2;
    private static final short ORB_MINOR = 0;
    private static final short ORB11 = 1;

    private PartnerVersionUtil() {
    }

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /**
     * @return the major version that stands for a 1.1 partner
     */
    public static short getORB11() {
        return ORB11;
    }

    public static int pack(short major, short minor) {
        // Major fills the high 16 bits and minor the low 16; the mask keeps a negative minor out
        // of the high bits. pack(2, 0) is 0x00020000.
        return (major << 16) | (minor & 0xffff);
    }

    public static short unpackMajor(int packed) {
        // The unsigned shift and the cast keep exactly the high 16 bits, whatever the sign of
        // packed.
        return (short) (packed >>> 16);
    }

    public static short unpackMinor(int packed) {
        return (short) packed;
    }

    /**
     * @return true if the partner expects the repository ids of the 1.1 ORB
     */
    public static boolean useOldRepID(short major, short minor) {
        return major == ORB11;
    }

    /**
     * @return true if the partner is one of ours that takes wchar data in
     *         its CodeBase calls
     */
    public static boolean useWChar(short major, short minor) {
        // A 1.1 partner (major 1) and another vendor's ORB (0) both fall below ORB_MAJOR.
        return major >= ORB_MAJOR;
    }
}
