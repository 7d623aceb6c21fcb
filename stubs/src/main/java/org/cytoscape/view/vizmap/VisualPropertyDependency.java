// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.vizmap;

public final class VisualPropertyDependency<T> {
    private final String id;
    private boolean enabled;

    public VisualPropertyDependency(String id) {
        this.id = id;
    }

    public String getIdString() { return id; }

    public void setDependency(boolean enabled) { this.enabled = enabled; }

    public boolean isDependencyEnabled() { return enabled; }
}
