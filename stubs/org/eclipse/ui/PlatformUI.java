/*
 * Stand-in for the Eclipse workbench's PlatformUI, which runs only inside a running Eclipse.
 * Its workbench is plain: the decorator manager has no label decorator, so labels are not decorated.
 */
package org.eclipse.ui;

import org.eclipse.jface.viewers.ILabelDecorator;

public final class PlatformUI {

    public static Workbench getWorkbench() {
        return new Workbench();
    }

    public static class Workbench {
        public DecoratorManager getDecoratorManager() {
            return new DecoratorManager();
        }
    }

    public static class DecoratorManager {
        public ILabelDecorator getLabelDecorator() {
            // This stub gives null, whereas Eclipse's decorator manager gives the workbench's
            // combined label decorator.
            return null;
        }
    }
}
