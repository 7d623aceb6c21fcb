/*
 * Builds a modeless Swing form that loads Enrichr or gseapy result tables into a Loader and
 * previews, live, the network the current settings would produce. Every control's listener leads
 * to refresh(), which reads the form through options(), reruns Selection.select for the real
 * cutoff and for each preset, and then rewrites the warnings text, the status line, the create
 * button state and the default name. The loader, fileModel and libBoxes are shared state. After
 * files are added or cleared, rebuildLibs() must run before refresh() so that the checkboxes match
 * the loaded terms. Create network selects again, builds a NetworkModel, queues a BuildNetworkTask
 * on the DialogTaskManager and closes the dialog.
 */
package io.github.almelia.enrichr2cytoscape.internal.cy;

import io.github.almelia.enrichr2cytoscape.internal.core.EnrichrParser;
import io.github.almelia.enrichr2cytoscape.internal.core.Issue;
import io.github.almelia.enrichr2cytoscape.internal.core.Loader;
import io.github.almelia.enrichr2cytoscape.internal.core.Metric;
import io.github.almelia.enrichr2cytoscape.internal.core.NetworkModel;
import io.github.almelia.enrichr2cytoscape.internal.core.Selection;
import io.github.almelia.enrichr2cytoscape.internal.core.Term;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.util.swing.FileChooserFilter;
import org.cytoscape.util.swing.FileUtil;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.swing.DialogTaskManager;

/**
 * The file-driven import form: pick Enrichr tables, choose libraries,
 * cutoff column and cutoff, minimum genes per term and a top-N bound,
 * then build the network.
 */
final class ImportDialog extends JDialog {

    private final CyServiceRegistrar reg;
    /**
     * Swapped for a fresh instance by the Clear button rather than emptied. refresh() reads its
     * terms and its per-file issues.
     */
    private Loader loader = new Loader();

