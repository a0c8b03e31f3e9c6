/*
 * Holds the resource that a merge's output belongs to. The resource is set once in the constructor
 * and never changed.
 */
package com.galroto.subversion.merge;

import org.eclipse.core.resources.IResource;

/**
 * The output of a merge into a resource.
 */
public class MergeOutput {

    private IResource resource;

    public MergeOutput(IResource resource) {
        this.resource = resource;
    }

    public IResource getResource() {
        return resource;
    }
}
