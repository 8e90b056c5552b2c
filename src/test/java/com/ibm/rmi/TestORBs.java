package com.ibm.rmi;

import java.util.Properties;

/**
 * Starts ORBs for the tests, as an application does; they are on
 * 127.0.0.1 unless told otherwise.
 */
public class TestORBs {

    /**
     * Keys and values alternate. Later pairs replace the two defaults set above. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    public static Properties props(String... keysAndValues) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return p;
    }

    /**
     * @param keysAndValues ORB.init properties beside the ORB class
     */
    public static com.ibm.CORBA.iiop.ORB init(String... keysAndValues) {
        return (com.ibm.CORBA.iiop.ORB) org.omg.CORBA.ORB.init(new String[0], props(keysAndValues));
    }
}
