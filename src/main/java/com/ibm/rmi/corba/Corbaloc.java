/*
 * Parses a corbaloc URL in the constructor into a list of IIOP addresses, an rir flag and the
 * unescaped key bytes, throwing BAD_PARAM for malformed input. resolve then either looks the key
 * up as an initial reference or builds an IOR with one profile per address.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;
import com.ibm.rmi.Profile;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A corbaloc: object URL, corbaloc:&lt;addresses&gt;/&lt;key&gt;: IIOP
 * addresses, iiop:[major.minor@]host[:port] or :[major.minor@]host[:port],
 * separated by commas, or rir:, which names an initial reference. The key
 * is URL-escaped.
 */
public class Corbaloc implements com.ibm.CORBA.iiop.ObjectURL {

    private final List<IIOPAddrImpl> addresses = new ArrayList<IIOPAddrImpl>();

    private boolean rir = false;

    private final byte[] key;

    public Corbaloc(String url) {
        this(url, "corbaloc:".length(), null);
    }

    /**
     * @param start where the addresses begin
     * @param defaultKey the key when the URL has none, or null if it must
     */
    protected Corbaloc(String url, int start, String defaultKey) {
        // The first slash after the start separates the addresses from the key, so the key may
        // contain further slashes. Without a slash the whole rest is addresses and defaultKey is
        // the key.
        String rest = url.substring(start);
        int slash = rest.indexOf('/');
        if (slash < 0 && defaultKey == null) {
            throw bad(url, "no object key");
        }
        key = unescape(url, slash < 0 ? defaultKey : rest.substring(slash + 1));
        // Splitting with -1 keeps empty entries, so a trailing comma yields an empty address,
        // which is rejected as unknown.
        for (String address : (slash < 0 ? rest : rest.substring(0, slash)).split(",", -1)) {
            if (address.equals("rir:")) {
                rir = true;
            } else if (address.startsWith("iiop:") || address.startsWith(":")) {
                // Everything after the first colon is passed on, e.g. "iiop:1.2@h:2809" gives
                // "1.2@h:2809" and ":h" gives "h".
                addresses.add(new IIOPAddrImpl(address.substring(address.indexOf(':') + 1)));
            } else {
                throw bad(url, "unknown address " + address);
            }
        }
        // rir: combined with any IIOP address is rejected.
        if (rir && addresses.size() > 0) {
            throw bad(url, "rir: must be the only address");
        }
    }

    private static BAD_PARAM bad(String url, String why) {
        return new BAD_PARAM("Bad object URL " + url + ": " + why, 1330446345,
                             CompletionStatus.COMPLETED_NO);
    }

    private static byte[] unescape(String url, String key) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // "%" and two hex digits become one byte, e.g. "%41" gives 0x41. A short or non-hex
            // escape throws BAD_PARAM, and other chars are written as their low byte.
            if (c == '%') {
                try {
                    b.write(Integer.parseInt(key.substring(i + 1, i + 3), 16));
                } catch (RuntimeException e) {
                    throw bad(url, "bad escape in the key");
                }
                i += 2;
            } else {
                b.write(c);
            }
        }
        return b.toByteArray();
    }

    public boolean isIOR() {
        return false;
    }

    /**
     * @return the initial reference the key names for rir:, or else a
     *         reference with a profile for each address
     */
    public org.omg.CORBA.Object resolve(ORB orb) {
        if (rir) {
            // ISO-8859-1 maps each key byte to one char, giving the initial reference name.
            String name = new String(key, java.nio.charset.StandardCharsets.ISO_8859_1);
            try {
                return orb.resolve_initial_references(name);
            } catch (InvalidName e) {
                throw new BAD_PARAM("No initial reference " + name, 1330446346,
                                    CompletionStatus.COMPLETED_NO);
            }
        }
        List<Profile> profiles = new ArrayList<Profile>();
        for (IIOPAddrImpl a : addresses) {
            // An empty host becomes localhost. Each profile carries the address's version and port
            // with the shared key.
            String host = a.getHost().length() == 0 ? "localhost" : a.getHost();
            profiles.add(new Profile(a.getMajor(), a.getMinor(), host, a.getPort(), key, null));
        }
        return orb.IORToObject(new IOR((com.ibm.rmi.iiop.ORB) orb, "", profiles));
    }
}
