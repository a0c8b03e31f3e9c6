/*
 * Runs the whole wizard against real working copies. Each test picks the source and artifacts on
 * the first page, presses Next to the revisions page and then Finish. It then checks which of the
 * branch files r3 to r10 the merge brought into the working copy. The tests cover a full merge, an
 * unknown artifact that keeps Finish disabled until it is fixed, a failed merge, and several
 * resources merged relative to the source.
 */
package com.galroto.subversion.merge.wizards;

import static com.galroto.subversion.merge.Fixture.*;
import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.After;
import org.junit.Test;

public class MergeWizardTest {

    private WizardDialog dialog;
    private MergeWizardChangeSetPage page;

    /**
     * The artifacts are set just before Next, so the revisions page fetches a fresh list when it
     * becomes visible.
     */
    private MergeWizardChangeSetRevisionsPage next(String artifacts) {
        page.changeSetText.setText(artifacts);
        press(button(dialog.getShell(), IDialogConstants.NEXT_LABEL));
        return (MergeWizardChangeSetRevisionsPage) dialog.getCurrentPage();
    }

    private void open(String source, File... paths) {
        dialog = openWizard(paths);
        page = (MergeWizardChangeSetPage) dialog.getCurrentPage();
        page.fromCombo.setText(source);
    }

    @After
    public void close() {
        // Once a wizard has finished, its dialog is already closed and getShell returns null, so
        // only a dialog still open is closed here.
        if (dialog.getShell() != null)
            dialog.close();
    }

    /**
     * The files that the merge added to the working copy, of those that r3 to r10 added.
     */
    private String merged(File workingCopy) {
        StringBuilder merged = new StringBuilder();
        for (int r = 3; r <= 10; r++)
            if (new File(workingCopy, (r % 2 == 0 ? "a" : "b") + "/f" + r + ".txt").exists())
                merged.append(r).append(' ');
        return merged.toString().trim();
    }

    @Test
    public void finishMergesTheChangeSetRevisions() throws Exception {
        File workingCopy = checkout("trunk");
        open("/branches/b1", workingCopy);
        assertArrayEquals(new String[] { "4", "9", "10" }, next("T1 T2").getRevisions());
        press(button(dialog.getShell(), IDialogConstants.FINISH_LABEL));
        assertEquals(Window.OK, dialog.getReturnCode());
        // r4 brought a/f4.txt, r9 brought b/f9.txt and r10 brought a/f10.txt. No other revision's
        // file may appear.
        assertEquals("4 9 10", merged(workingCopy));
    }

    @Test
    public void anUnknownArtifactShowsTheErrorAndKeepsFinishDisabled() throws Exception {
        open("/branches/b1", checkout("trunk"));
        MergeWizardChangeSetRevisionsPage revisionsPage = next("T1 NONE");
        assertEquals("Unable to retrieve task NONE from " + tracker.getUrl() + ".", revisionsPage.getErrorMessage());
        // The revisions page copied the first page's error, and with no revisions listed the
        // wizard cannot finish.
        assertFalse(dialog.getCurrentPage().getWizard().canFinish());

        press(button(dialog.getShell(), IDialogConstants.BACK_LABEL));
        // Changing the artifacts cleared the revisions page's from URL, so the revisions page
        // fetches again and both the list and the error are renewed.
        assertArrayEquals(new String[] { "4", "9" }, next("T1").getRevisions());
        assertNull(revisionsPage.getErrorMessage());
        assertTrue(dialog.getCurrentPage().getWizard().canFinish());
    }

    @Test
    public void aFailedMergeKeepsTheWizardOpen() throws Exception {
        File workingCopy = checkout("trunk");
        open("/branches/b1", workingCopy);
        next("T1");
        // Without .svn the client cannot merge into the working copy, so performFinish logs the
        // failure and returns false.
        run("rm", "-rf", new File(workingCopy, ".svn").getPath());
        press(button(dialog.getShell(), IDialogConstants.FINISH_LABEL));
        assertFalse(dialog.getShell().isDisposed());
    }

    @Test
    public void severalResourcesMergeRelativeToTheSource() throws Exception {
        File trunk = checkout("trunk");
        // A resource without a URL is left out, and the others keep their own paths.
        File unversioned = new File(trunk, "c");
        unversioned.mkdir();
        open("/branches/b1", new File(trunk, "a"), unversioned, new File(trunk, "b"));
        // Only the button's state is set, with no event sent, before the page computes the URLs on
        // Next.
        page.relativeButton.setSelection(true);
        next("T1 T2");
        press(button(dialog.getShell(), IDialogConstants.FINISH_LABEL));
        // a receives f4 and f10 from /branches/b1/a, and b receives f9 from /branches/b1/b.
        assertEquals("4 9 10", merged(trunk));
    }
}
