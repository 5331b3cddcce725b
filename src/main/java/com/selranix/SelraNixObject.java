package com.selranix;

/**
 * Base class that holds the request, other objects should extend this to have usable request variable
 */

public class SelraNixObject {
    /**
     * Stays null until the one-argument constructor or setRequest sets it.
     */
    protected SelraNix request=null;

    public SelraNixObject() {

    }

    public SelraNixObject(SelraNix r) {
        request = r;
    }

    public void setRequest(SelraNix r) {
        request = r;
    }
}
