/*
 * Registers the app's services with Cytoscape when the bundle starts. It adds two import menu
 * actions from the same action class, which differ only in label text, menu path string and a
 * float value. It also adds a task factory published as the command 'enricyte import', with JSON
 * support.
 */
package io.github.almelia.enrichr2cytoscape.internal;

import io.github.almelia.enrichr2cytoscape.internal.cy.ImportAction;
import io.github.almelia.enrichr2cytoscape.internal.cy.ImportCommandTaskFactory;

import java.util.Properties;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.service.util.AbstractCyActivator;
import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.work.TaskFactory;
import org.osgi.framework.BundleContext;

/**
 * Cytoscape entry point. Registers two menu actions (File > Import, Apps > EnriCyte)
 * and a task factory exposed as the command {@code enricyte import}.
 */
public class CyActivator extends AbstractCyActivator {

    @Override
    public void start(BundleContext bc) {
        // One registrar instance is handed to both actions and to the task factory.
        CyServiceRegistrar reg = getService(bc, CyServiceRegistrar.class);

        CyAction apps = new ImportAction(reg, "Import Enrichr results\u2026", "Apps.EnriCyte", 1.0f);
        // Actions are registered with no service properties; their menu path is given to the
        // constructor instead.
        registerService(bc, apps, CyAction.class, new Properties());

        CyAction file = new ImportAction(reg, "Enrichr results with EnriCyte (term\u2013gene network)\u2026",
                "File.Import.Network", 10.0f);
        registerService(bc, file, CyAction.class, new Properties());

        // Cytoscape's command layer reads these keys. Namespace and command form 'enricyte
        // import', the descriptions appear in command help, and commandSupportsJSON with the
        // example declares a JSON result of that shape.
        Properties props = new Properties();
        props.setProperty("commandNamespace", "enricyte");
        props.setProperty("command", "import");
        props.setProperty("commandDescription",
                "EnriCyte: build a term\u2013gene network from an Enrichr results table");
        props.setProperty("commandLongDescription",
                "Reads an Enrichr 'Export entries to table' file (or gseapy CSV/TSV), "
                        + "keeps terms whose adjusted P-value (or P-value) is at or below the cutoff, and "
                        + "creates a network of term nodes linked to their genes, with the "
                        + "'EnriCyte bipartite' style.");
        props.setProperty("commandSupportsJSON", "true");
        props.setProperty("commandExampleJSON",
                "{\"network\": 101, \"terms\": 42, \"genes\": 310, \"edges\": 520, \"warnings\": []}");
        registerService(bc, new ImportCommandTaskFactory(reg), TaskFactory.class, props);
    }
}
