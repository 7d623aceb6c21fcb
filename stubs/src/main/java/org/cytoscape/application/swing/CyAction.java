// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.application.swing;

import javax.swing.Action;

public interface CyAction extends Action {
    String getName();

    String getPreferredMenu();

    float getMenuGravity();
}
