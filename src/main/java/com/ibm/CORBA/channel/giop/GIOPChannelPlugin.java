package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.rmi.iiop.TransportInterface;

/**
 * The channel framework's GIOP channel, handed in by a hosting server; in
 * channel framework mode it is the ORB's transport.
 */
public interface GIOPChannelPlugin extends Plugin, TransportInterface {
}
