/*
 * Checks the ORB's dynamic-invocation helper containers against what is added to them: argument
 * lists, named values, exception lists, context lists and environments. It then confirms that
 * out-of-range indexes raise Bounds. One ORB is shared by the test and destroyed once after the
 * class.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ibm.rmi.TestORBs;

import org.junit.AfterClass;
import org.junit.Test;
import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.Environment;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UNKNOWN;

public class DIIHelperObjectsTest {

    static final org.omg.CORBA.ORB orb = TestORBs.init();

    @AfterClass
    public static void destroy() {
        orb.destroy();
    }

    @Test
    public void listsHoldWhatIsAddedAndRaiseBoundsBeyondIt() throws Exception {
        NVList args = orb.create_list(2);
        Any value = orb.create_any();
        value.insert_long(3);
        args.add_value("a", value, ARG_IN.value);
        args.add_item("b", ARG_OUT.value);
        assertEquals(2, args.count());
        assertSame(value, args.item(0).value());
        assertEquals("b", args.item(1).name());
        assertEquals(ARG_OUT.value, args.item(1).flags());
        // Removing index 0 shifts the remaining item down, so "b" moves from index 1 to index 0
        // and the count falls to one; that is why item(1) is out of bounds in the loop below.
        args.remove(0);
        assertEquals("b", args.item(0).name());

        NamedValue result = orb.create_named_value("r", orb.create_any(), 0);
        assertEquals("r", result.name());

        ExceptionList exceptions = orb.create_exception_list();
        exceptions.add(orb.get_primitive_tc(TCKind.tk_long));
        assertEquals(TCKind.tk_long, exceptions.item(0).kind());

        ContextList contexts = orb.create_context_list();
        contexts.add("USER");
        assertEquals("USER", contexts.item(0));
        contexts.remove(0);
        assertEquals(0, contexts.count());

        Environment env = orb.create_environment();
        env.exception(new UNKNOWN());
        // clear must drop the UNKNOWN set just before, leaving exception() null.
        env.clear();
        assertNull(env.exception());

        // Bounds is a checked exception that a Runnable cannot throw, so each lambda rethrows it
        // as IllegalStateException, and the loop fails if a call returns normally. The cases are
        // index 1 on the one-item argument list, a negative index on the exception list, and index
        // 0 on the emptied context list.
        for (Runnable bad : new Runnable[] {
                () -> { try { args.item(1); } catch (Bounds e) { throw new IllegalStateException(); } },
                () -> { try { exceptions.remove(-1); } catch (Bounds e) { throw new IllegalStateException(); } },
                () -> { try { contexts.item(0); } catch (Bounds e) { throw new IllegalStateException(); } } }) {
            try {
                bad.run();
                fail("Bounds expected");
            } catch (IllegalStateException expected) {
            }
        }
    }
}
