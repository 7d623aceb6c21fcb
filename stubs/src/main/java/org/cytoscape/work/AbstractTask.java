// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.work;

public abstract class AbstractTask implements Task {
    protected volatile boolean cancelled;

    public void cancel() { cancelled = true; }
}
