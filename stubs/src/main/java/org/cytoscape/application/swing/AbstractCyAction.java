// Stand-in for Cytoscape's API (see README): only the members the app calls.
package org.cytoscape.application.swing;

import javax.swing.AbstractAction;

/**
 * Keeps only the name, preferred menu and gravity; Cytoscape's class also manages when the action
 * is enabled.
 */
public abstract class AbstractCyAction extends AbstractAction implements CyAction {
    private String preferredMenu;
    private float menuGravity;

    public AbstractCyAction(String name) {
        super(name);
    }

    public String getName() { return (String) getValue(NAME); }

    public String getPreferredMenu() { return preferredMenu; }

    public void setPreferredMenu(String menu) { preferredMenu = menu; }

    public float getMenuGravity() { return menuGravity; }

    public void setMenuGravity(float gravity) { menuGravity = gravity; }
}
