/*
 * Stand-in for the tracker's artifact commit service (not served). It reads the stand-in tracker
 * folder at the repository URL, in the format that TrackerRepositoryConnector describes.
 */
package com.galroto.ee.tracker.core;

import com.galroto.tracker.mylyn.internal.common.TrackerRepositoryConnector;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArtifactCommitUtil {

    private String url;

    public ArtifactCommitUtil(String url, String userName, String password) {
        this.url = url;
    }

    /**
     * @return the revisions committed against the artifact, keyed by repository root URL
     */
    public Map<String, Set<String>> getTrackerTaskCommits(String artifactId) throws RemoteException {
        List<String> lines;
        try {
            lines = TrackerRepositoryConnector.readArtifact(url, artifactId);
        } catch (IOException e) {
            throw new RemoteException("No artifact " + artifactId, e);
        }
        Map<String, Set<String>> commits = new HashMap<String, Set<String>>();
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] parts = line.trim().split("\\s+"); //$NON-NLS-1$
            commits.computeIfAbsent(parts[0], key -> new LinkedHashSet<String>()).add(parts[1]);
        }
        return commits;
    }
}
