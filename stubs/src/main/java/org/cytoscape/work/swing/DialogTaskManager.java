// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work.swing;

import org.cytoscape.work.TaskIterator;

public interface DialogTaskManager {
    void execute(TaskIterator iterator);
}
