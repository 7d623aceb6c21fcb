/*
 * Starts the app through CyActivator on the services that Host.launch provides, then checks both
 * ways in: the "enricyte import" command and the Apps menu dialog. Each test gets a fresh host and
 * a table of four terms from two libraries, and the framework is stopped after each test. At the
 * default adjusted P-value cutoff of 0.05, Apoptosis (0.001), Cell cycle (0.01) and DNA repair
 * (0.03) pass, and Wnt (0.4) does not.
 */
package io.github.almelia.enrichr2cytoscape.internal.cy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.almelia.cyhost.Host;
import io.github.almelia.enrichr2cytoscape.internal.CyActivator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.cytoscape.application.swing.CyAction;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNetworkManager;
import org.cytoscape.model.CyNode;
import org.cytoscape.model.CyRow;
import org.cytoscape.util.swing.FileUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Constants;

/** The app started by CyActivator on the host stand-in's services, as Cytoscape starts it. */
class CyActivatorTest {

    private Host host;
    private File file;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        file = Files.writeString(dir.resolve("two.tsv"), String.join("\n",
                "Gene_set\tTerm\tOverlap\tP-value\tAdjusted P-value\tOdds Ratio\tCombined Score\tGenes",
                "KEGG_2021_Human\tApoptosis\t3/50\t0.0001\t0.001\t5.2\t48.1\tTP53;BAX;CASP3",
                "KEGG_2021_Human\tCell cycle\t2/80\t0.002\t0.01\t3.1\t19.3\tTP53;CDK1",
                "Reactome_2022\tDNA repair\t2/40\t0.001\t0.03\t4\t20\tTP53;ATM",
                "Reactome_2022\tWnt\t1/100\t0.2\t0.4\t1.1\t1.2\tWNT1")).toFile();
        host = Host.launch();
        new CyActivator().start(host.bc);
    }

    @AfterEach
    void stop() throws Exception {
        host.framework.stop();
    }

    private CyNetwork onlyNetwork() {
        // Fails unless exactly one network is registered.
        List<CyNetwork> all = List.copyOf(host.getService(CyNetworkManager.class).getNetworkSet());
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static CyRow row(CyNetwork net, String name) {
        // A linear search by node name that fails the test when no node has that name.
        for (CyNode n : net.getNodeList()) {
            if (name.equals(net.getRow(n).get(CyNetwork.NAME, String.class))) return net.getRow(n);
        }
        throw new AssertionError("no node " + name);
    }

    @Test
    void commandBuildsTheStyledNetworkAndReportsIt() throws Exception {
        String json = host.runCommand("enricyte", "import", "file=" + file);

        CyNetwork net = onlyNetwork();
        // Three terms plus five genes (TP53, BAX, CASP3, CDK1, ATM) make 8 nodes. The edges number
        // 3 + 2 + 2 = 7, one for each gene of each kept term.
        assertEquals(8, net.getNodeCount());
        assertEquals(7, net.getEdgeCount());
        CyRow term = row(net, "Apoptosis"), gene = row(net, "TP53");
        assertEquals("term", term.get("type", String.class));
        assertEquals(0.001, term.get("adj_p_value", Double.class));
        assertEquals(3, term.get("overlap_k", Integer.class));
        assertEquals("gene", gene.get("type", String.class));
        // TP53 lists each kept term that it belongs to, in load order.
        assertEquals("Apoptosis; Cell cycle; DNA repair", gene.get("terms", String.class));
        assertTrue(net.getRow(net).get("description", String.class)
                .startsWith("EnriCyte: kept terms with Adjusted P-value (FDR) <= 0.05 (inclusive)"));
        assertTrue(host.listing().contains("edges, style \"EnriCyte bipartite\""));
        assertTrue(host.listing().contains("Apoptosis  type=term  fill=#b8361a  size=80.0  shape=Round Rectangle"));
        // Two libraries bring one warning about the FDR being controlled per library, and genes is
        // 8 nodes minus 3 terms.
        assertEquals("{\"network\": " + net.getSUID() + ", \"terms\": 3, \"genes\": 5, \"edges\": 7, \"warnings\": "
                + "[\"Terms come from several libraries. Enrichr adjusts P-values within each library, so the FDR is "
                + "controlled per library, not across the merged set.\"]}", json);
    }

    @Test
    void commandRefusesABadCutoffAndAnEmptySelection() {
        // A cutoff of 0 lies outside (0, 1]. A cutoff of 0.0001 is valid but below the smallest
        // adjusted P-value, 0.001, so nothing passes. Both fail before any network is added, which
        // the last assertion checks.
        assertEquals(ImportDialog.CUTOFF_RULE, assertThrows(IllegalArgumentException.class,
                () -> host.runCommand("enricyte", "import", "file=" + file, "cutoff=0")).getMessage());
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> host.runCommand("enricyte", "import", "file=" + file, "cutoff=0.0001")).getMessage()
                .contains("No term passes these settings."));
        assertTrue(host.getService(CyNetworkManager.class).getNetworkSet().isEmpty());
    }

    @Test
    void appsMenuDialogCreatesTheNetwork() throws Exception {
        FileUtil answer = (parent, title, mode, filters) -> new File[]{file};
        // Ranking 1 puts this file chooser ahead of any registered at the default ranking, so the
        // dialog's "Add files…" receives the table file.
        host.bc.registerService(FileUtil.class, answer, new Hashtable<>(Map.of(Constants.SERVICE_RANKING, 1)));
        // The action is picked by its menu path out of all registered CyActions.
        CyAction apps = host.bc.getServiceReferences(CyAction.class, null).stream().map(host.bc::getService)
                .filter(a -> "Apps.EnriCyte".equals(a.getPreferredMenu())).findFirst().orElseThrow();
        // Both steps run on the Swing event thread, and the dialog is looked up among the windows
        // that are showing.
        SwingUtilities.invokeAndWait(() -> apps.actionPerformed(null));
        SwingUtilities.invokeAndWait(() -> {
            Window dialog = List.of(Window.getWindows()).stream()
                    .filter(w -> w instanceof ImportDialog && w.isShowing()).findFirst().orElseThrow();
            button(dialog, "Add files\u2026").doClick();
            button(dialog, "Create network").doClick();
        });

        CyNetwork net = onlyNetwork();
        // The default name joins the libraries with " + " and adds the cutoff and the number of
        // kept terms.
        assertEquals("KEGG_2021_Human + Reactome_2022 FDR<=0.05 (3 terms)", net.getRow(net).get(CyNetwork.NAME, String.class));
        assertTrue(host.listing().contains("edges, style \"EnriCyte bipartite\""));
    }

    private static AbstractButton button(Container c, String text) {
        // A depth-first search of the component tree by button text, returning null when no button
        // matches.
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
            if (k instanceof Container) {
                AbstractButton b = button((Container) k, text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
