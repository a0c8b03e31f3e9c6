/*
 * Lets the user pick a merge source URL, a task repository and a space-separated list of
 * artifacts, and turns those artifacts into a sorted list of revisions. The source can be typed as
 * a full URL or as a path starting with "/" relative to repositoryLocation; modify listeners keep
 * fromUrl in step with the combo. For several selected resources, getCommonRoot finds the URL root
 * they share and builds one MergeResource per URL, which the table shows and getUrls and
 * getMergeResources return in the same order. Revisions are fetched per artifact through one of
 * two tracker connector kinds, keeping only commits whose root URL is a case-insensitive prefix of
 * fromUrl. setChangeSetRevisionsPage must be called before any field is edited, and
 * initializeLocations runs the first time the page is shown.
 */
package com.galroto.subversion.merge.wizards;

import com.galroto.ee.tracker.core.ArtifactCommitUtil;
import com.galroto.subversion.merge.Activator;
import com.galroto.subversion.merge.dialogs.TaskSelectionDialog;
import com.galroto.tracker.mylyn.internal.common.SubversionCommit;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.RepositoryTaskData;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.tasks.ui.TasksUiPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.subclipse.ui.dialogs.ChooseUrlDialog;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNRevision;
import org.tigris.subversion.svnclientadapter.SVNUrl;

/**
 * <p>
 * This wizard page lets the user choose the merge source and the tracker
 * artifacts whose change sets are to be merged.
 *
 */
public class MergeWizardChangeSetPage extends WizardPage {
        
    /**
     * Holds the source as a full URL or as a repository-relative path starting with "/"; the
     * modify listener turns either form into fromUrl.
     */
    Combo fromCombo;
    Combo repositoryCombo;
    Text changeSetText;
    /**
     * Assigned from the wizard in getRepositories and again in initializeLocations; it is the
     * resource whose SVN status and repository supply fromUrl and repositoryLocation.
     */
    IResource resource;
    IResource[] resources;
    private ISVNLocalResource svnResource;
    /**
     * Stays null until initializeLocations reads the resource's URL or the combo is edited;
     * setVisible treats null as "locations not loaded yet".
     */
    String fromUrl;
    /**
     * Root URL of the SVN repository, set in initializeLocations; its length is cut from full URLs
     * to show them as "/path" in fromCombo.
     */
    String repositoryLocation;
    
    /**
     * Must be set before the first edit of any field, because each modify listener calls
     * setFromUrl(null) on it.
     */
    private MergeWizardChangeSetRevisionsPage changeSetRevisionsPage;

    /**
     * Items are added to repositoryCombo in this array's order, so the combo's selection index is
     * used directly as an index into this array.
     */
    TaskRepository[] repositories;
    private TaskRepository defaultRepository;
    /**
     * URLs suggested by the SVN client as merge sources; null when the suggestion failed, which
     * makes initializeLocations fall back to commonRoot.
     */
    private String[] mergeInfoPaths;
    /**
     * URLs of the resources whose status gave a URL, in resource order; resources with no URL or a
     * failed status are absent.
     */
    private String[] urlStrings;
    private String commonRoot;
    /**
     * Built by getCommonRoot only when more than one URL was found; it is both the table's content
     * and the basis of getUrls.
     */
    private MergeResource[] mergeResources;
    
    /**
     * Set only by the revision retrieval methods when an artifact cannot be fetched, and reset to
     * null at the start of each retrieval.
     */
    private String errorMessage;
    
    /**
     * Created only when more than one resource is selected, so it stays null for a single
     * resource.
     */
    Button relativeButton;
    
    /**
     * Dialog settings for persistence
     */
    IDialogSettings settings;
    
    private Table table;
    TableViewer viewer;
    /**
     * Parallel to columnLayouts: index i of each array describes the same table column.
     */
    private String[] columnHeaders = new String[] { "Resource"};

