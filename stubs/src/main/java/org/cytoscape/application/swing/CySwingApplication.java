// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.application.swing;

import javax.swing.JFrame;

public interface CySwingApplication {
    JFrame getJFrame();
}
