/*
 * Checks two ORB registries. Value factories are registered by repository id, replaced, looked up
 * and removed. The RMI id of Thing, with no registered factory, yields a ThingDefaultFactory.
 * Policy factories are registered once per policy type and build policies from an Any value.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rmi.TestORBs;

import java.io.Serializable;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.PortableInterceptor.PolicyFactory;

public class FactoriesTest {

    static final ORB orb = TestORBs.init();

    @AfterClass
    public static void destroy() {
        orb.destroy();
    }

    public static class Thing implements Serializable {
    }

    /**
     * Never registered; the test obtains it only by looking up Thing's RMI repository id.
     */
    public static class ThingDefaultFactory implements ValueFactory {
        public Serializable read_value(InputStream in) {
            return new Thing();
        }
    }

    static class TestPolicy extends LocalObject implements Policy {
        final int type;
        TestPolicy(int type) { this.type = type; }
        public int policy_type() { return type; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    static class TestPolicyFactory extends LocalObject implements PolicyFactory {
        public Policy create_policy(int type, Any value) {
            // The policy type is the requested type plus the long in the Any, so type 1000 with 5
            // gives 1005; that shows the factory, not the ORB, made the policy.
            return new TestPolicy(type + value.extract_long());
        }
    }

    @Test
    public void valueFactoriesAreRegisteredLookedUpAndUnregistered() {
        ValueFactory first = in -> null;
        ValueFactory second = in -> null;
        // register returns the factory it replaces: null the first time, then first when second
        // takes its place.
        assertNull(orb.register_value_factory("IDL:F:1.0", first));
        assertSame(first, orb.register_value_factory("IDL:F:1.0", second));
        assertSame(second, orb.lookup_value_factory("IDL:F:1.0"));
        orb.unregister_value_factory("IDL:F:1.0");
        // Thing's id is not registered, yet the lookup yields a ThingDefaultFactory instance.
        assertTrue(orb.lookup_value_factory("RMI:" + Thing.class.getName() + ":0000000000000000")
                   instanceof ThingDefaultFactory);
        // Each call must raise BAD_PARAM: lookup and unregister of the id just removed, and
        // registering with a null id.
        for (Runnable bad : new Runnable[] {
                () -> orb.lookup_value_factory("IDL:F:1.0"),
                () -> orb.unregister_value_factory("IDL:F:1.0"),
                () -> orb.register_value_factory(null, first) }) {
            try {
                bad.run();
                fail("BAD_PARAM expected");
            } catch (BAD_PARAM expected) {
            }
        }
    }

    @Test
    public void policyFactoriesCreatePoliciesOfTheirType() throws Exception {
        orb.register_policy_factory(1000, new TestPolicyFactory());
        try {
            // A second factory for an already registered policy type is refused with
            // BAD_INV_ORDER.
            orb.register_policy_factory(1000, new TestPolicyFactory());
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
        Any value = orb.create_any();
        value.insert_long(5);
        assertEquals(1005, orb.create_policy(1000, value).policy_type());
        try {
            // No factory was registered for type 1001, so create_policy raises PolicyError.
            orb.create_policy(1001, value);
            fail();
        } catch (PolicyError expected) {
        }
    }
}
