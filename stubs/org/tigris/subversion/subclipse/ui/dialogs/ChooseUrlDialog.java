/*
 * Stand-in for Subclipse's repository URL chooser (Subclipse is not served): lists the folders of
 * the resource's repository, read with the svn client, and gives the URL of the chosen one.
 * Folders in or below "branches" and "tags" are listed only when asked for.
 */
package org.tigris.subversion.subclipse.ui.dialogs;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.svnclientadapter.ISVNDirEntry;
import org.tigris.subversion.svnclientadapter.SVNNodeKind;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public class ChooseUrlDialog extends Dialog {

    private IResource resource;
    private boolean includeBranchesAndTags;
    private String rootUrl;
    private List folderList;
    private String url;

    public ChooseUrlDialog(Shell shell, IResource resource) {
        super(shell);
        this.resource = resource;
    }

    public void setIncludeBranchesAndTags(boolean includeBranchesAndTags) {
        this.includeBranchesAndTags = includeBranchesAndTags;
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText("Choose URL");
        Composite composite = (Composite) super.createDialogArea(parent);
        // This stub shows a flat folder list, whereas Subclipse's dialog shows a browsable
        // repository tree.
        folderList = new List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 200;
        data.widthHint = 400;
        folderList.setLayoutData(data);
        try {
            ISVNLocalResource.Repository repository = SVNWorkspaceRoot.getSVNResourceFor(resource).getRepository();
            rootUrl = repository.getLocation();
            // The whole repository below the root is listed recursively at HEAD before the dialog
            // shows anything.
            ISVNDirEntry[] entries = repository.getSVNClient().getList(new SVNUrl(rootUrl), SVNRevision.HEAD, true);
            Arrays.sort(entries, Comparator.comparing(ISVNDirEntry::getPath));
            for (ISVNDirEntry entry : entries) {
                if (entry.getNodeKind() == SVNNodeKind.DIR && (includeBranchesAndTags
                        || !("/" + entry.getPath() + "/").matches(".*/(branches|tags)/.*"))) //$NON-NLS-1$
                    folderList.add("/" + entry.getPath());
            }
        } catch (Exception e) {
            new Label(composite, SWT.WRAP).setText(String.valueOf(e.getMessage()));
        }
        return composite;
    }

    protected void okPressed() {
        if (folderList.getSelectionCount() > 0)
            url = rootUrl + folderList.getSelection()[0];
        super.okPressed();
    }

    public String getUrl() {
        return url;
    }
}
