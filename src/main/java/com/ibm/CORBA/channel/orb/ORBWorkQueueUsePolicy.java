package com.ibm.CORBA.channel.orb;

/**
 * Whether the ORB runs requests on its work queue.
 */
public final class ORBWorkQueueUsePolicy {

    public static final ORBWorkQueueUsePolicy ALWAYS = new ORBWorkQueueUsePolicy("ALWAYS");

    public static final ORBWorkQueueUsePolicy NEVER = new ORBWorkQueueUsePolicy("NEVER");

    private final String name;

    /**
     * The constructor is private, so ALWAYS and NEVER are the only instances and can be compared
     * with ==.
     */
    private ORBWorkQueueUsePolicy(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
