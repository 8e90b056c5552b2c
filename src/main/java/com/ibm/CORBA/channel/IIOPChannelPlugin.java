package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.Plugin;

/**
 * The channel framework's IIOP channel, handed in by a hosting server.
 */
public interface IIOPChannelPlugin extends Plugin {

    /**
     * @return whether the ORB runs requests on its work queue
     */
    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();
}
