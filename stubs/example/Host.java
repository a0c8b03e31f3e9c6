/*
 * The host's part, standing in for Eclipse with Subclipse and Mylyn (no registry serves them as a
 * runnable whole). It starts the plug-in, registers the task repositories, fills the Mylyn task
 * list and opens the merge wizard or the export dialog, printing the result.
 *
 *   merge <working-copy path>...   opens the merge wizard on the resources
 *   export <path>                  opens the export dialog on the resource
 *
 * The system properties "tracker" and "galroto.tracker" name stand-in tracker folders, each
 * registered as a task repository of that kind (see TrackerRepositoryConnector for the format).
 */
package example;

import com.galroto.subversion.merge.Activator;
import com.galroto.subversion.merge.MergeOutput;
import com.galroto.subversion.merge.dialogs.ExportMergeOutputDialog;
import com.galroto.subversion.merge.wizards.MergeWizard;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.tasks.ui.TasksUiPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Host {

    private static final String[] OUTPUTS = { "new task", "attachment", "clipboard", "file system" };

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !(args[0].equals("merge") || args[0].equals("export"))) {
            System.err.println("usage: merge <working-copy path>... | export <path>");
            System.exit(2);
        }
        Display display = new Display();
        Activator activator = new Activator();
        activator.start(null);
        for (String kind : new String[] { "tracker", "galroto.tracker" }) {
            if (System.getProperty(kind) != null)
                addRepository(kind, new File(System.getProperty(kind)));
        }
        IResource[] resources = new IResource[args.length - 1];
        for (int i = 1; i < args.length; i++)
            resources[i - 1] = IResource.forFile(new File(args[i]));

        Shell shell = new Shell(display);
        if (args[0].equals("merge")) {
            WizardDialog dialog = new WizardDialog(shell, new MergeWizard(resources));
            System.out.println(dialog.open() == Window.OK ? "Merged" : "Cancelled");
        } else {
            ExportMergeOutputDialog dialog = new ExportMergeOutputDialog(shell, new MergeOutput(resources[0]));
            if (dialog.open() == Window.OK) {
                System.out.println("Output: " + OUTPUTS[dialog.getOutput()]);
                if (dialog.getOutput() == ExportMergeOutputDialog.FILESYSTEM)
                    System.out.println("File: " + dialog.getFile());
                if (dialog.getOutput() == ExportMergeOutputDialog.ATTACHMENT)
                    System.out.println("Attachment description: " + dialog.getAttachmentDescription());
            } else {
                System.out.println("Cancelled");
            }
        }
        activator.stop(null);
        display.dispose();
    }

    /**
     * Registers the tracker folder as a task repository of the kind and adds its artifacts to
     * the task list.
     */
    public static TaskRepository addRepository(String kind, File folder) throws CoreException {
        TaskRepository repository = new TaskRepository(kind, folder.getAbsoluteFile().toURI().toString());
        TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
        manager.addRepository(repository, new File(System.getProperty("java.io.tmpdir"), "repositories.xml").getPath());
        AbstractRepositoryConnector connector = manager.getRepositoryConnector(kind);
        for (File file : folder.listFiles()) {
            String summary = connector.getTaskDataHandler()
                    .getTaskData(repository, file.getName(), new NullProgressMonitor()).getSummary();
            TasksUiPlugin.getTaskList().addTask(connector.createTask(repository.getUrl(), file.getName(), summary));
        }
        return repository;
    }
}