    private final DefaultListModel<String> fileModel = new DefaultListModel<>();
    private final JPanel libPanel = new JPanel();
    /**
     * Filled in the order libraries first appear among the loaded terms, so options() returns
     * libraries in that order and defaultName names the first of them.
     */
    private final Map<String, JCheckBox> libBoxes = new LinkedHashMap<>();
    private final JComboBox<Metric> metric = new JComboBox<>(Metric.values());
    private final JTextField cutoff = new JTextField("0.05", 8);
    private final JLabel cutoffErr = new JLabel(" ");
    private final JPanel presetPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    /**
     * Minimum genes ranges from 1 to 100000 and starts at 1. Top N ranges from 0 to 1000000, and
     * its label says 0 keeps all terms.
     */
    private final JSpinner minGenes = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 1));
    private final JSpinner topN = new JSpinner(new SpinnerNumberModel(0, 0, 1000000, 1));
    private final JCheckBox copyGenes = new JCheckBox(
            "Give each term its own copy of its genes (no shared gene nodes)");
    private final JTextField name = new JTextField(30);
    /**
     * nameEdited stops refresh() from overwriting a name the user typed. settingName marks
     * refresh()'s own setText so the listener does not count it as a user edit.
     */
    private boolean nameEdited = false, settingName = false;
    private final JTextArea messages = new JTextArea(9, 60);
    private final JLabel status = new JLabel(" ");
    private final JButton create = new JButton("Create network");

    ImportDialog(Window owner, CyServiceRegistrar reg) {
        super(owner, "EnriCyte – Import Enrichr results", Dialog.ModalityType.MODELESS);
        this.reg = reg;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        build();
        refresh();                      // compute initial state before first paint
        pack();
        // Keeps the packed height but stops the dialog from shrinking below 640 pixels wide.
        setMinimumSize(new Dimension(640, getHeight()));
        setLocationRelativeTo(owner);
    }

    /**
     * Lays the form out as a two-column GridBagLayout. One constraints object c is shared across
     * rows, and the running row index y is advanced by row().
     */
    private void build() {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int y = 0;

        // --- files ---
        JList<String> files = new JList<>(fileModel);
        files.setVisibleRowCount(3);
        JButton add = new JButton("Add files…");
        add.addActionListener(e -> addFiles());
        JButton clear = new JButton("Clear");
        // Dropping the loader removes all terms and issues. Rebuilding leaves no library boxes,
        // and refresh() then disables Create and asks for a table.
        clear.addActionListener(e -> {
            loader = new Loader();
            fileModel.clear();
            rebuildLibs();
            refresh();
        });
        JPanel fileButtons = new JPanel();
        fileButtons.setLayout(new BoxLayout(fileButtons, BoxLayout.Y_AXIS));
        fileButtons.add(add);
        fileButtons.add(Box.createVerticalStrut(4));
        fileButtons.add(clear);
        JPanel filesRow = new JPanel(new BorderLayout(6, 0));
        filesRow.add(new JScrollPane(files), BorderLayout.CENTER);
        filesRow.add(fileButtons, BorderLayout.EAST);
        y = row(p, c, y, "Enrichr tables:", filesRow);
        y = row(p, c, y, "", hint(
                "Enrichr: Table view → 'Export entries to table'. gseapy CSV/TSV also works. Don't re-save in Excel."));

        // --- libraries ---
        libPanel.setLayout(new BoxLayout(libPanel, BoxLayout.Y_AXIS));
        JScrollPane libScroll = new JScrollPane(libPanel);
        libScroll.setPreferredSize(new Dimension(400, 70));
        y = row(p, c, y, "Libraries:", libScroll);

        // --- metric + cutoff + preset counts ---
        metric.addActionListener(e -> refresh());
        y = row(p, c, y, "Cutoff column:", metric);
        JPanel cut = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cut.add(cutoff);
        cut.add(Box.createHorizontalStrut(8));
        cut.add(new JLabel("terms at or below are kept"));
        y = row(p, c, y, "Cutoff:", cut);
        cutoffErr.setForeground(ERR);
        y = row(p, c, y, "", cutoffErr);
        y = row(p, c, y, "Terms passing:", presetPanel);

        // --- size controls ---
        y = row(p, c, y, "Minimum genes per term:", left(minGenes));
        y = row(p, c, y, "Keep top N terms (0 = all):", left(topN));
        y = row(p, c, y, "", copyGenes);
        y = row(p, c, y, "Network name:", name);

        // --- warnings panel (full width) ---
        messages.setEditable(false);
        messages.setLineWrap(true);
        messages.setWrapStyleWord(true);
        messages.setFont(UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 11f));
        // The messages area spans both columns and takes all the vertical weight, so it grows when
        // the dialog is resized. The shared constraints are restored afterwards.
        c.gridx = 0; c.gridy = y++; c.gridwidth = 2; c.weightx = 1; c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        JScrollPane ms = new JScrollPane(messages);
        ms.setBorder(BorderFactory.createTitledBorder("Checks and warnings"));
        p.add(ms, c);
        c.gridwidth = 1; c.weighty = 0; c.fill = GridBagConstraints.HORIZONTAL;

        // --- listeners ---
        DocumentListener dl = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { refresh(); }
            public void removeUpdate(DocumentEvent e) { refresh(); }
            public void changedUpdate(DocumentEvent e) { refresh(); }
        };
        cutoff.getDocument().addDocumentListener(dl);
        minGenes.addChangeListener(e -> refresh());
        topN.addChangeListener(e -> refresh());
        copyGenes.addActionListener(e -> refresh());
        // User typing marks the name as edited. Deleting it back to empty clears the flag, so the
        // next refresh() fills in the generated name again. Attribute changes are ignored.
        name.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { if (!settingName) nameEdited = true; }
            public void removeUpdate(DocumentEvent e) { if (!settingName) nameEdited = !name.getText().isEmpty(); }
            public void changedUpdate(DocumentEvent e) { }
        });

        // --- buttons ---
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        // Because create is the default button, pressing Enter runs createNetwork(), which checks
        // the form again on its own.
        create.addActionListener(e -> createNetwork());
        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
        buttons.add(status, BorderLayout.CENTER);
        JPanel bb = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        bb.add(cancel);
        bb.add(create);
        buttons.add(bb, BorderLayout.EAST);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(p, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(create);
    }

    /**
     * Quick cutoffs shown in the "Terms passing" row, each labelled with how many terms would pass
     * it.
     */
    private static final double[] PRESETS = {0.001, 0.01, 0.05, 0.1, 0.25};
    private static final Color ERR = new Color(0xB0, 0x20, 0x20);
    /** Shown for a cutoff outside (0, 1]; the command refuses one with the same words. */
    static final String CUTOFF_RULE =
            "Enter a number above 0 and at most 1, e.g. 0.05 or 1e-3 (use a dot as the decimal mark).";

    /**
     * Puts the label in column 0 with no extra width and the component in column 1, which takes
     * the horizontal weight. It returns the next row index. An empty label makes a continuation
     * row.
     */
    private static int row(JPanel p, GridBagConstraints c, int y, String label, JComponent comp) {
        c.gridx = 0;
        c.gridy = y;
        c.weightx = 0;
        p.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        p.add(comp, c);
        return y + 1;
    }

    /**
     * Wrapping the component in a left-aligned FlowLayout keeps its preferred size instead of
     * letting the HORIZONTAL fill stretch it.
     */
    private static JComponent left(JComponent comp) {
        JPanel w = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        w.add(comp);
        return w;
    }

    private static JLabel hint(String s) {
        JLabel l = new JLabel(s);
        l.setFont(l.getFont().deriveFont(Font.ITALIC, 11f));
        return l;
    }

    /**
     * A null result means the chooser was cancelled and nothing changes. Each chosen path is
     * handed to the loader, and its bare file name is listed. When the loaded terms lack an
     * adjusted P value, the metric switches to P before the refresh.
     */
    private void addFiles() {
        FileUtil fu = reg.getService(FileUtil.class);
        File[] chosen = fu.getFiles(this, "Choose Enrichr result tables", FileUtil.LOAD,
                List.of(new FileChooserFilter("Enrichr / gseapy tables (.txt, .tsv, .csv)",
                        new String[]{"txt", "tsv", "csv"})));
        if (chosen == null) return;
        for (File f : chosen) {
            loader.add(f.toPath());
            fileModel.addElement(f.getName());
        }
        rebuildLibs();
        if (!loader.hasAdjustedP() && !loader.terms.isEmpty()) metric.setSelectedItem(Metric.P);
        refresh();
    }

    /** Rebuild the library checkboxes from the loaded terms, keeping previous check states. */
    private void rebuildLibs() {
        // Records each library's check state before the boxes are thrown away.
        Map<String, Boolean> prev = new LinkedHashMap<>();
        libBoxes.forEach((k, v) -> prev.put(k, v.isSelected()));
        libBoxes.clear();
        libPanel.removeAll();
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counts the terms per library, keeping the order in which libraries are first seen.
        loader.terms.forEach(t -> counts.merge(t.lib, 1, Integer::sum));
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JCheckBox b = new JCheckBox(e.getKey() + "  (" + e.getValue() + " terms)",
                    prev.getOrDefault(e.getKey(), true));
            b.addActionListener(ev -> refresh());
            libBoxes.put(e.getKey(), b);
            libPanel.add(b);
        }
        libPanel.revalidate();
        libPanel.repaint();
    }

    /**
     * Returns null when the cutoff is not in (0, 1], after turning the field red and showing
     * CUTOFF_RULE. Otherwise it clears the error and fills every option. The negated test also
     * rejects NaN, since comparisons with NaN are false. Because it changes the UI, it is called
     * only from refresh() and createNetwork().
     */
    private Selection.Options options() {
        Selection.Options o = new Selection.Options();
        o.metric = (Metric) metric.getSelectedItem();
        double v = EnrichrParser.strictNum(cutoff.getText());
        if (!(v > 0 && v <= 1)) {
            cutoff.setForeground(ERR);
            cutoffErr.setText(CUTOFF_RULE);
            return null;
        }
        cutoff.setForeground(UIManager.getColor("TextField.foreground"));
        cutoffErr.setText(" ");
        o.cutoff = v;
        o.minGenes = (Integer) minGenes.getValue();
        o.topN = (Integer) topN.getValue();
        o.copyGenesPerTerm = copyGenes.isSelected();
        Set<String> libs = new LinkedHashSet<>();
        libBoxes.forEach((k, b) -> {
            if (b.isSelected()) libs.add(k);
        });
        o.libs = libs;
        return o;
    }

    /** Re-read the loader's warnings and redo selection — the preview always reflects the form state. */
    private void refresh() {
        // Each loader issue becomes one line, prefixed by its level and the file key under which
        // the loader stored it.
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, List<Issue>> e : loader.issues.entrySet()) {
            for (Issue i : e.getValue()) {
                msg.append(i.level == Issue.Level.ERROR ? "REFUSED  "
                        : i.level == Issue.Level.WARN ? "Warning  " : "Note     ")
                        .append(e.getKey()).append(": ").append(i.message).append('\n');
                // Lists at most 8 items per issue. For example, 11 items print 8 lines and then "…
                // 3 more". Exactly 8 items print no "more" line.
                int shown = 0;
                for (String it : i.items) {
                    if (shown++ == 8) {
                        msg.append("      … ").append(i.items.size() - 8).append(" more\n");
                        break;
                    }
                    msg.append("      ").append(it).append('\n');
                }
            }
        }

        // Presets and the preview need both a valid cutoff and at least one loaded term. Otherwise
        // the else branch explains which one is missing.
        Selection.Options o = options();
        presetPanel.removeAll();
        if (o != null && !loader.terms.isEmpty()) {
            for (double pv : PRESETS) {
                // The copy changes only the cutoff, so each preset count still applies the chosen
                // libraries, minimum genes and top N.
                Selection.Options q = copy(o);
                q.cutoff = pv;
                int n = Selection.select(loader.terms, q).pass.size();
                JButton b = new JButton("≤ " + pv + ": " + n);
                b.setMargin(new Insets(1, 4, 1, 4));
                b.setFont(b.getFont().deriveFont(11f));
                b.setToolTipText("Use cutoff " + pv);
                // Setting the text fires the cutoff's document listener, which reruns refresh()
                // with the preset value.
                b.addActionListener(e -> cutoff.setText(String.valueOf(pv)));
                presetPanel.add(b);
            }

            Selection sel = Selection.select(loader.terms, o);
            for (String w : Loader.settingWarnings(o, sel)) {
                msg.append("Warning  ").append(w).append('\n');
            }
            // With no passing term, Create is disabled, so the Enter key and the button cannot
            // produce an empty network.
            if (sel.pass.isEmpty()) {
                create.setEnabled(false);
                status.setForeground(ERR);
                status.setText("No term passes these settings.");
            } else {
                // With shared genes, the gene node count is the number of distinct genes across
                // the passing terms. With per-term copies, it equals the edge count, which sums
                // t.n() over the passing terms.
                Set<String> genes = new LinkedHashSet<>();
                int edges = 0;
                for (Term t : sel.pass) {
                    genes.addAll(t.genes);
                    edges += t.n();
                }
                create.setEnabled(true);
                status.setForeground(UIManager.getColor("Label.foreground"));
                status.setText(sel.pass.size() + " terms, " + (o.copyGenesPerTerm ? edges : genes.size())
                        + " gene nodes, " + edges + " edges.");
            }
            // The generated name follows the settings only until the user types one. The
            // settingName guard keeps this call from setting nameEdited.
            if (!nameEdited) {
                settingName = true;
                name.setText(defaultName(o.libs, o, sel));
                settingName = false;
            }
        } else {
            create.setEnabled(false);
            // When the cutoff is invalid, its message takes priority over the empty-table message.
            status.setForeground(o == null ? ERR : UIManager.getColor("Label.foreground"));
            status.setText(o == null ? "Fix the cutoff to continue." : "Add an Enrichr results table to begin.");
            presetPanel.add(new JLabel("—"));
        }
        presetPanel.revalidate();
        presetPanel.repaint();
        messages.setText(msg.length() == 0 ? "No problems found." : msg.toString());
        // Puts the caret at 0 so the warnings area scrolls back to the top after each rewrite.
        messages.setCaretPosition(0);
    }

    /**
     * Copies every option field. The libs set is shared with the original rather than cloned, and
     * the preset loop changes only the cutoff.
     */
    private static Selection.Options copy(Selection.Options o) {
        Selection.Options q = new Selection.Options();
        q.metric = o.metric;
        q.cutoff = o.cutoff;
        q.minGenes = o.minGenes;
        q.topN = o.topN;
        q.libs = o.libs;
        q.copyGenesPerTerm = o.copyGenesPerTerm;
        return q;
    }

    /**
     * Up to two libraries are joined with " + ". With more, it takes the first and counts the
     * rest. With none, it uses "Enrichr". For example, libraries [A, B, C], metric P, cutoff 0.05
     * and 12 passing terms give "A + 2 more P<=0.05 (12 terms)". Any metric other than P is
     * labelled FDR.
     */
    static String defaultName(Set<String> libs, Selection.Options o, Selection sel) {
        List<String> l = new ArrayList<>(libs);
        String base = l.isEmpty() ? "Enrichr"
                : l.size() <= 2 ? String.join(" + ", l) : l.get(0) + " + " + (l.size() - 1) + " more";
        return base + " " + (o.metric == Metric.P ? "P" : "FDR") + "<=" + o.cutoff + " (" + sel.pass.size() + " terms)";
    }

    /**
     * Rereads the form and selects again rather than reusing the preview, and returns without
     * action on an invalid cutoff or an empty selection. A blank name falls back to the generated
     * one. The description joins the summary with the model legend, with newlines flattened to
     * spaces. The dialog closes once the task is handed off.
     */
    private void createNetwork() {
        Selection.Options o = options();
        if (o == null) return;
        Selection sel = Selection.select(loader.terms, o);
        if (sel.pass.isEmpty()) return;
        NetworkModel model = NetworkModel.build(sel.pass, loader.terms, o.metric, o.copyGenesPerTerm);
        String title = name.getText().isBlank() ? defaultName(o.libs, o, sel) : name.getText().trim();
        DialogTaskManager tm = reg.getService(DialogTaskManager.class);
        tm.execute(new TaskIterator(new BuildNetworkTask(reg, model, title,
                Loader.summary(o, sel, o.libs) + " " + model.legend().replace('\n', ' '))));
        dispose();
    }
}
