/*
 * Lists the tasks of one task repository from the Mylyn task list in a table, sorted by key. When
 * OK is pressed, the selected rows are turned into their keys, joined by single spaces. Callers
 * read the result through getSelection or isSelectionEmpty after the dialog closes. The result
 * stays empty when the dialog is cancelled, because only okPressed writes it.
 */
package com.galroto.subversion.merge.dialogs;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.mylyn.tasks.core.AbstractTask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUiPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user choose tasks of a task repository from the Mylyn task list.
 */
public class TaskSelectionDialog extends Dialog {

	private TaskRepository repository;
	private boolean multipleSelection;
	private Table table;
	private String selection = ""; //$NON-NLS-1$

	public TaskSelectionDialog(Shell shell, TaskRepository repository, boolean multipleSelection) {
		super(shell);
		this.repository = repository;
		this.multipleSelection = multipleSelection;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Select Artifacts");
		Composite composite = (Composite) super.createDialogArea(parent);
		// SWT.MULTI is used only when the caller asked for multiple selection. Otherwise at most
		// one row can be chosen.
		table = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL
				| (multipleSelection ? SWT.MULTI : SWT.SINGLE));
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.heightHint = 200;
		table.setLayoutData(gd);

		// Sorted by key; the item text shows key and summary, its data holds the key.
		Map<String, String> summaries = new TreeMap<String, String>();
		// Keys compare as strings, so T10 sorts before T2. If two tasks share a key, only the
		// later summary is kept.
		for (AbstractTask task : TasksUiPlugin.getTaskList().getRepositoryTasks(repository.getUrl())) {
			summaries.put(task.getTaskKey(), task.getSummary());
		}
		for (Map.Entry<String, String> entry : summaries.entrySet()) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(entry.getKey() + ": " + entry.getValue()); //$NON-NLS-1$
			item.setData(entry.getKey());
		}
		return composite;
	}

	@Override
	protected void okPressed() {
		StringBuilder keys = new StringBuilder();
		// Keys come from the item data, not the shown text, so summaries never reach the result.
		// For example, selecting the rows T1 and T2 gives "T1 T2".
		for (TableItem item : table.getSelection()) {
			if (keys.length() > 0)
				keys.append(' ');
			keys.append(item.getData());
		}
		selection = keys.toString();
		// Called last because the base method sets the return code and closes the dialog, which
		// disposes the table read above.
		super.okPressed();
	}

	public boolean isSelectionEmpty() {
		// True after Cancel, and also after OK with no row selected.
		return selection.length() == 0;
	}

	/**
	 * @return the keys of the chosen tasks, separated by a space
	 */
	public String getSelection() {
		return selection;
	}
}
