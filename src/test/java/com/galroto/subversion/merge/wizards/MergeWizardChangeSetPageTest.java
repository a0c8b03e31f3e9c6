/*
 * Tests the first wizard page through its package-visible widgets, using real working copies and
 * the tracker folders registered by Fixture. It covers the suggested merge source and the URL
 * chooser, source URLs for several resources, when the page is complete, the task repository list
 * and artifact selection, and how artifacts become revisions. Each test opens the wizard on fresh
 * checkouts and closes it afterwards.
 */
package com.galroto.subversion.merge.wizards;

import static com.galroto.subversion.merge.Fixture.*;
import static org.junit.Assert.*;

import com.galroto.subversion.merge.Activator;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.tasks.ui.TasksUiPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.junit.After;
import org.junit.Test;

public class MergeWizardChangeSetPageTest {

    private WizardDialog dialog;
    private MergeWizardChangeSetPage page;

    private void open(File... paths) {
        dialog = openWizard(paths);
        page = (MergeWizardChangeSetPage) dialog.getCurrentPage();
    }

    @After
    public void close() {
        dialog.close();
    }

    @Test
    public void suggestsTheMergeSourceAndTheUrlChooserPicksAnother() throws Exception {
        open(checkout("branches/b1"));
        // branches/b1 was copied from trunk, so /trunk is suggested first. The combo shows paths
        // relative to the repository root, and getFromUrl adds the root in front.
        assertEquals("/trunk", page.fromCombo.getItem(0));
        assertEquals(root + "/trunk", page.getFromUrl());
        // A full URL typed into the combo is used as it stands.
        page.fromCombo.setText(root + "/tags");
        assertEquals(root + "/tags", page.getFromUrl());

        // The chooser blocks inside press, so its handler is set up first. It picks /branches/b1
        // from the chooser's list.
        whenShellOpens("Choose URL", chooser -> {
            find(chooser, List.class).get(0).setSelection(new String[] { "/branches/b1" });
            press(button(chooser, IDialogConstants.OK_LABEL));
        });
        press(button(dialog.getShell(), "&Select..."));
        assertEquals("/branches/b1", page.fromCombo.getText());
        assertEquals(root + "/branches/b1", page.getFromUrl());
    }

    @Test
    public void severalResourcesMergeFromTheSourceOrRelativeToIt() throws Exception {
        File trunk = checkout("trunk");
        open(new File(trunk, "a"), new File(trunk, "b"));
        // trunk has no merge source to suggest: the common root is offered.
        assertEquals("/trunk", page.fromCombo.getText());
        page.fromCombo.setText("/branches/b1");
        Table table = page.viewer.getTable();

        // Turning relative mode off, with the event sent, makes every resource use the source
        // itself, so b maps to /branches/b1.
        page.relativeButton.setSelection(false);
        page.relativeButton.notifyListeners(SWT.Selection, new Event());
        assertEquals("b [/branches/b1]", table.getItem(1).getText());
        assertEquals(root + "/branches/b1", page.getUrls()[1].toString());

        // With relative mode on, each resource appends its own path under trunk: a maps to
        // /branches/b1/a and b to /branches/b1/b.
        press(page.relativeButton);
        assertEquals("a [/branches/b1/a]", table.getItem(0).getText());
        assertEquals(root + "/branches/b1/b", page.getUrls()[1].toString());
        // The relative choice is stored in the plug-in's dialog settings, so the next wizard
        // starts with it.
        assertTrue(Activator.getDefault().getDialogSettings().getBoolean("MergeWizard.relativePath"));
    }

