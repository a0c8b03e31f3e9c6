/*
 * Keeps the running plug-in instance in a static field from start to stop, so that getDefault and
 * handleError can reach it from anywhere. handleError goes through getDefault, so it works only
 * while the plug-in is started.
 */
package com.galroto.subversion.merge;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.galroto.subversion.merge"; //$NON-NLS-1$

    // The shared instance
    private static Activator plugin;

    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after the base start has finished, so getDefault never hands out a half-started
        // instance.
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception {
        // Cleared before the base stop, so from then on getDefault returns null and a call to
        // handleError would throw a NullPointerException.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Logs the error to the plug-in's log.
     */
    public static void handleError(Exception e) {
        // String.valueOf turns a null message into the text "null". The exception itself is
        // attached to the status, which keeps its stack trace in the log.
        getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR,
                String.valueOf(e.getMessage()), e));
    }
}
