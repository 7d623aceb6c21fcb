// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.model;

public interface VisualProperty<T> {
    String getIdString();

    T getDefault();

    T parseSerializableString(String value);
}
