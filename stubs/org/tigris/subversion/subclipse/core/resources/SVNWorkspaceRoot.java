/*
 * Stand-in for Subclipse's SVNWorkspaceRoot (Subclipse is not served): gives the working-copy view
 * of a resource through the real svnClientAdapter, running on SVNKit.
 */
package org.tigris.subversion.subclipse.core.resources;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNStatus;
import org.tigris.subversion.svnclientadapter.SVNClientAdapterFactory;
import org.tigris.subversion.svnclientadapter.SVNClientException;
import org.tigris.subversion.svnclientadapter.svnkit.SvnKitClientAdapterFactory;

public class SVNWorkspaceRoot {

    private static ISVNClientAdapter svnClient;

    public static ISVNLocalResource getSVNResourceFor(IResource resource) {
        final File file = resource.getLocation().toFile();
        return new ISVNLocalResource() {
            public ISVNStatus getStatus() throws SVNException {
                try {
                    return getSVNClient().getSingleStatus(file);
                } catch (SVNClientException e) {
                    throw new SVNException(e);
                }
            }

            public Repository getRepository() {
                return new Repository() {
                    public String getLocation() {
                        try {
                            // Each call asks the working copy for the repository root and wraps
                            // any failure in IllegalStateException, whereas Subclipse's repository
                            // location keeps its URL.
                            return getSVNClient().getInfoFromWorkingCopy(file).getRepository().toString();
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }

                    public ISVNClientAdapter getSVNClient() throws SVNException {
                        return SVNWorkspaceRoot.getSVNClient();
                    }
                };
            }
        };
    }

    private static synchronized ISVNClientAdapter getSVNClient() throws SVNException {
        if (svnClient == null) {
            try {
                // The client is always SVNKit here, whereas Subclipse uses the client chosen in
                // its preferences.
                SvnKitClientAdapterFactory.setup();
                svnClient = SVNClientAdapterFactory.createSVNClient(SvnKitClientAdapterFactory.SVNKIT_CLIENT);
            } catch (SVNClientException e) {
                throw new SVNException(e);
            }
        }
        return svnClient;
    }
}
