/*
 * Parses an IIOP address string once, in the constructor, into a version, host and port that the
 * getters then return unchanged. Any malformed part surfaces as BAD_PARAM. The version defaults to
 * 1.0 and the port to ORB.defaultInitialServicesPort.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IIOP address: [iiop:][//][major.minor@]host[:port]; a host in
 * brackets is an IPv6 address. The port is 2809 unless given.
 */
public class IIOPAddrImpl {

    private byte major = 1;

    private byte minor = 0;

    private final String host;

    private int port = ORB.defaultInitialServicesPort;

    private boolean defaultPort = true;

    public IIOPAddrImpl(String address) {
        String a = address.startsWith("iiop:") ? address.substring(5) : address;
        if (a.startsWith("//")) {
            a = a.substring(2);
        }
        try {
            int at = a.indexOf('@');
            if (at >= 0) {
                int dot = a.indexOf('.');
                // The dot must come before the '@'; if the only dot lies after it, inside a host
                // such as a.b, the version part is rejected.
                if (dot < 0 || dot > at) {
                    throw new NumberFormatException("no version " + a.substring(0, at));
                }
                major = Byte.parseByte(a.substring(0, dot));
                minor = Byte.parseByte(a.substring(dot + 1, at));
                a = a.substring(at + 1);
            }
            // For a bracketed IPv6 host, end is set just past ']' so the colons inside the address
            // are not taken as the port separator; "[::1]:900" gives end 5, host "::1", port 900.
            int end = a.startsWith("[") ? a.indexOf(']') + 1 : a.indexOf(':');
            // When indexOf finds no ':', end is -1 and the host runs to the end of the string.
            if (end <= 0) {
                end = a.length();
            }
            host = a.startsWith("[") ? a.substring(1, end - 1) : a.substring(0, end);
            if (end < a.length()) {
                if (a.charAt(end) != ':') {
                    throw new NumberFormatException("no port after the host");
                }
                port = Integer.parseInt(a.substring(end + 1));
                defaultPort = false;
                if (port < 0 || port > 65535) {
                    throw new NumberFormatException("port " + port);
                }
            }
        } catch (NumberFormatException e) {
            // Every NumberFormatException becomes BAD_PARAM, whether it came from Byte or Integer
            // parsing (for example a version part of 300) or from the checks above.
            throw new BAD_PARAM("Bad IIOP address " + address + ": " + e.getMessage(), 1330446345,
                                CompletionStatus.COMPLETED_NO);
        }
    }

    public byte getMajor() {
        return major;
    }

    public byte getMinor() {
        return minor;
    }

    /**
     * @return the host, or "" if none was given
     */
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean usingDefaultPort() {
        return defaultPort;
    }
}
