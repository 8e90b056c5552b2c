package com.ibm.rmi.iiop;

import java.nio.charset.Charset;

/**
 * Maps the OSF registry values of code sets to Java encoding names.
 */
public class CodeSetMapping {

    /** OSF code set values and Java names, the preferred name first. */
    private static final Object[][] MAP = {
        { 0x00010001, "ISO8859_1" }, { 0x00010002, "ISO8859_2" },
        { 0x00010003, "ISO8859_3" }, { 0x00010004, "ISO8859_4" },
        { 0x00010005, "ISO8859_5" }, { 0x00010006, "ISO8859_6" },
        { 0x00010007, "ISO8859_7" }, { 0x00010008, "ISO8859_8" },
        { 0x00010009, "ISO8859_9" }, { 0x00010020, "ASCII" },
        { 0x05010001, "UTF8" }, { 0x00010100, "UnicodeBigUnmarked", "UCS2" },
        { 0x00010109, "UTF-16", "UTF16" }, { 0x00030010, "EUC_JP" },
        { 0x05000010, "SJIS" }, { 0x100204e4, "Cp1252" }
    };

    /**
     * @return the OSF value of the Java encoding, or 0 if it is unknown
     */
    public static int mapFromJavaEncoding(String javaName) {
        // Null for a null, illegal or unsupported name. Then only the case-insensitive match below
        // can succeed, and a null name maps to 0.
        String canonical = canonical(javaName);
        for (int i = 0; i < MAP.length; i++) {
            for (int j = 1; j < MAP[i].length; j++) {
                String name = (String) MAP[i][j];
                if (name.equalsIgnoreCase(javaName)
                    || (canonical != null && canonical.equals(canonical(name)))) {
                    // The first row in table order that matches wins.
                    return (Integer) MAP[i][0];
                }
            }
        }
        return 0;
    }

    /**
     * @return the Java encoding of the OSF value, or null if it is unknown
     */
    public static String mapToJavaEncoding(int osfValue) {
        for (int i = 0; i < MAP.length; i++) {
            if ((Integer) MAP[i][0] == osfValue) {
                // The first name of the row is returned, e.g. 0x00010100 gives
                // "UnicodeBigUnmarked", not "UCS2".
                return (String) MAP[i][1];
            }
        }
        return null;
    }

    private static String canonical(String javaName) {
        try {
            return Charset.forName(javaName).name();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
