// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.util.swing;

import java.awt.Component;
import java.io.File;
import java.util.Collection;

public interface FileUtil {
    int LOAD = 0;

    /** Null when the user cancels. */
    File[] getFiles(Component parent, String title, int loadSaveCustom, Collection<FileChooserFilter> filters);
}
