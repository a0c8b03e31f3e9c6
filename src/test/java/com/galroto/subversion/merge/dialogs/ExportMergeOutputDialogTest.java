/*
 * Drives ExportMergeOutputDialog without blocking and checks what it reports: the chosen output,
 * the file, the trimmed attachment description, when OK is enabled, the overwrite question for an
 * existing file, and which choice a new dialog preselects. Choices are made through the radio
 * buttons labelled with the Messages texts, and each open builds a fresh dialog.
 */
package com.galroto.subversion.merge.dialogs;

import static com.galroto.subversion.merge.Fixture.*;
import static org.junit.Assert.*;

import com.galroto.subversion.merge.MergeOutput;
import com.galroto.subversion.merge.Messages;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class ExportMergeOutputDialogTest {

    private ExportMergeOutputDialog dialog;

    private Shell open() {
        // Closing the previous dialog lets one test open several in turn. The last one is closed
        // after the test.
        if (dialog != null)
            dialog.close();
        // The resource is named x, which is why the attachment test expects the default
        // description "x.mrg".
        dialog = new ExportMergeOutputDialog(new Shell(display), new MergeOutput(IResource.forFile(new File(dir, "x"))));
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog.getShell();
    }

    @After
    public void close() {
        dialog.close();
    }

    private Text text(int index) {
        // Lookup is by position in widget-tree order: index 0 is the file path field and index 1
        // the attachment description.
        return find(dialog.getShell(), Text.class).get(index);
    }

    private Button ok() {
        return button(dialog.getShell(), IDialogConstants.OK_LABEL);
    }

    @Test
    public void eachChoiceComesBack() {
        press(button(open(), Messages.ExportMergeOutputDialog_clipboard));
        press(ok());
        assertEquals(ExportMergeOutputDialog.CLIPBOARD, dialog.getOutput());

        press(button(open(), Messages.ExportMergeOutputDialog_fileSystem));
        text(0).setText(new File(dir, "out.mrg").getPath());
        press(ok());
        assertEquals(ExportMergeOutputDialog.FILESYSTEM, dialog.getOutput());
        assertEquals(new File(dir, "out.mrg"), dialog.getFile());

        press(button(open(), Messages.ExportMergeOutputDialog_attach));
        assertEquals("x.mrg", text(1).getText());
        // Surrounding spaces are typed on purpose, because the description is reported trimmed, as
        // "notes".
        text(1).setText(" notes ");
        press(ok());
        assertEquals(ExportMergeOutputDialog.ATTACHMENT, dialog.getOutput());
        assertEquals("notes", dialog.getAttachmentDescription());

        press(button(open(), Messages.ExportMergeOutputDialog_newTask));
        press(ok());
        assertEquals(ExportMergeOutputDialog.NEW_TASK, dialog.getOutput());
        // The new-task choice needs no field filled in to close with OK.
        assertEquals(Window.OK, dialog.getReturnCode());
    }

    @Test
    public void okNeedsAnAbsolutePathInAnExistingFolderOrADescription() {
        press(button(open(), Messages.ExportMergeOutputDialog_fileSystem));
        assertFalse(ok().isEnabled());
        // Each text below is rejected in turn: a relative path, a path inside a missing folder,
        // and an existing folder. Only an absolute path to a file in dir enables OK.
        text(0).setText("out.mrg");
        assertFalse(ok().isEnabled());
        text(0).setText(new File(dir, "missing/out.mrg").getPath());
        assertFalse(ok().isEnabled());
        text(0).setText(dir.getPath());
        assertFalse(ok().isEnabled());
        text(0).setText(new File(dir, "out.mrg").getPath());
        assertTrue(ok().isEnabled());

        // Switching the choice re-checks OK against the other field, where a description of only
        // spaces counts as empty.
        press(button(dialog.getShell(), Messages.ExportMergeOutputDialog_attach));
        text(1).setText("  ");
        assertFalse(ok().isEnabled());
        text(1).setText("d");
        assertTrue(ok().isEnabled());
    }

    @Test
    public void anExistingFileAsksToOverwrite() throws Exception {
        File existing = new File(dir, "existing.mrg");
        existing.createNewFile();
        press(button(open(), Messages.ExportMergeOutputDialog_fileSystem));
        text(0).setText(existing.getPath());
        // Set up before press, because the question blocks inside it. Cancel leaves the export
        // dialog open.
        whenShellOpens(Messages.ExportMergeOutputDialog_confirmOverwrite,
                question -> press(button(question, IDialogConstants.CANCEL_LABEL)));
        press(ok());
        assertFalse(dialog.getShell().isDisposed());

        // Yes accepts the existing file, and the dialog closes with OK.
        whenShellOpens(Messages.ExportMergeOutputDialog_confirmOverwrite,
                question -> press(button(question, IDialogConstants.YES_LABEL)));
        press(ok());
        assertEquals(Window.OK, dialog.getReturnCode());
        assertEquals(existing, dialog.getFile());
    }

    @Test
    public void theLastChoiceIsPreselectedAlsoAfterCancel() {
        press(button(open(), Messages.ExportMergeOutputDialog_attach));
        // The choice is remembered even though Cancel, not OK, ends the dialog.
        press(button(dialog.getShell(), IDialogConstants.CANCEL_LABEL));
        open();
        assertTrue(button(dialog.getShell(), Messages.ExportMergeOutputDialog_attach).getSelection());
        // The selected choice enables only its own field.
        assertTrue(text(1).isEnabled());
        assertFalse(text(0).isEnabled());

        // This choice is also remembered when open closes the dialog without any button being
        // pressed. The file system choice starts with no path, so OK starts disabled.
        press(button(dialog.getShell(), Messages.ExportMergeOutputDialog_fileSystem));
        open();
        assertTrue(button(dialog.getShell(), Messages.ExportMergeOutputDialog_fileSystem).getSelection());
        assertFalse(ok().isEnabled());
    }
}
