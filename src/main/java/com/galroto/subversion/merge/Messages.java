/*
 * Supplies the texts of the export dialog. The static block has NLS fill each public static String
 * field from the messages bundle, matching each key to the field of the same name.
 */
package com.galroto.subversion.merge;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.galroto.subversion.merge.messages"; //$NON-NLS-1$

    public static String ExportMergeOutputDialog_title;
    public static String ExportMergeOutputDialog_saveTo;
    public static String ExportMergeOutputDialog_clipboard;
    public static String ExportMergeOutputDialog_fileSystem;
    public static String ExportMergeOutputDialog_browse;
    public static String ExportMergeOutputDialog_saveAs;
    public static String ExportMergeOutputDialog_newTask;
    public static String ExportMergeOutputDialog_attach;
    public static String ExportMergeOutputDialog_attachmentDescription;
    public static String ExportMergeOutputDialog_confirmOverwrite;
    public static String ExportMergeOutputDialog_fileAlreadyExists;

    static {
        // Runs once, when the class is first used, so the fields are filled before any code can
        // read them.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, so the class is never instantiated and serves only as a holder for its static
     * fields.
     */
    private Messages() {
    }
}
