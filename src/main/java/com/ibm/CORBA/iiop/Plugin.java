package com.ibm.CORBA.iiop;

/**
 * An ORB plugin. Plugins are named by the ORB properties
 * com.ibm.CORBA.ORBPluginClass.&lt;class name&gt;, or are the defaults the
 * ORB's plugin registry supplies for the plugin types it needs.
 */
public interface Plugin {

    /**
     * Called once by the ORB when the plugin is initialized.
     *
     * @param orb the ORB the plugin serves
     */
    void init(ORB orb);
}
