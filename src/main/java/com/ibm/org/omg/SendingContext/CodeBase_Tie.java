/*
 * Dispatches the CodeBase operations of a request to an FVDCodeBaseImpl servant. _invoke reads the
 * arguments of the named operation from the request stream and calls the target. It then writes
 * the result to a reply that the ResponseHandler creates. "implementation" and "implementationx"
 * are handled the same way and reply with one string. "implementations" and "bases" reply with a
 * ulong count followed by each string. meta, metas and get_ir return null without creating a
 * reply, and their results are not written. Any other operation name throws BAD_OPERATION with
 * COMPLETED_NO.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.rmi.io.FVDCodeBaseImpl;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.SendingContext.RunTime;

/**
 * The tie of the CodeBase servant: it dispatches the CodeBase operations
 * to it.
 */
public class CodeBase_Tie extends ObjectImpl implements InvokeHandler, RunTime {

    private static final String[] ids = {
        "IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0" };

    protected final FVDCodeBaseImpl target;

    public CodeBase_Tie(FVDCodeBaseImpl target) {
        this.target = target;
    }

    public String[] _ids() {
        // A clone is returned so that callers cannot change the shared static array.
        return ids.clone();
    }

    private static String[] readStrings(InputStream in) {
        // The element count is read first and sizes the array, and each string follows in order.
        String[] s = new String[in.read_ulong()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.read_string();
        }
        return s;
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        String[] result;
        switch (op) {
        case "implementation":
        case "implementationx":
            String codebase = target.implementation(in.read_string());
            OutputStream out = rh.createReply();
            out.write_string(codebase);
            return out;
        case "implementations":
            result = target.implementations(readStrings(in));
            break;
        case "bases":
            result = target.bases(in.read_string());
            break;
        case "meta":
            target.meta(in.read_string());
            return null;
        case "metas":
            target.metas(readStrings(in));
            return null;
        case "get_ir":
            target.get_ir();
            return null;
        default:
            throw new BAD_OPERATION(op, 1330446337, CompletionStatus.COMPLETED_NO);
        }
        // This reply path is shared by the two operations that return string arrays, which leave
        // the switch with break.
        OutputStream out = rh.createReply();
        out.write_ulong(result.length);
        for (String s : result) {
            out.write_string(s);
        }
        return out;
    }
}
