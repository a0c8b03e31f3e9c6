/*
 * Stand-in for the tracker's Mylyn connectors (not served), registered for the kinds "tracker"
 * and "galroto.tracker". It reads the stand-in tracker: a folder whose file: URL is the task
 * repository URL, one file per artifact named by its id; first line the summary, then one line
 * "<repository root URL> <revision>" per commit. A missing file is a task that cannot be retrieved.
 * Only what the merge plug-in and its host use does work; the rest answers nothing.
 */
package com.galroto.tracker.mylyn.internal.common;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.tasks.core.AbstractAttachmentHandler;
import org.eclipse.mylyn.tasks.core.AbstractAttributeFactory;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryQuery;
import org.eclipse.mylyn.tasks.core.AbstractTask;
import org.eclipse.mylyn.tasks.core.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.ITaskCollector;
import org.eclipse.mylyn.tasks.core.RepositoryTaskData;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Each connector uses the kind it was built with as its kind, its label, the kind of its tasks and
 * the plug-in id of its error status. Task data comes from a whole-file read of the file named by
 * the task id, inside the folder given by the repository's file: URL. Every line after the first
 * becomes one value of the commit attribute, and a failed read becomes a CoreException. An empty
 * file has no first line, so lines.get(0) throws IndexOutOfBoundsException, which is not caught.
 */
public class TrackerRepositoryConnector extends AbstractRepositoryConnector {

    private final String kind;

    private final AbstractAttributeFactory attributeFactory = new AbstractAttributeFactory() {
        private static final long serialVersionUID = 1L;

        public String mapCommonAttributeKey(String key) {
            return key;
        }

        public String getName(String key) {
            return key;
        }

        public boolean isReadOnly(String key) {
            return true;
        }

        public boolean isHidden(String key) {
            return false;
        }

        public Date getDateForAttributeType(String attributeKey, String dateString) {
            return null;
        }
    };

    private final AbstractTaskDataHandler taskDataHandler = new AbstractTaskDataHandler() {
        public RepositoryTaskData getTaskData(TaskRepository repository, String taskId,
                IProgressMonitor monitor) throws CoreException {
            List<String> lines;
            try {
                lines = Files.readAllLines(Paths.get(URI.create(repository.getUrl())).resolve(taskId));
            } catch (IOException e) {
                throw new CoreException(new Status(IStatus.ERROR, kind, "No artifact " + taskId, e));
            }
            RepositoryTaskData taskData = new RepositoryTaskData(attributeFactory, kind, repository.getUrl(), taskId);
            taskData.setSummary(lines.get(0));
            for (String line : lines.subList(1, lines.size()))
                taskData.addAttributeValue(SubversionCommit.ATTRIBUTE_COMMITS, line);
            return taskData;
        }

        public String postTaskData(TaskRepository repository, RepositoryTaskData taskData, IProgressMonitor monitor) {
            return null;
        }

        public AbstractAttributeFactory getAttributeFactory(String repositoryUrl, String repositoryKind, String taskKind) {
            return attributeFactory;
        }

        public AbstractAttributeFactory getAttributeFactory(RepositoryTaskData taskData) {
            return attributeFactory;
        }

        public boolean initializeTaskData(TaskRepository repository, RepositoryTaskData data, IProgressMonitor monitor) {
            return false;
        }

        public Set<String> getSubTaskIds(RepositoryTaskData taskData) {
            return Set.of();
        }
    };

    public TrackerRepositoryConnector(String kind) {
        this.kind = kind;
    }

    public String getConnectorKind() {
        return kind;
    }

    public String getLabel() {
        return kind;
    }

    public AbstractTaskDataHandler getTaskDataHandler() {
        return taskDataHandler;
    }

    public AbstractTask createTask(String repositoryUrl, String id, String summary) {
        return new AbstractTask(repositoryUrl, id, summary) {
            public boolean isLocal() {
                return false;
            }

            public String getConnectorKind() {
                return kind;
            }
        };
    }

    public AbstractAttachmentHandler getAttachmentHandler() {
        return null;
    }

    public String getRepositoryUrlFromTaskUrl(String taskUrl) {
        return null;
    }

    public String getTaskIdFromTaskUrl(String taskUrl) {
        return null;
    }

    public String getTaskUrl(String repositoryUrl, String taskId) {
        return null;
    }

    public boolean canCreateTaskFromKey(TaskRepository repository) {
        return false;
    }

    public boolean canCreateNewTask(TaskRepository repository) {
        return false;
    }

    public IStatus performQuery(AbstractRepositoryQuery query, TaskRepository repository,
            IProgressMonitor monitor, ITaskCollector collector) {
        return Status.CANCEL_STATUS;
    }

    public void updateTaskFromRepository(TaskRepository repository, AbstractTask task, IProgressMonitor monitor) {
    }

    public void updateTaskFromTaskData(TaskRepository repository, AbstractTask task, RepositoryTaskData taskData) {
    }

    public boolean markStaleTasks(TaskRepository repository, Set<AbstractTask> tasks, IProgressMonitor monitor) {
        return false;
    }

    public void updateAttributes(TaskRepository repository, IProgressMonitor monitor) {
    }
}
