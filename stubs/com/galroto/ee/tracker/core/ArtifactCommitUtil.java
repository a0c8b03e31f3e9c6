/*
 * Stand-in for the tracker's artifact commit service (not served). It reads the stand-in tracker
 * folder at the repository URL through TrackerRepositoryConnector, which describes its format.
 */
package com.galroto.ee.tracker.core;

import com.galroto.tracker.mylyn.internal.common.SubversionCommit;
import com.galroto.tracker.mylyn.internal.common.TrackerRepositoryConnector;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.tasks.core.RepositoryTaskData;
import org.eclipse.mylyn.tasks.core.TaskRepository;

public class ArtifactCommitUtil {

    private static final String KIND = "galroto.tracker"; //$NON-NLS-1$

    private String url;

    public ArtifactCommitUtil(String url, String userName, String password) {
        this.url = url;
    }

    /**
     * @return the revisions committed against the artifact, keyed by repository root URL
     */
    public Map<String, Set<String>> getTrackerTaskCommits(String artifactId) throws RemoteException {
        RepositoryTaskData taskData;
        try {
            taskData = new TrackerRepositoryConnector(KIND).getTaskDataHandler()
                    .getTaskData(new TaskRepository(KIND, url), artifactId, new NullProgressMonitor());
        } catch (CoreException e) {
            throw new RemoteException(e.getMessage(), e);
        }
        Map<String, Set<String>> commits = new HashMap<String, Set<String>>();
        for (SubversionCommit commit : SubversionCommit.getCommitsFromTask(taskData))
            commits.computeIfAbsent(commit.getRootURL(), key -> new LinkedHashSet<String>()).add(commit.getRevision());
        return commits;
    }
}
