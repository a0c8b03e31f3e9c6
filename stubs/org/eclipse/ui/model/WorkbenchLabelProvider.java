/*
 * Stand-in for the Eclipse workbench's WorkbenchLabelProvider, which runs only inside a running
 * Eclipse. It is plain: no workbench images, so getImage gives null.
 */
package org.eclipse.ui.model;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * The body is empty, so text falls back to LabelProvider's toString and there are no images,
 * unlike Eclipse's labels taken from workbench adapters.
 */
public class WorkbenchLabelProvider extends LabelProvider {
}
