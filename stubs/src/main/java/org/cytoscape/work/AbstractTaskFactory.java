// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

public abstract class AbstractTaskFactory implements TaskFactory {
    public boolean isReady() { return true; }
}