    @Test
    public void completeOnlyWithSourceRepositoryArtifactsAndAValidUrl() throws Exception {
        open(checkout("trunk"));
        assertFalse(page.isPageComplete());
        page.changeSetText.setText("T1");
        assertTrue(page.isPageComplete());
        // A blank source, or text that is not a URL, makes the page incomplete whatever the
        // artifacts are.
        page.fromCombo.setText(" ");
        assertFalse(page.isPageComplete());
        page.fromCombo.setText("nonsense:/trunk");
        assertFalse(page.isPageComplete());
        page.fromCombo.setText(root + "/trunk");
        assertTrue(page.isPageComplete());
    }

    @Test
    public void listsTheTrackerRepositoriesAndSelectsArtifacts() throws Exception {
        open(checkout("trunk"));
        // Both registered task repositories are listed, and the first tracker repository is chosen
        // by default.
        assertEquals(2, page.repositoryCombo.getItemCount());
        assertTrue(page.repositoryCombo.indexOf(galrotoTracker.getUrl()) >= 0);
        assertEquals(tracker.getUrl(), page.repositoryCombo.getText());

        whenShellOpens("Select Artifacts", selection -> {
            // Selecting every row gives the keys in sorted order, joined by single spaces.
            find(selection, Table.class).get(0).selectAll();
            press(button(selection, IDialogConstants.OK_LABEL));
        });
        press(button(dialog.getShell(), "Se&lect..."));
        assertEquals("T1 T2", page.changeSetText.getText());
    }

    @Test
    public void withNoTaskRepositoryTheArtifactSelectionDoesNothing() throws Exception {
        TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
        String repositoriesFile = new File(dir, "repositories.xml").getPath();
        // Both repositories are removed for this test and put back in finally, so later tests
        // still find them.
        manager.removeRepository(tracker, repositoriesFile);
        manager.removeRepository(galrotoTracker, repositoriesFile);
        try {
            open(checkout("trunk"));
            press(button(dialog.getShell(), "Se&lect..."));
            assertEquals("", page.changeSetText.getText());
        } finally {
            manager.addRepository(tracker, repositoriesFile);
            manager.addRepository(galrotoTracker, repositoriesFile);
        }
    }

    @Test
    public void revisionsOfTheSourceRepositoryOnceEachInNumericOrder() throws Exception {
        open(checkout("trunk"));
        page.fromCombo.setText("/branches/b1");
        // T1 gives 4 and 9, and T2 gives 10 and 9 plus a revision of another repository. Each
        // number is kept once, sorted as a number, so 10 comes after 9.
        page.changeSetText.setText("T1 T2");
        assertArrayEquals(new String[] { "4", "9", "10" }, page.getRevisions());

        page.repositoryCombo.select(page.repositoryCombo.indexOf(galrotoTracker.getUrl()));
        // G2 lists 10 and then 5, and G1 lists 5. Neither the typed order nor the order of the
        // file lines changes the result.
        page.changeSetText.setText("G2 G1");
        assertArrayEquals(new String[] { "5", "10" }, page.getRevisions());
    }

    @Test
    public void aTaskThatCannotBeRetrievedEmptiesTheRevisions() throws Exception {
        open(checkout("trunk"));
        // Each repository gets one of its own tasks, a task of the other repository, and an
        // unknown key. The error names the first task that cannot be retrieved, not NONE.
        for (String[] repositoryAndTask : new String[][] { { tracker.getUrl(), "T1", "G1" },
                { galrotoTracker.getUrl(), "G1", "T1" } }) {
            page.repositoryCombo.select(page.repositoryCombo.indexOf(repositoryAndTask[0]));
            page.changeSetText.setText(repositoryAndTask[1] + " " + repositoryAndTask[2] + " NONE");
            assertEquals(0, page.getRevisions().length);
            assertEquals("Unable to retrieve task " + repositoryAndTask[2] + " from " + repositoryAndTask[0] + ".",
                    page.getErrorMessage());
            // Leaving only the task's own key clears the error and brings the revisions back.
            page.changeSetText.setText(repositoryAndTask[1]);
            assertTrue(page.getRevisions().length > 0);
            assertNull(page.getErrorMessage());
        }
    }
}
