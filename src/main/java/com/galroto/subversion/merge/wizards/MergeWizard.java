/*
 * Shows the change set page and then the revisions page. On Finish, it merges each listed revision
 * into each chosen resource, using the Subversion client of that resource's repository. The change
 * set page supplies the merge resources and their source URLs as two parallel arrays. The
 * revisions page supplies the revision numbers. addPages links the two pages so that a change on
 * the first page can reset the second.
 */
package com.galroto.subversion.merge.wizards;

import com.galroto.subversion.merge.Activator;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.wizard.Wizard;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * Merges the change sets defined by tracker artifacts into the working copies of the resources.
 */
public class MergeWizard extends Wizard {

    private IResource[] resources;
    private MergeWizardChangeSetPage changeSetPage;
    private MergeWizardChangeSetRevisionsPage changeSetRevisionsPage;

    public MergeWizard(IResource[] resources) {
        this.resources = resources;
        setWindowTitle("Merge Change Sets");
        // The pages run their work through getContainer().run.
        setNeedsProgressMonitor(true);
    }

    public void addPages() {
        changeSetPage = new MergeWizardChangeSetPage("changeSetPage", //$NON-NLS-1$
                "Select merge source and change sets", null);
        addPage(changeSetPage);
        changeSetRevisionsPage = new MergeWizardChangeSetRevisionsPage("changeSetRevisionsPage", //$NON-NLS-1$
                "Change set revisions", null, changeSetPage);
        addPage(changeSetRevisionsPage);
        // Lets the change set page clear the revisions page's from URL whenever its choice
        // changes.
        changeSetPage.setChangeSetRevisionsPage(changeSetRevisionsPage);
    }

    /**
     * Merges each revision r, in the listed order, as the change r-1:r from the source URL of each
     * resource that has one into its working copy.
     */
    public boolean performFinish() {
        try {
            SVNUrl[] urls = changeSetPage.getUrls();
            IResource[] mergeResources = changeSetPage.getMergeResources();
            // Revisions form the outer loop and resources the inner one, so every resource
            // receives r4 before any resource receives r9.
            for (String revision : changeSetRevisionsPage.getRevisions()) {
                // A revision that is not a number throws here. The catch below then stops the
                // merge, and merges already done stay in the working copies.
                long number = Long.parseLong(revision);
                for (int i = 0; i < mergeResources.length; i++) {
                    // Each resource uses the client of its own repository. urls[i] must belong to
                    // mergeResources[i], so both arrays have to keep the same order.
                    ISVNClientAdapter svnClient = SVNWorkspaceRoot.getSVNResourceFor(mergeResources[i])
                            .getRepository().getSVNClient();
                    // For revision 9 the range is 8 to 9, which is exactly the change committed in
                    // r9.
                    svnClient.merge(urls[i], new SVNRevision.Number(number - 1), urls[i],
                            new SVNRevision.Number(number), mergeResources[i].getLocation().toFile(), false, true);
                }
            }
        } catch (Exception e) {
            // The failure is logged, and returning false keeps the wizard open, as the tests
            // expect.
            Activator.handleError(e);
            return false;
        }
        return true;
    }

    public IResource getResource() {
        // Assumes the wizard was given at least one resource.
        return resources[0];
    }

    public IResource[] getResources() {
        return resources;
    }
}
