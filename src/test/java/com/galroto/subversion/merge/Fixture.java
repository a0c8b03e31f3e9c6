/*
 * Builds the shared test setup once, in a static initializer, and provides helpers that drive SWT
 * widgets directly instead of through real clicks. The order of the setup matters. The temporary
 * folder comes first, because the workspace property, the svn commands run there and the tracker
 * folders all depend on it. checkout gives each test its own working copy, and openWizard opens
 * the merge wizard without blocking. find, button and press locate and operate widgets.
 * whenShellOpens handles dialogs that block inside press.
 */
package com.galroto.subversion.merge;

import com.galroto.subversion.merge.wizards.MergeWizard;

import example.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * What the tests share, made once: the started plug-in, a Subversion repository made with
 * svnadmin, and tracker folders registered as task repositories the way the host does.
 * Repository: r1 trunk/a, trunk/b, branches, tags; r2 branches/b1 copied from trunk; r3 to r10
 * each add branches/b1/a/f<r>.txt (even r) or branches/b1/b/f<r>.txt (odd r).
 */
public class Fixture {

    /**
     * Every test shell belongs to this display, and whenShellOpens schedules its polling on it.
     */
    public static final Display display = Display.getDefault();
    public static final File dir;
    public static final String root;
    public static final TaskRepository tracker;
    public static final TaskRepository galrotoTracker;

    static {
        try {
            // The repository, the tracker folders and every working copy lie under this one
            // folder. run also uses it as the working directory.
            dir = Files.createTempDirectory("merge").toFile();
            // Set before the plug-in starts, so the workspace instance area lies inside the
            // temporary folder.
            System.setProperty("osgi.instance.area", new File(dir, "workspace").getPath());
            // Started by hand, without a bundle context, so that Activator.getDefault and the
            // plug-in's dialog settings work in the tests.
            new Activator().start(null);
            root = "file://" + new File(dir, "repo").getAbsolutePath();
            // "repo" is a relative path, resolved against dir because run starts every process
            // there.
            run("svnadmin", "create", "repo");
            run("svn", "mkdir", "-q", "-m", "layout", root + "/trunk", root + "/trunk/a", root + "/trunk/b",
                    root + "/branches", root + "/tags");
            run("svn", "cp", "-q", "-m", "branch", root + "/trunk", root + "/branches/b1");
            // Each import is one commit, so r equals the new revision number. This holds only
            // because nothing else commits after r2.
            for (int r = 3; r <= 10; r++) {
                File file = new File(dir, "f" + r + ".txt");
                Files.writeString(file.toPath(), "change " + r + "\n");
                run("svn", "import", "-q", "-m", "r" + r, file.getPath(),
                        root + "/branches/b1/" + (r % 2 == 0 ? "a" : "b") + "/" + file.getName());
            }
            tracker = Host.addRepository("tracker", folder("tracker",
                    "T1", "Fix one\n" + root + " 4\n" + root + " 9\n",
                    "T2", "Fix two\n" + root.toUpperCase() + " 10\n" + root + " 9\nfile:///elsewhere 5\n"));
            // G2 lists 10 before 5, while the tests expect numeric order, and both G tasks name
            // revision 5.
            galrotoTracker = Host.addRepository("galroto.tracker", folder("galroto",
                    "G1", "One\n" + root + " 5\n",
                    "G2", "Two\n" + root + " 10\n" + root + " 5\n"));
        } catch (Exception e) {
            // Rethrown so that every test using Fixture fails and shows the original cause.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Arguments alternate between file name and content. An odd count throws when the last content
     * is read.
     */
    private static File folder(String name, String... filesAndContents) throws Exception {
        File folder = new File(dir, name);
        folder.mkdir();
        for (int i = 0; i < filesAndContents.length; i += 2)
            Files.writeString(new File(folder, filesAndContents[i]).toPath(), filesAndContents[i + 1]);
        return folder;
    }

    public static void run(String... command) throws Exception {
        // inheritIO sends the command's output to the test log. A non-zero exit code becomes an
        // exception that names the command.
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        if (process.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + " failed");
    }

    /**
     * @return a new working copy of the repository path
     */
    public static File checkout(String path) throws Exception {
        // A new folder on each call, so tests never share a working copy.
        File workingCopy = Files.createTempDirectory(dir.toPath(), "wc").toFile();
        run("svn", "co", "-q", root + "/" + path, workingCopy.getPath());
        return workingCopy;
    }

    public static WizardDialog openWizard(File... paths) {
        IResource[] resources = new IResource[paths.length];
        for (int i = 0; i < paths.length; i++)
            resources[i] = IResource.forFile(paths[i]);
        WizardDialog dialog = new WizardDialog(new Shell(display), new MergeWizard(resources));
        // Non-blocking, so open returns at once and the test can drive the wizard. The caller must
        // close it.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /**
     * Walks the whole widget tree depth first, adding each child before its own descendants.
     * Index-based lookups in the tests rely on this order.
     */
    public static <T> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Composite)
                found.addAll(find((Composite) child, type));
        }
        return found;
    }

    public static Button button(Composite parent, String text) {
        // Compares the exact text, including the mnemonic ampersand, as in "&Select..." and
        // "Se&lect...".
        for (Button button : find(parent, Button.class))
            if (button.getText().equals(text))
                return button;
        throw new AssertionError("no button " + text);
    }

    /**
     * Selects the button as a click does: a radio button deselects the others of its group.
     */
    public static void press(Button button) {
        // setSelection neither touches the rest of a radio group nor sends events. So every button
        // under the same parent is deselected by hand, which treats that parent as the group.
        if ((button.getStyle() & SWT.RADIO) != 0)
            for (Button other : find(button.getParent(), Button.class))
                other.setSelection(false);
        button.setSelection(true);
        // Listeners run synchronously. A dialog they open blocks here, so its handler must already
        // be set up through whenShellOpens.
        button.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Runs the action on the shell with the title once it opens, for a dialog that blocks.
     */
    public static void whenShellOpens(String title, Consumer<Shell> action) {
        // Polls every 100 ms, up to 100 times, which is about ten seconds. If the shell never
        // appears, the action never runs.
        display.timerExec(100, new Runnable() {
            int tries = 100;

            public void run() {
                // Only a visible shell matches, since a dialog's shell can exist before it is
                // shown.
                for (Shell shell : display.getShells())
                    if (title.equals(shell.getText()) && shell.isVisible()) {
                        action.accept(shell);
                        return;
                    }
                if (--tries > 0)
                    display.timerExec(100, this);
            }
        });
    }
}
