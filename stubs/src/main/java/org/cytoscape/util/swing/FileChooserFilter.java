// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.util.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class FileChooserFilter extends FileFilter {
    private final String description;
    private final String[] extensions;

    public FileChooserFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String n = f.getName().toLowerCase(Locale.ROOT);
        for (String e : extensions) if (n.endsWith("." + e.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    @Override
    public String getDescription() { return description; }
}
