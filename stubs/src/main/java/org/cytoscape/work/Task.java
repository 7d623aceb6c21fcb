// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

public interface Task {
    void run(TaskMonitor tm) throws Exception;

    void cancel();
}
