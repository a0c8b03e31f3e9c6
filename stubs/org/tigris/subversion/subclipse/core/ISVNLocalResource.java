/*
 * Stand-in for Subclipse's ISVNLocalResource (Subclipse is not served): a working-copy file or
 * folder, answered by the real svnClientAdapter.
 */
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNStatus;

public interface ISVNLocalResource {

    ISVNStatus getStatus() throws SVNException;

    Repository getRepository();

    /**
     * The repository that the working copy was checked out from.
     */
    interface Repository {

        /**
         * @return the repository root URL
         */
        String getLocation();

        ISVNClientAdapter getSVNClient() throws SVNException;
    }
}
