/*
 * Shows a resizable JFace dialog that asks where merge output should go: the clipboard, a file, a
 * new task, or an attachment with a description. The constructor reads the last chosen destination
 * from the plugin's dialog settings, and createDialogArea preselects that radio button and sets
 * the dependent fields to match. A shared selection listener saves each new choice back to the
 * settings, enables the matching fields and rechecks canFinish to enable OK. okPressed records the
 * choice, path and description, asking before overwriting a file; callers read them through the
 * getters once the dialog has closed.
 */
package com.galroto.subversion.merge.dialogs;

import com.galroto.subversion.merge.Activator;
import com.galroto.subversion.merge.MergeOutput;
import com.galroto.subversion.merge.Messages;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExportMergeOutputDialog extends TrayDialog {

	private MergeOutput mergeOutput;
	
	private Button newTaskButton;
	private Button attachmentButton;
	private Button clipboardButton;
	private Button fileButton;
	private Text fileText;
	private Label attachmentDescriptionLabel;
	private Text attachmentDescriptionText;
	private Button browseButton;
	private Button okButton;
	
	private IDialogSettings settings;
	/**
	 * Destination restored from settings; it drives the initial radio selection and field
	 * enablement.
	 */
	private int lastOutput;
	/**
	 * Destination confirmed in okPressed; it holds one of the four constants below.
	 */
	private int output;
	private String filePath;
	private String attachmentDescription;

	/**
	 * These values are both stored under LAST_OUTPUT and returned by getOutput.
	 */
	public final static int NEW_TASK = 0;
	public final static int ATTACHMENT = 1;
	public final static int CLIPBOARD = 2;
	public final static int FILESYSTEM = 3;	

	private final static String LAST_OUTPUT = "ExportMergeOutputDialog.lastOutput"; //$NON-NLS-1$
	
	public ExportMergeOutputDialog(Shell shell, MergeOutput mergeOutput) {
		super(shell);
		this.mergeOutput = mergeOutput;
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		settings = Activator.getDefault().getDialogSettings();
		
		try {
			// If the key is absent or not a number, the exception is swallowed and lastOutput
			// keeps its default 0, so NEW_TASK is preselected.
			lastOutput = settings.getInt(LAST_OUTPUT);
		} catch (Exception e) {}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ExportMergeOutputDialog_title);
		Composite rootComposite = new Composite(parent, SWT.NULL);
		rootComposite.setLayout(new GridLayout());
		rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		

		Group saveToGroup = new Group(rootComposite, SWT.NULL);
		saveToGroup.setText(Messages.ExportMergeOutputDialog_saveTo);
		GridLayout saveToLayout = new GridLayout();
		saveToLayout.numColumns = 3;
		saveToGroup.setLayout(saveToLayout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		saveToGroup.setLayoutData(gd);
				
		clipboardButton = new Button(saveToGroup, SWT.RADIO);
		clipboardButton.setText(Messages.ExportMergeOutputDialog_clipboard);
		gd = new GridData();
		gd.horizontalSpan = 3;
		clipboardButton.setLayoutData(gd);
		
		
		fileButton = new Button(saveToGroup, SWT.RADIO);
		fileButton.setText(Messages.ExportMergeOutputDialog_fileSystem);
		fileText = new Text(saveToGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 350;
		fileText.setLayoutData(gd);
		
		browseButton = new Button(saveToGroup, SWT.NULL);
		browseButton.setText(Messages.ExportMergeOutputDialog_browse);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(getShell(), SWT.PRIMARY_MODAL
						| SWT.SAVE);
				fileDialog.setText(Messages.ExportMergeOutputDialog_saveAs);
				// Suggests the resource name plus ".mrg", for example "Foo.java.mrg".
				fileDialog.setFileName(mergeOutput.getResource().getName()+".mrg"); //$NON-NLS-1$
				String file = fileDialog.open();
				if (file == null) {
					return;
				}
				// Going through Path makes the text use the platform's native separators.
				IPath path = new Path(file);
				fileText.setText(path.toOSString());
			}
		});
		
		// Setting the radio selection later does not fire the selection listener, so the file
		// fields must be enabled or disabled here from lastOutput.
		if (lastOutput == FILESYSTEM) {
			fileText.setFocus();
		} else {	
			fileText.setEnabled(false);
			browseButton.setEnabled(false);
		}
		
		newTaskButton = new Button(saveToGroup, SWT.RADIO);
		newTaskButton.setText(Messages.ExportMergeOutputDialog_newTask);
		gd = new GridData();
		gd.horizontalSpan = 3;
		newTaskButton.setLayoutData(gd);
		
		attachmentButton = new Button(saveToGroup, SWT.RADIO);
		attachmentButton.setText(Messages.ExportMergeOutputDialog_attach);
		gd = new GridData();
		gd.horizontalSpan = 3;
		attachmentButton.setLayoutData(gd);

		Composite attachComposite = new Composite(saveToGroup, SWT.NULL);
		GridLayout attachLayout = new GridLayout();
		attachLayout.numColumns = 2;
		attachComposite.setLayout(attachLayout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 3;
		attachComposite.setLayoutData(gd);
		
		attachmentDescriptionLabel = new Label(attachComposite, SWT.NULL);
		attachmentDescriptionLabel.setText(Messages.ExportMergeOutputDialog_attachmentDescription);
		attachmentDescriptionText = new Text(attachComposite, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		attachmentDescriptionText.setLayoutData(gd);
		// The text is set before the modify listener is added, because okButton does not exist yet
		// while the dialog area is built.
		attachmentDescriptionText.setText(mergeOutput.getResource().getName()+".mrg"); //$NON-NLS-1$
		
		// As with the file fields, the initial enabled state comes from the saved choice rather
		// than from the listener.
		if (lastOutput != ATTACHMENT) {
			attachmentDescriptionLabel.setEnabled(false);
			attachmentDescriptionText.setEnabled(false);
		}
			
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};

		fileText.addModifyListener(modifyListener);
		attachmentDescriptionText.addModifyListener(modifyListener);

		
		// The choice is saved on every radio change, so it persists even if the dialog is
		// cancelled. Switching radios fires this for both buttons, but the final state depends
		// only on the current selection.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (newTaskButton.getSelection()) {
					settings.put(LAST_OUTPUT, NEW_TASK);
				} else if (attachmentButton.getSelection()) {
					settings.put(LAST_OUTPUT, ATTACHMENT);
				} else if (fileButton.getSelection()){
					settings.put(LAST_OUTPUT, FILESYSTEM);
				} else {
					settings.put(LAST_OUTPUT, CLIPBOARD);
				}
				fileText.setEnabled(fileButton.getSelection());
				// Focus moves only when the event comes from the button that has just become
				// selected.
				if (e.getSource() == fileButton && fileButton.getSelection())
					fileText.setFocus();
				// The description gets focus only when it is blank, so a prefilled name is not
				// disturbed.
				if (e.getSource() == attachmentButton 
						&& attachmentButton.getSelection() 
						&& attachmentDescriptionText.getText().trim().length() == 0)
					attachmentDescriptionText.setFocus();
				browseButton.setEnabled(fileButton.getSelection());
				attachmentDescriptionLabel.setEnabled(attachmentButton.getSelection());
				attachmentDescriptionText.setEnabled(attachmentButton.getSelection());
				okButton.setEnabled(canFinish());				
			}
		};
		
		newTaskButton.addSelectionListener(selectionListener);
		attachmentButton.addSelectionListener(selectionListener);
		fileButton.addSelectionListener(selectionListener);
		clipboardButton.addSelectionListener(selectionListener);
		
		// Any unknown saved value falls back to the clipboard.
		switch (lastOutput) {
		case NEW_TASK:
			newTaskButton.setSelection(true);
			break;
		case ATTACHMENT:
			attachmentButton.setSelection(true);
			break;
		case CLIPBOARD:
			clipboardButton.setSelection(true);
			break;
		case FILESYSTEM:
			fileButton.setSelection(true);
			break;
		default:
			clipboardButton.setSelection(true);
			break;
		}
		
		// Selecting all text on focus lets typing replace the suggested path or description
		// outright.
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource()).getText());
			}
		};
		
		fileText.addFocusListener(focusListener);
		attachmentDescriptionText.addFocusListener(focusListener);
				
		return rootComposite;
	}
	
	
	
	@Override
	protected void okPressed() {
		// Only the chosen branch sets its extra field, so getFile and getAttachmentDescription
		// only carry values for FILESYSTEM and ATTACHMENT.
		if (newTaskButton.getSelection()) {
			output = NEW_TASK;
		} else if (attachmentButton.getSelection()) {
			output = ATTACHMENT;
			attachmentDescription = attachmentDescriptionText.getText().trim();
		} else if (clipboardButton.getSelection()) {
			output = CLIPBOARD;
		} else if (fileButton.getSelection()){
			output = FILESYSTEM;
			filePath = fileText.getText().trim();
			File file = new File(filePath);
			if (file.exists()) {
				String title = Messages.ExportMergeOutputDialog_confirmOverwrite;
				String msg = Messages.ExportMergeOutputDialog_fileAlreadyExists;
				// Yes has index 0 and Cancel index 1. Closing the question dialog returns a
				// non-zero code, which also keeps this dialog open.
				MessageDialog messageDialog = new MessageDialog(Display
						.getDefault().getActiveShell(), title,
						null, msg, MessageDialog.QUESTION,
						new String[] { IDialogConstants.YES_LABEL,
								IDialogConstants.CANCEL_LABEL }, 0);
				if (messageDialog.open() != 0) {
					return;
				}
			}
		}
		// Reached only when no overwrite was refused. The superclass sets the OK return code and
		// closes the dialog.
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// The button bar is built after the dialog area. OK starts disabled for FILESYSTEM because
		// fileText starts empty, while an attachment choice passes canFinish at once thanks to its
		// prefilled description.
		if (id == Dialog.OK) {
			okButton = button;
			if (lastOutput == FILESYSTEM)
				okButton.setEnabled(false);
		}
		return button;
	}
	
	
	/**
	 * A file choice needs a non-blank path that isValidFile accepts, and an attachment needs a
	 * non-blank description. The clipboard and new task always pass; for example, "notes.mrg"
	 * fails because it is relative.
	 */
	private boolean canFinish() {
		if (fileButton.getSelection()) {
			if (fileText.getText().trim().length() == 0) {
				return false;
			} else {
				return isValidFile(new File(fileText.getText().trim()));
			}
		}
		else if (attachmentButton.getSelection()) {
			if (attachmentDescriptionText.getText().trim()
					.length() > 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A path like "/tmp/x.mrg" passes when /tmp is an existing directory, whether or not x.mrg
	 * exists, since overwriting is confirmed in okPressed. A filesystem root fails because it has
	 * no parent, and so does any existing directory.
	 */
	private boolean isValidFile(File file) {
		if (!file.isAbsolute())
			return false;
		if (file.isDirectory())
			return false;
		File parent = file.getParentFile();
		if (parent == null)
			return false;
		if (!parent.exists())
			return false;
		if (!parent.isDirectory())
			return false;
		return true;
	}

	public int getOutput() {
		return output;
	}
	
	/**
	 * A new File is built from the trimmed path saved in okPressed on each call.
	 */
	public File getFile() {
		return new File(filePath);
	}
	
	public String getAttachmentDescription() {
		return attachmentDescription;
	}

}
