/*
 * Stand-in for the Eclipse workspace's IResource, which exists only inside a running Eclipse:
 * a file or folder on disk.
 */
package org.eclipse.core.resources;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public interface IResource {

    String getName();

    IPath getLocation();

    /**
     * @return the resource for a file or folder on disk, as the host hands resources in
     */
    static IResource forFile(File file) {
        // Eclipse's IResource has no such factory; its resources come only from the running
        // workspace.
        final File absoluteFile = file.getAbsoluteFile();
        return new IResource() {
            public String getName() {
                return absoluteFile.getName();
            }

            public IPath getLocation() {
                return Path.fromOSString(absoluteFile.getPath());
            }
        };
    }
}
