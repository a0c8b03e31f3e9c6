/*
 * Stand-in for the tracker connector's SubversionCommit (the connector is not served): a commit
 * recorded against a task, read from the task data that TrackerRepositoryConnector fills.
 */
package com.galroto.tracker.mylyn.internal.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.mylyn.tasks.core.RepositoryTaskData;

public class SubversionCommit {

    /**
     * Task data attribute holding one "<repository root URL> <revision>" value per commit.
     */
    public static final String ATTRIBUTE_COMMITS = "subversion.commits"; //$NON-NLS-1$

    private String rootURL;
    private String revision;

    public SubversionCommit(String rootURL, String revision) {
        this.rootURL = rootURL;
        this.revision = revision;
    }

    public static List<SubversionCommit> getCommitsFromTask(RepositoryTaskData taskData) {
        List<SubversionCommit> commits = new ArrayList<SubversionCommit>();
        for (String value : taskData.getAttributeValues(ATTRIBUTE_COMMITS)) {
            String[] parts = value.trim().split("\\s+"); //$NON-NLS-1$
            commits.add(new SubversionCommit(parts[0], parts[1]));
        }
        return commits;
    }

    public String getRootURL() {
        return rootURL;
    }

    public String getRevision() {
        return revision;
    }
}
