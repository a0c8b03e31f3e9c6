/*
 * Stand-in for the Mylyn tasks UI plug-in, which no registry serves. It holds a real Mylyn task
 * list and task repository manager, with the connectors of the kinds "tracker" and
 * "galroto.tracker" registered, as their plug-ins' extensions register them in Eclipse.
 */
package org.eclipse.mylyn.tasks.ui;

import com.galroto.tracker.mylyn.internal.common.TrackerRepositoryConnector;

import org.eclipse.mylyn.tasks.core.TaskList;
import org.eclipse.mylyn.tasks.core.TaskRepositoryManager;

public class TasksUiPlugin {

    private static final TaskList taskList = new TaskList();

    private static final TaskRepositoryManager repositoryManager = new TaskRepositoryManager(taskList);

    static {
        repositoryManager.addRepositoryConnector(new TrackerRepositoryConnector("tracker")); //$NON-NLS-1$
        repositoryManager.addRepositoryConnector(new TrackerRepositoryConnector("galroto.tracker")); //$NON-NLS-1$
    }

    public static TaskRepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public static TaskList getTaskList() {
        return taskList;
    }
}
