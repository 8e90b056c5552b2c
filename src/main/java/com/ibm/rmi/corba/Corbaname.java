package com.ibm.rmi.corba;

/**
 * A corbaname: object URL.
 */
public class Corbaname extends Corbaloc {

    // filled by: Object references: IOR, profiles, object keys, corbaloc and corbaname, connect and disconnect
    public Corbaname(String url) { super(url); }
}
