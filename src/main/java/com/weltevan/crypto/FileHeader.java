/*
 * Serializable holder for a single version number, which starts at 1 and has a setter and a
 * getter.
 */
package com.weltevan.crypto;

import java.io.Serializable;

class FileHeader implements Serializable{
    private static final long serialVersionUID = 1L;    
    int version = 1;
    void setVersion(int theVersion) { version = theVersion; }
    int getVersion() { return version; }
}
