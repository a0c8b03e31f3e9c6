/*
 * Stand-in for Subclipse's SVNException (Subclipse is not served): a failed Subversion operation.
 */
package org.tigris.subversion.subclipse.core;

public class SVNException extends Exception {

    private static final long serialVersionUID = 1L;

    public SVNException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
