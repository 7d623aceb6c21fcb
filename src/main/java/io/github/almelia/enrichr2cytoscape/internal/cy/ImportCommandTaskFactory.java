/*
 * Runs the import dialog's whole path as a command. The framework fills the ImportTask's public
 * @Tunable fields; run then checks the metric and cutoff, loads the one file through Loader, picks
 * terms with Selection, builds a NetworkModel and hands it to BuildNetworkTask, which runs inside
 * this task. The result is a JSON text with the new network's SUID, its counts and the warnings,
 * read through getResults after run. Every refusal is an IllegalArgumentException thrown before
 * any network exists.
 */
package io.github.almelia.enrichr2cytoscape.internal.cy;

import io.github.almelia.enrichr2cytoscape.internal.core.Issue;
import io.github.almelia.enrichr2cytoscape.internal.core.Loader;
import io.github.almelia.enrichr2cytoscape.internal.core.Metric;
import io.github.almelia.enrichr2cytoscape.internal.core.NetworkModel;
import io.github.almelia.enrichr2cytoscape.internal.core.Selection;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.cytoscape.service.util.CyServiceRegistrar;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.AbstractTaskFactory;
import org.cytoscape.work.ObservableTask;
import org.cytoscape.work.TaskIterator;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.json.JSONResult;

/** The command "enricyte import": the import dialog's settings as arguments, and a JSON result. */
public final class ImportCommandTaskFactory extends AbstractTaskFactory {

    private final CyServiceRegistrar reg;

    public ImportCommandTaskFactory(CyServiceRegistrar reg) {
        this.reg = reg;
    }

    @Override
    public TaskIterator createTaskIterator() {
        // Each call makes a new ImportTask, so the argument values of one command run are not
        // carried into the next.
        return new TaskIterator(new ImportTask(reg));
    }

    /** One import; its public @Tunable fields are the command's arguments. */
    public static final class ImportTask extends AbstractTask implements ObservableTask {

        @Tunable(description = "Enrichr results table", required = true,
                longDescription = "An Enrichr 'Export entries to table' file, or a gseapy CSV/TSV result.",
                exampleStringValue = "KEGG_2021_Human_table.txt")
        public File file;

        @Tunable(description = "Cutoff column: ADJ_P or P",
                longDescription = "ADJ_P (adjusted P-value, FDR) or P (P-value), in any case; "
                        + "ADJ_P turns to P when the file has no adjusted P-value.",
                exampleStringValue = "ADJ_P")
        public String metric = "ADJ_P";

        @Tunable(description = "Cutoff", longDescription = "Terms at or below it are kept; above 0 and at most 1.",
                exampleStringValue = "0.05")
        public double cutoff = 0.05;

        @Tunable(description = "Minimum genes per term", exampleStringValue = "1")
        public int minGenes = 1;

        @Tunable(description = "Keep top N terms (0 = all)", exampleStringValue = "0")
        public int topN = 0;

        @Tunable(description = "Libraries",
                longDescription = "Comma-separated library names; empty keeps every library of the file.",
                exampleStringValue = "KEGG_2021_Human")
        public String libraries = "";

        @Tunable(description = "Give each term its own copy of its genes (no shared gene nodes)",
                exampleStringValue = "false")
        public boolean copyGenes = false;

        @Tunable(description = "Network name",
                longDescription = "Empty names it from the libraries, the cutoff and the number of terms.",
                exampleStringValue = "KEGG_2021_Human FDR<=0.05 (42 terms)")
        public String name = "";

        private final CyServiceRegistrar reg;
        private String json;

        ImportTask(CyServiceRegistrar reg) {
            this.reg = reg;
        }

