/*
 * Stand-in for the Eclipse workbench's AbstractUIPlugin, which runs only inside a running Eclipse.
 * As the host does, it loads the dialog settings on first use from dialog_settings.xml in the
 * plug-in's state folder and saves them there when the plug-in stops. The state folder is
 * <workspace>/.metadata/.plugins/<plug-in id>, the workspace being the folder named by the system
 * property "osgi.instance.area" (default: ~/workspace) and the plug-in id the activator's package.
 * Its log writes to the standard error stream.
 */
package org.eclipse.ui.plugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractUIPlugin implements BundleActivator {

    private DialogSettings dialogSettings;

    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
        if (dialogSettings != null) {
            File file = getDialogSettingsFile();
            file.getParentFile().mkdirs();
            dialogSettings.save(file.getPath());
        }
    }

    public IDialogSettings getDialogSettings() {
        if (dialogSettings == null) {
            dialogSettings = new DialogSettings("Workbench"); //$NON-NLS-1$
            File file = getDialogSettingsFile();
            if (file.exists()) {
                try {
                    dialogSettings.load(file.getPath());
                } catch (IOException e) {
                    getLog().error("Unable to read " + file, e);
                }
            }
        }
        return dialogSettings;
    }

    /**
     * @return the plug-in's log, which writes to the standard error stream
     */
    public ILog getLog() {
        // Each call builds a new log that prints to the error stream, whereas Eclipse's plug-in
        // log writes to the workspace log file.
        return new ILog() {
            public void log(IStatus status) {
                System.err.println(status);
                if (status.getException() != null)
                    status.getException().printStackTrace();
            }

            public Bundle getBundle() {
                return null;
            }

            // Listeners are ignored here, so none of them ever hears a logged status, unlike
            // Eclipse's platform log.
            public void addLogListener(ILogListener listener) {
            }

            public void removeLogListener(ILogListener listener) {
            }
        };
    }

    private File getDialogSettingsFile() {
        String workspace = System.getProperty("osgi.instance.area", //$NON-NLS-1$
                new File(System.getProperty("user.home"), "workspace").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        return new File(workspace, ".metadata/.plugins/" + getClass().getPackage().getName() //$NON-NLS-1$
                + "/dialog_settings.xml"); //$NON-NLS-1$
    }
}
