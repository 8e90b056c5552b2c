/*
 * Implements the seven standard POA policies as fixed holders of one value each. Each subclass
 * passes its standard policy type id to the shared base and keeps its typed value. value() returns
 * that typed value, and intValue() returns it as the enum's int. Code in the package can therefore
 * compare a policy's value without knowing which subclass it holds.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.ID_ASSIGNMENT_POLICY_ID;
import org.omg.PortableServer.ID_UNIQUENESS_POLICY_ID;
import org.omg.PortableServer.IMPLICIT_ACTIVATION_POLICY_ID;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LIFESPAN_POLICY_ID;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.REQUEST_PROCESSING_POLICY_ID;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.SERVANT_RETENTION_POLICY_ID;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.THREAD_POLICY_ID;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The POA policies: the type, and the value each policy has.
 */
abstract class Policies extends LocalObject implements Policy {

    /**
     * The standard policy type id given by the subclass, for example 16 for the thread policy;
     * policy_type returns it unchanged.
     */
    private final int type;

    Policies(int type) {
        this.type = type;
    }

    public int policy_type() {
        return type;
    }

    /**
     * Both fields are final and never change, so the same instance serves as its own copy.
     */
    public Policy copy() {
        return this;
    }

    public void destroy() {
        // a policy holds nothing
    }

    /** @return the value, as an int */
    abstract int intValue();

    /**
     * Inside Policies the simple name Thread means this class, not java.lang.Thread.
     * ORB_CTRL_MODEL gives intValue 0 and SINGLE_THREAD_MODEL gives 1.
     */
    static final class Thread extends Policies implements ThreadPolicy {
        /**
         * Package-private and final, so code in this package can read the value directly, and it
         * never changes after construction.
         */
        final ThreadPolicyValue value;
        Thread(ThreadPolicyValue value) { super(THREAD_POLICY_ID.value); this.value = value; }
        public ThreadPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }

    /**
     * Type id 17: TRANSIENT gives intValue 0, PERSISTENT gives 1.
     */
    static final class Lifespan extends Policies implements LifespanPolicy {
        final LifespanPolicyValue value;
        Lifespan(LifespanPolicyValue value) { super(LIFESPAN_POLICY_ID.value); this.value = value; }
        public LifespanPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }

    /**
     * Type id 18: UNIQUE_ID gives intValue 0, MULTIPLE_ID gives 1.
     */
    static final class IdUniqueness extends Policies implements IdUniquenessPolicy {
        final IdUniquenessPolicyValue value;
        IdUniqueness(IdUniquenessPolicyValue value) { super(ID_UNIQUENESS_POLICY_ID.value); this.value = value; }
        public IdUniquenessPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }

    /**
     * Type id 19: USER_ID gives intValue 0, SYSTEM_ID gives 1.
     */
    static final class IdAssignment extends Policies implements IdAssignmentPolicy {
        final IdAssignmentPolicyValue value;
        IdAssignment(IdAssignmentPolicyValue value) { super(ID_ASSIGNMENT_POLICY_ID.value); this.value = value; }
        public IdAssignmentPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }

    /**
     * Type id 20: IMPLICIT_ACTIVATION gives intValue 0, NO_IMPLICIT_ACTIVATION gives 1.
     */
    static final class ImplicitActivation extends Policies implements ImplicitActivationPolicy {
        final ImplicitActivationPolicyValue value;
        ImplicitActivation(ImplicitActivationPolicyValue value) { super(IMPLICIT_ACTIVATION_POLICY_ID.value); this.value = value; }
        public ImplicitActivationPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }

    /**
     * Type id 21: RETAIN gives intValue 0, NON_RETAIN gives 1.
     */
    static final class ServantRetention extends Policies implements ServantRetentionPolicy {
        final ServantRetentionPolicyValue value;
        ServantRetention(ServantRetentionPolicyValue value) { super(SERVANT_RETENTION_POLICY_ID.value); this.value = value; }
        public ServantRetentionPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }

    /**
     * Type id 22: USE_ACTIVE_OBJECT_MAP_ONLY gives intValue 0, USE_DEFAULT_SERVANT gives 1,
     * USE_SERVANT_MANAGER gives 2.
     */
    static final class RequestProcessing extends Policies implements RequestProcessingPolicy {
        final RequestProcessingPolicyValue value;
        RequestProcessing(RequestProcessingPolicyValue value) { super(REQUEST_PROCESSING_POLICY_ID.value); this.value = value; }
        public RequestProcessingPolicyValue value() { return value; }
        int intValue() { return value.value(); }
    }
}
