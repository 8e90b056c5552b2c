package com.ibm.rmi.corba;

/**
 * Keeps the TypeCodes read with a repository id, so that one read again is
 * shared.
 */
public interface TypeCodeFactory {

    void setTypeCode(String id, TypeCodeImpl tc);

    /**
     * Returns null for an id with nothing kept; read relies on that.
     */
    TypeCodeImpl getTypeCode(String id);
}