    private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(100, 100, true)};


    public MergeWizardChangeSetPage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
        // Plugin-wide dialog settings; this page stores the relative-path checkbox state under
        // "MergeWizard.relativePath".
        settings = Activator.getDefault().getDialogSettings();
    }

    /*
     * (non-Javadoc)
     * Method declared on IDialogPage.
     */
    public void createControl(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Three columns: a label, a field that takes the spare width, and a button.
        layout.numColumns = 3;
        outerContainer.setLayout(layout);
        outerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label fromLabel = new Label(outerContainer, SWT.NONE);
        fromLabel.setText("Merge &from:");
        
        fromCombo = new Combo(outerContainer, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        fromCombo.setLayoutData(data);
        fromCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                // The slash test uses the untrimmed text, so a leading space makes the entry count
                // as a full URL. Example: with repositoryLocation R and text "/trunk", fromUrl
                // becomes R + "/trunk".
                if (fromCombo.getText().startsWith("/"))
                    fromUrl = repositoryLocation + fromCombo.getText().trim();
                else
                    fromUrl = fromCombo.getText().trim();
                // canFinish runs on every edit, so the Next/Finish state and any "Invalid URL"
                // message follow the typed text.
                setPageComplete(canFinish());
                changeSetRevisionsPage.setFromUrl(null);
            }
        });
        
        Button selectFromButton = new Button(outerContainer, SWT.PUSH);
        selectFromButton.setText("&Select...");
        selectFromButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ChooseUrlDialog dialog = new ChooseUrlDialog(
                        MergeWizardChangeSetPage.this.getShell(),
                        MergeWizardChangeSetPage.this.resource);
                // Branches and tags are offered only when one resource is being merged.
                dialog.setIncludeBranchesAndTags(resources.length == 1);                
                if (dialog.open() == ChooseUrlDialog.OK) {
                    if (dialog.getUrl() != null) {
                        fromUrl = dialog.getUrl();
                        // Shows the chosen URL relative to the repository root by dropping
                        // repositoryLocation's length. Example: a chosen URL R + "/branches/b"
                        // shows "/branches/b", and the modify listener then rebuilds the same
                        // fromUrl from it.
                        fromCombo.setText(fromUrl.substring(repositoryLocation.length()));
                    }
                }
            }
        });
        
        // The wizard's resources are read here, before getCommonRoot, which needs them to build
        // mergeResources for the table.
        MergeWizard wizard = (MergeWizard) getWizard();
        resources = wizard.getResources();
        commonRoot = getCommonRoot();
        if (resources.length > 1) {            
            relativeButton = new Button(outerContainer, SWT.CHECK);
            relativeButton.setText("Merge relative to from &path");
            data = new GridData();
            data.horizontalSpan = 3;            
            relativeButton.setLayoutData(data);
            // Restores the checkbox from the saved setting; a missing key reads as false.
            relativeButton.setSelection(
                    settings.getBoolean("MergeWizard.relativePath"));
            relativeButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Saves the choice at once and refreshes, because each row's label text
                    // depends on whether the box is checked.
                    settings.put("MergeWizard.relativePath", relativeButton.getSelection());
                    viewer.refresh();
                }
            });                        
            
            Label resourcesLabel = new Label(outerContainer, SWT.NONE);
            resourcesLabel.setText("Resources: [/path/to/merge]");
            data = new GridData();
            data.horizontalSpan = 3;
            resourcesLabel.setLayoutData(data);

            table = new Table(outerContainer, SWT.H_SCROLL
                    | SWT.V_SCROLL | SWT.BORDER);
            table.setLinesVisible(false);
            table.setHeaderVisible(false);
            data = new GridData(GridData.FILL_HORIZONTAL);
            data.heightHint = 85;
            data.horizontalSpan = 3;
            table.setLayoutData(data);

            TableLayout tableLayout = new TableLayout();
            table.setLayout(tableLayout);

            viewer = new TableViewer(table);
            viewer.setContentProvider(new MergeContentProvider());
            ILabelDecorator decorator = PlatformUI.getWorkbench()
                    .getDecoratorManager().getLabelDecorator();
            // Wraps MergeLabelProvider with the workbench decorator so each row's icon carries the
            // resource's decorations.
            viewer.setLabelProvider(new TableDecoratingLabelProvider(this, new MergeLabelProvider(this), decorator));

            for (int i = 0; i < columnHeaders.length; i++) {
                tableLayout.addColumnData(columnLayouts[i]);
                TableColumn tc = new TableColumn(table, SWT.NONE, i);
                tc.setResizable(columnLayouts[i].resizable);
                tc.setText(columnHeaders[i]);
            }

            // The input is the page itself; MergeContentProvider ignores it and returns
            // mergeResources.
            viewer.setInput(this);
        }
                
        Group changeSetGroup = new Group(outerContainer, SWT.NONE);
        changeSetGroup.setText("Change sets:");
        GridLayout changeSetLayout = new GridLayout();
        changeSetLayout.numColumns = 3;
        changeSetGroup.setLayout(changeSetLayout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 3;
        changeSetGroup.setLayoutData(data);

        Label repositoryLabel = new Label(changeSetGroup, SWT.NONE);
        repositoryLabel.setText("&Repository:");
        
        repositoryCombo = new Combo(changeSetGroup, SWT.READ_ONLY);
        data = new GridData(GridData.FILL_HORIZONTAL);
        repositoryCombo.setLayoutData(data);
        
        repositories = getRepositories();
        for (int i = 0; i < repositories.length; i++)
            repositoryCombo.add(repositories[i].getUrl());
        // The default tracker repository is preferred, then the first listed one; with no
        // repositories the combo stays empty and canFinish returns false.
        if (defaultRepository != null)
            repositoryCombo.setText(defaultRepository.getUrl());
        else if (repositories.length > 0)
            repositoryCombo.setText(repositories[0].getUrl());
        
        // Empty label fills the third grid cell of the repository row.
        new Label(changeSetGroup, SWT.NONE);
        
        repositoryCombo.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                setPageComplete(canFinish());
            }
        });

        Label changeSetLabel = new Label(changeSetGroup, SWT.NONE);
        changeSetLabel.setText("&Artifacts:");

        changeSetText = new Text(changeSetGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        changeSetText.setLayoutData(data);

        Button selectButton = new Button(changeSetGroup, SWT.NONE | SWT.PUSH);
        selectButton.setText("Se&lect...");
        selectButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // The selection index is -1 when the combo has no selected item.
                int index = repositoryCombo.getSelectionIndex();
                // With no task repository there is nothing to select from.
                if (index < 0)
                    return;
                TaskRepository repository = repositories[index];
                TaskSelectionDialog dialog = new TaskSelectionDialog(
                        MergeWizardChangeSetPage.this.getShell(),
                        repository, true);
                // Cancel or an empty selection leaves the artifact text unchanged.
                if (dialog.open() == TaskSelectionDialog.CANCEL)
                    return;
                if (dialog.isSelectionEmpty())
                    return;
                
                // Replaces the whole artifact text with the dialog's selection string.
                changeSetText.setText(dialog.getSelection());
            }
        });
        
        // Filler in the first column so the note starts under the artifact text field and spans
        // two columns.
        new Label(changeSetGroup, SWT.NONE);

        Label label = new Label(changeSetGroup, SWT.LEFT | SWT.WRAP);
        label
                .setText("Note, change sets are defined by your tracker artifacts.  Separate multiple artifacts with a space.");
        data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.horizontalIndent = 0;
        data.grabExcessHorizontalSpace = true;
        data.widthHint = 400;
        data.horizontalSpan = 2;
        label.setLayoutData(data);

        // Evaluated once before the shared listener is attached; with empty fields the page starts
        // incomplete.
        setPageComplete(canFinish());
        setMessage("Specify the artifact(s) containing the changes to merge");
        
        // Shared by the three fields. For fromCombo it also refreshes the table, since every row
        // label embeds the combo's text.
        ModifyListener modifyListener = new ModifyListener() { 
            public void modifyText(ModifyEvent e) {
                if (e.getSource() == fromCombo) {
                    if (viewer != null)
                        viewer.refresh();
                }
                
                setPageComplete(canFinish());
                changeSetRevisionsPage.setFromUrl(null);
            }            
        };
        fromCombo.addModifyListener(modifyListener);
        changeSetText.addModifyListener(modifyListener);
        repositoryCombo.addModifyListener(modifyListener);
        
        setControl(outerContainer);
    }
    
    /**
     * Returns the combo text as typed, which may be a repository-relative path, unlike getFromUrl,
     * which returns the full URL.
     */
    public String getMergeFrom() {
        return fromCombo.getText().trim();
    }

    /**
     * Clears any earlier error first so a stale "Invalid URL" disappears. Empty fields only make
     * the page incomplete; the URL check is the one case that also sets an error.
     */
    final boolean canFinish() {
        setErrorMessage(null);
        if (fromCombo.getText().trim().length() == 0)
            return false;
        if (repositoryCombo.getText().trim().length() == 0)
            return false;
        if (changeSetText.getText().trim().length() == 0)
            return false;
        if (!validateUrl()) {
            setErrorMessage("Invalid URL");
            return false;
        }
        return true;
    }
    
    private boolean validateUrl() {
        // Repository-relative paths pass without checking; any other text must parse as a
        // java.net.URL. Example: "/branches/b" passes, while "trunk" fails because it has no
        // protocol.
        if (!fromCombo.getText().startsWith("/")) { //$NON-NLS-1$
            try {
                new URL(fromCombo.getText().trim());
            } catch (MalformedURLException e) {
                return false;
            }
        }
        return true;        
    }

    /**
     * @return Returns the from URL
     */
    public String getFromUrl() {
        return fromUrl;
    }

    /**
     * Loads the merge source locations the first time the page is shown.
     */
    @Override
    public void setVisible(boolean visible) {
        // Runs only while fromUrl is null, so returning to the page keeps what the user entered.
        if (visible && fromUrl == null) {
            initializeLocations();
        }
        // The locations are loaded before the page becomes visible, so the combo is already filled
        // when it appears.
        super.setVisible(visible);
    }

    private void initializeLocations() {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                monitor.setTaskName("Retrieving merge source information");
                monitor.beginTask("Retrieving merge source information", 3);

                MergeWizard wizard = (MergeWizard) getWizard();
                resource = wizard.getResource();
                resources = wizard.getResources();
                // The SVN view of the wizard's single resource supplies both the current URL and
                // the repository used below.
                svnResource = SVNWorkspaceRoot
                        .getSVNResourceFor(resource);
                // Reset so that a failed suggestion leaves null and triggers the commonRoot
                // fallback after the run.
                mergeInfoPaths = null;
                try {
                    // If the status cannot be read, the error is reported and fromUrl keeps its
                    // previous value.
                    fromUrl = svnResource.getStatus().getUrlString();
                } catch (Exception e) {
                    Activator.handleError(e);
                }
                monitor.worked(1);
                // Must be set before the combo items are built below, since every item is cut by
                // this length.
                repositoryLocation = svnResource.getRepository().getLocation();
                try {
                    ISVNClientAdapter svnClient = svnResource.getRepository()
                            .getSVNClient();
                    try {
                        // Asks the SVN client which sources could be merged into the common root
                        // at HEAD.
                        mergeInfoPaths = svnClient.suggestMergeSources(
                                new SVNUrl(commonRoot), SVNRevision.HEAD);
                    } catch (Exception e) {
                        Activator.handleError(e);
                    }
                    monitor.worked(1);
                } catch (Exception e) {
                    Activator.handleError(e);
                }
                monitor.done();
            }
        };

        try {
            // JFace runs the runnable in the UI thread (fork false) with no cancel button
            // (cancelable false), so the fields it sets are ready when run returns.
            getContainer().run(false, false, runnable);
        } catch (Exception e) {
            Activator.handleError(e);
        }

        // Each suggestion is shown relative to the repository root; if there were none, the common
        // root itself becomes the only entry.
        boolean valueAdded = false;
        if (mergeInfoPaths != null) {
            for (int i = 0; i < mergeInfoPaths.length; i++) {
                fromCombo.add(mergeInfoPaths[i].substring(repositoryLocation
                        .length()));
                valueAdded = true;
            }
        }
        if (valueAdded == false) {
            fromCombo.add(commonRoot
                    .substring(repositoryLocation.length()));
        }
        // Making the first item the text fires the modify listeners, which set fromUrl to
        // repositoryLocation plus that item.
        if (fromCombo.getItemCount() > 0)
            fromCombo.setText(fromCombo.getItem(0));
    }
    
    /**
     * @return the changeSets
     */
    public String getChangeSets() {
        return changeSetText.getText().trim();
    }
    
    private TaskRepository[] getRepositories() {
        MergeWizard wizard = (MergeWizard) getWizard();
        // Sets resource as a side effect before the repositories are read.
        resource = wizard.getResource();

        ArrayList<TaskRepository> trackerRepositories = new ArrayList<TaskRepository>();
        TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
        // Without a repository manager the page offers no repositories.
        if (manager == null)
            return new TaskRepository[0];

        defaultRepository = manager.getDefaultRepository("tracker"); //$NON-NLS-1$
        List repositoryList = manager.getAllRepositories();
        // Keeps only repositories of the two tracker connector kinds, in the manager's order.
        for (Iterator iter = repositoryList.iterator(); iter.hasNext();) {
            TaskRepository repository = (TaskRepository) iter.next();
            if (repository.getConnectorKind().equals("tracker")) //$NON-NLS-1$
                trackerRepositories.add(repository);
            else if (repository.getConnectorKind()
                    .equals("galroto.tracker")) { //$NON-NLS-1$
                trackerRepositories.add(repository);
            }
        }
        TaskRepository[] repositoryArray = new TaskRepository[trackerRepositories
                .size()];
        trackerRepositories.toArray(repositoryArray);
        return repositoryArray;
    }
    
    public IResource[] getResources() {
        return resources;
    }
    
    /**
     * Parses fromUrl; a malformed or null value is reported through the activator and null is
     * returned.
     */
    public SVNUrl getUrl() {
        SVNUrl url = null;
        try {
            url = new SVNUrl(fromUrl);
        } catch (MalformedURLException e) {
            Activator.handleError(e);
        }
        return url;
    }
    
    /**
     * One resource gets one URL, fromUrl. Several resources get one URL per mergeResources entry,
     * in getMergeResources order: fromUrl itself when the box is unchecked, otherwise fromUrl plus
     * "/" plus the partial path, adding the slash only if fromUrl lacks one. Example: fromUrl R +
     * "/branches/b" and partial path "proj/src" give R + "/branches/b/proj/src". A malformed
     * result leaves null at that index.
     */
    public SVNUrl[] getUrls() {
        if (resources.length == 1) {
            return new SVNUrl[] { getUrl() };
        } else {
            SVNUrl[] urls = new SVNUrl[mergeResources.length];
            for (int i = 0; i < mergeResources.length; i++) {
                try {
                    if (relativeButton != null
                            && relativeButton.getSelection() == false)
                        urls[i] = new SVNUrl(fromUrl);
                    else if (fromUrl.endsWith("/"))
                        urls[i] = new SVNUrl(fromUrl
                                + mergeResources[i].getPartialPath());
                    else
                        urls[i] = new SVNUrl(fromUrl + "/"
                                + mergeResources[i].getPartialPath());
                } catch (MalformedURLException e) {
                    Activator.handleError(e);
                }
            }
            return urls;
        }
    }
    
    public IResource getResource() {
        return resource;
    }

    /**
     * @return the resources to merge into, in the order of getUrls
     */
    IResource[] getMergeResources() {
        // A single resource is merged into as is, with no MergeResource wrapper.
        if (resources.length == 1)
            return resources;
        IResource[] mergeTargets = new IResource[mergeResources.length];
        for (int i = 0; i < mergeResources.length; i++)
            mergeTargets[i] = mergeResources[i].getResource();
        return mergeTargets;
    }
    
    public void setChangeSetRevisionsPage(MergeWizardChangeSetRevisionsPage changeSetRevisionsPage) {
        this.changeSetRevisionsPage = changeSetRevisionsPage;
    }
    
    /**
     * Builds the commit lookup from the selected repository's URL, user name and password, so a
     * repository must be selected. Splitting on single spaces turns runs of spaces into empty
     * tokens, which the loop skips. For each artifact it keeps the revisions of every commit-map
     * key that is a case-insensitive prefix of fromUrl, dropping duplicates. Example: key R +
     * "/branches/b" with revisions {"12", "9"} and fromUrl R + "/branches/b/proj" gives "9", "12"
     * after sorting.
     */
    private String[] getSfeeRevisions() {
        errorMessage = null;
        TaskRepository repository = repositories[repositoryCombo.getSelectionIndex()];
        ArtifactCommitUtil artifactCommitUtil = new ArtifactCommitUtil(repository.getUrl(),
                repository.getUserName(),
                repository.getPassword());
        final String[] tasks = changeSetText.getText().trim().split(" ");
        ArrayList<String> revisionArray = new ArrayList<String>();
        
        // collect the revisions one task at a time      
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                monitor.setTaskName("Retrieving change set revisions");
                monitor.beginTask("Retrieving change set revisions",
                        tasks.length);
                for (int i = 0; i < tasks.length; i++) {
                    if (tasks[i].trim().length() > 0) {
                        try {
                            monitor.subTask("for " + tasks[i] + ". . .");
                            Map commitMap = artifactCommitUtil
                            .getTrackerTaskCommits(tasks[i]);
                            Set keySet = commitMap.keySet();
                            for (Iterator iter = keySet.iterator(); iter
                            .hasNext();) {
                                String key = (String) iter.next();
                                if (fromUrl.toLowerCase()				
                                        .startsWith(key.toLowerCase())) {
                                    Set revisionSet = (Set) commitMap.get(key);
                                    for (Iterator revIter = revisionSet
                                            .iterator(); revIter.hasNext();) {
                                        String rev = (String) revIter.next();
                                        if (!revisionArray.contains(rev))
                                            revisionArray.add(rev);
                                    }
                                }
                            }
                            monitor.worked(1);
                        } catch (RemoteException e) {
                            errorMessage = "Unable to retrieve task " + //$NON-NLS-1$
                                    tasks[i] + " from "
                                    + repository.getUrl() + ".";
                            revisionArray.clear();
                            break;
                        }
                    }
                }
                monitor.subTask("");
                monitor.done();
            }
        };

        try {
            getContainer().run(false, false, runnable);
        } catch (Exception e1) {
            Activator.handleError(e1);
        }                

        String[] revisions = new String[revisionArray.size()];
        revisionArray.toArray(revisions);
        // Sorts as numbers, so "9" comes before "10".
        Arrays.sort(revisions, Comparator.comparingLong(Long::parseLong));
        return revisions;        
    }    
    
    /**
     * Uses the task data handler of the "tracker" connector to load each artifact's task data,
     * then reads its Subversion commits. It applies the same prefix filter, duplicate removal,
     * failure handling and numeric sort as getSfeeRevisions, with CoreException in place of
     * RemoteException.
     */
    private String[] getProjectTrackerRevisions() {        
        errorMessage = null;
        final String[] tasks = changeSetText.getText().trim().split(" ");
        ArrayList<String> revisionArray = new ArrayList<String>();
        TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
        AbstractRepositoryConnector connector = manager
                .getRepositoryConnector("tracker"); //$NON-NLS-1$
        final AbstractTaskDataHandler taskDataHandler = connector
                .getTaskDataHandler();
        int index = repositoryCombo.getSelectionIndex();
        final TaskRepository repository = repositories[index];

        // collect the revisions one task at a time    
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor)
                    throws InvocationTargetException, InterruptedException {
                monitor.setTaskName("Retrieving change set revisions");
                monitor.beginTask("Retrieving change set revisions",
                        tasks.length);
                for (int i = 0; i < tasks.length; i++) {
                    if (tasks[i].trim().length() > 0) {
                        try {
                            monitor.subTask("for " + tasks[i] + ". . .");
                            RepositoryTaskData taskData = taskDataHandler
                                    .getTaskData(repository, tasks[i], new NullProgressMonitor());
                            List commits = SubversionCommit
                                    .getCommitsFromTask(taskData);
                            for (Iterator iter = commits.iterator(); iter
                                    .hasNext();) {
                                SubversionCommit commit = (SubversionCommit) iter
                                        .next();
                                // Keeps a commit only when its root URL, ignoring case, is a
                                // prefix of fromUrl; commits on other branches are skipped.
                                if (fromUrl.toLowerCase()				
                                        .startsWith(
                                                commit.getRootURL()
                                                        .toLowerCase())) {
                                    if (!revisionArray
                                            .contains(commit.getRevision()))
                                        revisionArray
                                                .add(commit.getRevision());
                                }
                            }
                            monitor.worked(1);
                        } catch (CoreException e) {
                            errorMessage = "Unable to retrieve task " + //$NON-NLS-1$
                                    tasks[i] + " from "
                                    + repository.getUrl() + ".";
                            revisionArray.clear();
                            break;
                        }
                    }
                }
                monitor.subTask("");
                monitor.done();
            }
        };

        try {
            getContainer().run(false, false, runnable);
        } catch (Exception e1) {
            Activator.handleError(e1);
        }
        
        String[] revisions = new String[revisionArray.size()];
        revisionArray.toArray(revisions);
        Arrays.sort(revisions, Comparator.comparingLong(Long::parseLong));
        return revisions;        
    }

    /**
     * @return the revisions of the change sets to merge
     */
    public String[] getRevisions() {

        // Chooses the retrieval path by the selected repository's connector kind; any other kind
        // yields no revisions. A repository must be selected, since index -1 is not a valid array
        // index.
        TaskRepository repository = repositories[repositoryCombo.getSelectionIndex()];
        if (repository.getConnectorKind().equals("tracker")) { //$NON-NLS-1$
            return getProjectTrackerRevisions();

        } else if (repository.getConnectorKind().equals("galroto.tracker")) { //$NON-NLS-1$
            return getSfeeRevisions();
        } else
            return new String [0];
    }

    /**
     * Overrides the page's error message. This returns the text passed to setErrorMessage while
     * there is one, and otherwise the message from revision retrieval.
     */
    public String getErrorMessage() {
        // A successful canFinish clears the page's own error, so from then on the retrieval
        // message is the one reported.
        return super.getErrorMessage() != null ? super.getErrorMessage() : errorMessage;
    }
    
    /**
     * Builds the common URL root of the selected resources and, for more than one URL, fills
     * mergeResources with each resource's path below that root. Resources whose status throws
     * SVNException or has no URL are left out of urlStrings and mergeResources. With no URLs it
     * returns null; with exactly one it returns that URL and mergeResources is not built.
     */
    private String getCommonRoot() {
        // Kept in step with urlList so index i of urlStrings and of resourceList refers to the
        // same resource.
        ArrayList<String> urlList = new ArrayList<String>();
        ArrayList<IResource> resourceList = new ArrayList<IResource>();
        for (int i = 0; i < resources.length; i++) {
            ISVNLocalResource svnResource = SVNWorkspaceRoot
                    .getSVNResourceFor(resources[i]);

            String anUrl;
            try {
                anUrl = svnResource.getStatus().getUrlString();
                if (anUrl != null) {
                    urlList.add(anUrl);
                    resourceList.add(resources[i]);
                }
            } catch (SVNException e) {
                Activator.handleError(e);
            }
        }

        urlStrings = new String[urlList.size()];
        urlList.toArray(urlStrings);

        if (urlStrings.length == 0)
            return null;

        String urlString = urlStrings[0];
        if (urlStrings.length == 1)
            return urlString;

        String commonRoot = null;

        // Tries each prefix of the first URL that ends in "/", keeps the longest one all other
        // URLs start with, and stops at the first prefix they do not share. Example: for repo/a/x
        // and repo/a/y the prefixes "repo/" and "repo/a/" match, so the root is repo/a.
        for (int i = 0; i < urlString.length(); i++) {
            String partialPath = urlString.substring(0, i + 1);

            if (partialPath.endsWith("/")) { //$NON-NLS-1$
                boolean matches = true;
                for (int j = 1; j < urlStrings.length; j++) {
                    if (!urlStrings[j].startsWith(partialPath)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    // substring(0, i) drops the trailing slash, so the root never ends in "/".
                    commonRoot = partialPath.substring(0, i);
                } else
                    break;
            }
        }
        
        // Adding 1 to the root length skips the slash after the root, so the partial paths in the
        // example are "x" and "y".
        mergeResources = new MergeResource[urlStrings.length];
        for (int i = 0; i < urlStrings.length; i++) {
            // Pairs each URL with the resource it was read from.
            mergeResources[i] = new MergeResource(resourceList.get(i),
                    urlStrings[i].substring(commonRoot.length() + 1));
        }

        return commonRoot;
    }
    
    /**
     * Pairs a target resource with its URL path below the common root; getAdapter returns the
     * resource only for IResource and null for any other class.
     */
    private class MergeResource implements IAdaptable {

        private IResource resource;

        private String partialPath;

        public MergeResource(IResource resource, String partialPath) {
            this.resource = resource;
            this.partialPath = partialPath;
        }

        public IResource getResource() {
            return resource;
        }

        public void setResource(IResource resource) {
            this.resource = resource;
        }

        public String getPartialPath() {
            return partialPath;
        }

        public void setPartialPath(String partialPath) {
            this.partialPath = partialPath;
        }

        public Object getAdapter(Class adapter) {
            if (IResource.class == adapter) {
                return resource;
            }
            return null;
        }
    }    
    
    /**
     * Gives each row its icon and text; it is used only when the table exists, which is also the
     * only case where relativeButton is non-null.
     */
    static class MergeLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        WorkbenchLabelProvider workbenchLabelProvider;

        final MergeWizardChangeSetPage page;

        MergeLabelProvider(MergeWizardChangeSetPage page) {
            this.page = page;
            workbenchLabelProvider = new WorkbenchLabelProvider();
        }

        public String getColumnText(Object element, int columnIndex) {
            return getText(element);
        }

        /**
         * Example: partial path "x" and combo text "/branches/b" give "x [/branches/b/x]" when the
         * box is checked and "x [/branches/b]" otherwise.
         */
        public String getText(Object element) {
            MergeResource mergeResource = (MergeResource) element;
            if (page.relativeButton.getSelection())
                return mergeResource.getPartialPath() + " ["
                        + page.fromCombo.getText() + "/"
                        + mergeResource.getPartialPath() + "]";
            else
                return mergeResource.getPartialPath() + " ["
                        + page.fromCombo.getText() + "]";
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return getImage(element);
        }

        /**
         * The icon is the workbench icon of the wrapped resource, not of the MergeResource.
         */
        public Image getImage(Object element) {
            MergeResource mergeResource = (MergeResource) element;
            return workbenchLabelProvider.getImage(mergeResource.getResource());
        }
    }

    /**
     * Ignores the viewer input and returns the page's mergeResources array, so a refresh always
     * shows that array's current contents.
     */
    class MergeContentProvider implements IStructuredContentProvider {

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Object[] getElements(Object obj) {
            return mergeResources;
        }
    }
    
    /**
     * Table decorating labels provider.
     */
    static class TableDecoratingLabelProvider extends DecoratingLabelProvider
            implements ITableLabelProvider {

        ITableLabelProvider provider;

        ILabelDecorator decorator;

        final MergeWizardChangeSetPage page;

        /**
         * The constructor
         *
         * @param page
         * @param provider
         * @param decorator
         */
        public TableDecoratingLabelProvider(MergeWizardChangeSetPage page, ILabelProvider provider,
                ILabelDecorator decorator) {
            super(provider, decorator);
            this.page = page;
            this.provider = (ITableLabelProvider) provider;
            this.decorator = decorator;
        }

        /**
         * Uses the decorated image when the decorator supplies one and falls back to the plain
         * image otherwise.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            Image image = provider.getColumnImage(element, columnIndex);
            if (decorator != null) {
                Image decorated = decorator.decorateImage(image, element);
                if (decorated != null) {
                    return decorated;
                }
            }
            return image;
        }

        /**
         * Column text comes straight from the wrapped provider, so only the image is decorated.
         */
        public String getColumnText(Object element, int columnIndex) {
            return provider.getColumnText(element, columnIndex);
        }
    }

}
