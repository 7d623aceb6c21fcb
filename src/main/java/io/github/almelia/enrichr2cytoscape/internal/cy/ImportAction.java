/*
 * Adds a menu entry that opens a new import dialog, owned by Cytoscape's main frame. The name,
 * menu path and gravity all come from the caller.
 */
package io.github.almelia.enrichr2cytoscape.internal.cy;

import java.awt.event.ActionEvent;

import org.cytoscape.application.swing.AbstractCyAction;
import org.cytoscape.application.swing.CySwingApplication;
import org.cytoscape.service.util.CyServiceRegistrar;

/** A menu entry that opens a new import dialog over Cytoscape's main window. */
public final class ImportAction extends AbstractCyAction {

    private final CyServiceRegistrar reg;

    public ImportAction(CyServiceRegistrar reg, String name, String preferredMenu, float gravity) {
        super(name);
        this.reg = reg;
        setPreferredMenu(preferredMenu);
        setMenuGravity(gravity);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The main frame is fetched from the registrar at click time and becomes the dialog's
        // owner.
        new ImportDialog(reg.getService(CySwingApplication.class).getJFrame(), reg).setVisible(true);
    }
}
