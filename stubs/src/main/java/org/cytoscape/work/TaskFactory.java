// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

public interface TaskFactory {
    TaskIterator createTaskIterator();

    boolean isReady();
}