        @Override
        public void run(TaskMonitor tm) throws Exception {
            tm.setTitle("EnriCyte import");
            Selection.Options o = new Selection.Options();
            try {
                // Upper-casing with Locale.ROOT makes "adj_p" match ADJ_P whatever the default
                // locale is. An unknown name is reported with the message below instead of the
                // enum's own message.
                o.metric = Metric.valueOf(metric.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("The metric is ADJ_P or P, not " + metric + ".");
            }
            // The test is written as a negation so that NaN, which fails both comparisons, is
            // refused too. For example, 0 and 1.5 are refused, while 1 is kept.
            if (!(cutoff > 0 && cutoff <= 1)) throw new IllegalArgumentException(ImportDialog.CUTOFF_RULE);

            Loader loader = new Loader();
            loader.add(file.toPath());
            List<String> errors = new ArrayList<>(), warnings = new ArrayList<>();
            // Only ERROR and WARN issues are gathered. INFO issues, such as the library taken from
            // the file name, do not reach the result.
            for (List<Issue> list : loader.issues.values()) {
                for (Issue i : list) {
                    if (i.level == Issue.Level.ERROR) errors.add(i.message);
                    if (i.level == Issue.Level.WARN) warnings.add(i.message);
                }
            }
            if (loader.hasErrors()) throw new IllegalArgumentException(file.getName() + ": " + String.join(" ", errors));

            // As the dialog does: without adjusted P-values the P-value column is used.
            if (!loader.hasAdjustedP()) o.metric = Metric.P;
            o.cutoff = cutoff;
            o.minGenes = minGenes;
            o.topN = topN;
            o.copyGenesPerTerm = copyGenes;
            o.libs = new LinkedHashSet<>();
            // "KEGG, ,Reactome" gives the two names KEGG and Reactome, because blank parts are
            // skipped and each name is trimmed. A name that the file lacks matches no term.
            for (String l : libraries.split(",")) if (!l.isBlank()) o.libs.add(l.trim());
            if (o.libs.isEmpty()) o.libs = loader.libraries();
            Selection sel = Selection.select(loader.terms, o);
            List<String> settings = Loader.settingWarnings(o, sel);
            // The setting warnings double as the error text. With a cutoff below every value, the
            // tests expect that text to contain "No term passes these settings."
            if (sel.pass.isEmpty()) throw new IllegalArgumentException(String.join(" ", settings));

            // The model gets both the selected terms and every loaded term.
            NetworkModel model = NetworkModel.build(sel.pass, loader.terms, o.metric, o.copyGenesPerTerm);
            String title = name.isBlank() ? ImportDialog.defaultName(o.libs, o, sel) : name.trim();
            BuildNetworkTask build = new BuildNetworkTask(reg, model, title,
                    Loader.summary(o, sel, o.libs) + " " + model.legend().replace('\n', ' '));
            // run is called directly rather than through a task iterator, so the network exists
            // and build.network is set by the time it returns.
            build.run(tm);

            warnings.addAll(settings);
            // The Loader warnings come first, then the setting warnings; each is quoted and
            // escaped, and they are joined with ", ".
            StringBuilder w = new StringBuilder();
            for (String s : warnings) w.append(w.length() == 0 ? "\"" : ", \"").append(escape(s)).append('"');
            // The genes count is the node count minus the term count: for example, 8 nodes with 3
            // terms gives 5.
            json = "{\"network\": " + build.network.getSUID() + ", \"terms\": " + model.termCount
                    + ", \"genes\": " + (model.nodes.size() - model.termCount) + ", \"edges\": " + model.edges.size()
                    + ", \"warnings\": [" + w + "]}";
        }

        private static String escape(String s) {
            StringBuilder sb = new StringBuilder();
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            return sb.toString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> R getResults(Class<? extends R> type) {
            // The lambda reads json at the moment it is asked, so it gives null before run
            // finishes. Any type other than JSONResult gets null.
            return type == JSONResult.class ? (R) (JSONResult) () -> json : null;
        }

        @Override
        public List<Class<?>> getResultClasses() {
            return List.of(JSONResult.class);
        }
    }
}
