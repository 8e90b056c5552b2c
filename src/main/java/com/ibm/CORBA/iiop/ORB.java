package com.ibm.CORBA.iiop;

import com.ibm.rmi.Interop;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.util.SourcedProperties;

/**
 * The ORB class that applications name in org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {

    public ORB() {
        super();
        // Replaces the inherited interop helper; this readProperties only marks properties and
        // reads none itself.
        interop = new Interop() {
            /**
             * The properties read while the ORB runs, rather than at
             * initialization, are marked as such.
             */
            public void readProperties() {
                // Requires propList to be a SourcedProperties, otherwise the cast throws
                // ClassCastException.
                SourcedProperties props = (SourcedProperties) propList;
                // A property marked dynamic is read while the ORB runs, so a change to it takes
                // effect after initialization.
                props.setDynamicProperty("com.ibm.CORBA.CommTraceSplit");
                props.setDynamicProperty("com.ibm.CORBA.ShortExceptionDetails");
            }
        };
    }

    /**
     * @return the arguments ORB.init was given
     */
    public String[] getArguments() {
        return super.getArguments();
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj)
        throws org.omg.CORBA.ORBPackage.InvalidName {
        super.register_initial_reference(id, obj);
    }

    /**
     * @return the servant connected to this ORB that the IOR names, or null
     */
    public org.omg.CORBA.Object lookupLocalObject(Class expectedType, Class stubType, IOR ior,
                                                  ObjectKey key) {
        return super.lookupLocalObject(expectedType, stubType, ior, key);
    }

    /**
     * Creates the bootstrap server.
     */
    public void createBootstrapServer(java.util.Properties properties) {
        super.createBootstrapServer(properties);
    }

    /**
     * Creates a stream to read data that came in on the connection.
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int length,
                                                      Connection connection) {
        // Only orb, data and length reach the stream; connection is not passed on.
        return new com.ibm.rmi.iiop.CDRInputStream(orb, data, length);
    }
}
