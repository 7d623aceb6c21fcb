// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.view.model;

import org.cytoscape.model.CyIdentifiable;

public interface View<S extends CyIdentifiable> {
    S getModel();

    <T, V extends T> void setVisualProperty(VisualProperty<? extends T> vp, V value);

    <T> T getVisualProperty(VisualProperty<T> vp);
}
