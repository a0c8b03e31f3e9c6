/*
 * Shows the revisions computed by the change set page and decides whether the wizard may finish.
 * The revisions are fetched lazily. Each time the page becomes visible while fromUrl is null, it
 * copies the from URL, the revisions and the error message from the change set page. From then on,
 * fromUrl marks the copied list as current until setFromUrl(null) clears it. MergeWizard reads
 * getRevisions when Finish is pressed.
 */
package com.galroto.subversion.merge.wizards;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

/**
 * This wizard page lists the revisions of the change sets chosen on the change set page.
 */
public class MergeWizardChangeSetRevisionsPage extends WizardPage {

    private MergeWizardChangeSetPage changeSetPage;
    /**
     * The merge source that the revisions were retrieved for; null until they are, and cleared by
     * the change set page on every change.
     */
    private String fromUrl;
    /**
     * Starts as an empty array, so getRevisions never returns null, even before the page is shown.
     */
    private String[] revisions = new String[0];
    private List revisionList;

    public MergeWizardChangeSetRevisionsPage(String pageName, String title,
            ImageDescriptor titleImage, MergeWizardChangeSetPage changeSetPage) {
        super(pageName, title, titleImage);
        this.changeSetPage = changeSetPage;
        // Starts incomplete, so Finish stays disabled until revisions have been listed.
        setPageComplete(false);
    }

    public void createControl(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);
        outerContainer.setLayout(new GridLayout());
        outerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label revisionsLabel = new Label(outerContainer, SWT.NONE);
        revisionsLabel.setText("Revisions to merge:");

        revisionList = new List(outerContainer, SWT.BORDER | SWT.V_SCROLL);
        revisionList.setLayoutData(new GridData(GridData.FILL_BOTH));

        setControl(outerContainer);
    }

    /**
     * Retrieves the revisions when the page is shown and its from URL was cleared.
     */
    @Override
    public void setVisible(boolean visible) {
        // If the page is shown again without any change on the first page, it keeps its list
        // instead of asking the change set page again.
        if (visible && fromUrl == null) {
            fromUrl = changeSetPage.getFromUrl();
            revisions = changeSetPage.getRevisions();
            revisionList.setItems(revisions);
            setMessage("Revisions to merge from " + fromUrl);
            // Copies the first page's error, such as an artifact that could not be retrieved. A
            // null error there clears an earlier error here.
            setErrorMessage(changeSetPage.getErrorMessage());
            // With no revisions, for example when an artifact cannot be retrieved, the page stays
            // incomplete and Finish stays disabled.
            setPageComplete(revisions.length > 0);
        }
        // Called after the list is filled, so the page appears already showing its current
        // revisions.
        super.setVisible(visible);
    }

    public void setFromUrl(String fromUrl) {
        this.fromUrl = fromUrl;
        // Revisions listed for an earlier choice must not be merged.
        if (fromUrl == null)
            setPageComplete(false);
    }

    /**
     * @return the revisions to merge, in the order they are merged
     */
    public String[] getRevisions() {
        return revisions;
    }
}
