/*
 * Turns the kept terms into a plain node-and-edge model, with attribute maps and declared column
 * types, ready to be written to Cytoscape. build types the extra Enrichr columns across all loaded
 * terms, declares the columns, and maps each gene to the kept terms that contain it. It then
 * computes Combined Score and degree ranges, which scale colour and size. Next it creates one node
 * per term, gene nodes shared by symbol or copied per term, and one 'contains' edge per term gene.
 * legend reads the ranges stored by build.
 */
package io.github.almelia.enrichr2cytoscape.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A finished term-gene network model, before it is written to Cytoscape.
 */
public final class NetworkModel {

    /** Colour range for terms (Combined Score) and genes (degree centrality). */
    public static final String TERM_PALE = "#f6c9a8";
    public static final String TERM_DARK = "#b8361a";
    public static final String TERM_NONE = "#BDBDBD";
    public static final String GENE_PALE = "#b9d7f0";
    public static final String GENE_DARK = "#14548f";

    /**
     * A node. name is its unique id within the model, and attrs holds column values in insertion
     * order, where null means an empty cell.
     */
    public static final class Element {
        public final String name;
        public final Map<String, Object> attrs = new LinkedHashMap<>();
        Element(String name) { this.name = name; }
    }

    /**
     * In build, source is always a term node id and target a gene node id.
     */
    public static final class Edge {
        public final String source, target;
        public final Map<String, Object> attrs = new LinkedHashMap<>();
        Edge(String s, String t) { source = s; target = t; }
    }

    /** An extra column: {@code src} is the name in the file, {@code out} the column name written. */
    public static final class MetaColumn {
        public final String src, out;
        public final Class<?> type;
        MetaColumn(String src, String out, Class<?> type) {
            this.src = src; this.out = out; this.type = type;
        }
    }

    /**
     * Filled once at the end of build: all term nodes first, then gene nodes in the order they are
     * first met.
     */
    public final List<Element> nodes = new ArrayList<>();
    public final List<Edge> edges = new ArrayList<>();
    /**
     * Column name to Java type for every node or edge attribute; declareColumns fills these before
     * any node exists.
     */
    public final Map<String, Class<?>> nodeColumns = new LinkedHashMap<>();
    public final Map<String, Class<?>> edgeColumns = new LinkedHashMap<>();
    public final List<MetaColumn> metaColumns;
    /** Gene symbol -> kept terms it belongs to (drives degree centrality + the legend). */
    public final Map<String, List<String>> geneTerms = new LinkedHashMap<>();
    /**
     * Stays NaN when no kept term has a finite Combined Score, and legend tests for that.
     */
    public double csMin = Double.NaN, csMax = Double.NaN;
    /**
     * Fewest and most kept terms any gene belongs to; both are 0 when there are no genes.
     */
    public int minDegree, maxDegree;
    public int termCount;

    private NetworkModel(List<MetaColumn> metaColumns) {
        this.metaColumns = metaColumns;
    }

    /* ------------------------------------------------------------------ *
     * Extra (non-standard) Enrichr columns
     * ------------------------------------------------------------------ */

    private static final Set<String> RESERVED = Set.of(
            "id", "name", "shared name", "shared_name", "selected", "suid",
            "label", "type", "gene_symbol", "library", "adj_p_value", "p_value",
            "neg_log10_metric", "combined_score", "odds_ratio", "overlap_k",
            "term_set_size", "gene_ratio", "n_genes", "n_terms", "degree",
            "degree_centrality", "terms", "node_size", "node_color", "label_size",
            "shape", "source_file", "source_line", "interaction", "shared interaction");

    /**
     * Only an optional sign followed by digits, so '3.0' or '1e3' never count as whole numbers.
     */
    private static final Pattern INT_RE = Pattern.compile("^[+-]?\\d+$");
    /**
     * Searched anywhere in the source name, ignoring case, so 'Old P-value', 'q.val' and 'FDR' all
     * match.
     */
    private static final Pattern PROB = Pattern.compile(
            "p[-_ .]?val|q[-_ .]?val|fdr", Pattern.CASE_INSENSITIVE);

    /**
     * Decides how every extra column is stored.
     *
     * <p>A column is exported as a number or a whole number <em>only when every one</em>
     * of its filled values parses cleanly; one non-numeric value makes the whole column
     * text. Names are taken exactly as written, except that one that collides,
     * case-insensitively, with a reserved or already used column name is prefixed
     * with "Enrichr ", never overwritten.
     */
    static List<MetaColumn> metaColumns(List<Term> terms) {
        // Extra column names in the order first seen across all terms, so output columns follow
        // the files' column order.
        List<String> order = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Term t : terms) {
            for (String k : t.meta.keySet()) if (seen.add(k)) order.add(k);
        }
        Set<String> used = new HashSet<>();
        List<MetaColumn> out = new ArrayList<>();
        for (String src : order) {
            // Only filled values are collected. A column with no filled values stays text, because
            // numeric requires a non-empty list.
            List<String> vals = new ArrayList<>();
            for (Term t : terms) {
                String v = t.meta.get(src);
                if (v != null && !EnrichrParser.NA_RE.matcher(v).matches()) vals.add(v);
            }
            boolean numeric = !vals.isEmpty()
                    && vals.stream().allMatch(v -> EnrichrParser.NUM_RE.matcher(v).matches());
            // Whole numbers only when every value is written without a decimal point and fits an int.
            boolean isInt = numeric && vals.stream().allMatch(v ->
                    INT_RE.matcher(v).matches() && Math.abs(Double.parseDouble(v)) < Integer.MAX_VALUE);
            String name = src;
            // Prefixing repeats until the name is free. For example, a file column 'degree'
            // becomes 'Enrichr degree', and becomes 'Enrichr Enrichr degree' if that name is
            // already used in any case.
            while (RESERVED.contains(name.toLowerCase(Locale.ROOT)) || used.contains(name.toLowerCase(Locale.ROOT))) {
                name = "Enrichr " + name;
            }
            // The final name is stored in lower case, so a later column that differs only in case
            // is also prefixed.
            used.add(name.toLowerCase(Locale.ROOT));
            // A column that names a P- or q-value or FDR is stored as a decimal even when
            // every value happens to be whole.
            boolean prob = PROB.matcher(src).find();
            // Example: values '1', '2', '3' give Integer, but give Double under a name like
            // 'q_val'. Values '1' and 'x' give String.
            Class<?> type = !numeric ? String.class
                    : (isInt && !prob) ? Integer.class : Double.class;
            out.add(new MetaColumn(src, name, type));
        }
        return out;
    }

    /** Converts one raw value to the column's type; missing or unparsable values become null. */
    static Object metaValue(String raw, Class<?> type) {
        if (raw == null) return null;
        if (type == String.class) {
            // In text columns, an empty or NA-like value becomes null; anything else is kept
            // exactly as written.
            return raw.isEmpty() || EnrichrParser.STR_NA_RE.matcher(raw).matches() ? null : raw;
        }
        if (EnrichrParser.NA_RE.matcher(raw).matches()) return null;
        double d = EnrichrParser.strictNum(raw);
        // NaN is stored as null, never as a NaN cell.
        if (Double.isNaN(d)) return null;
        // The int cast truncates any fraction toward zero and saturates at the int limits.
        return type == Integer.class ? (Object) (int) d : d;
    }

    /** Linear RGB mix of two "#rrggbb" colours. */
    static String mix(String a, String b, double s) {
        StringBuilder sb = new StringBuilder("#");
        // Visits the hex pairs at offsets 1, 3 and 5, so both inputs must be '#rrggbb'. Example:
        // black to white with s = 0.5 gives 127.5 per channel, rounded to 128, so '#808080'.
        for (int i = 1; i <= 5; i += 2) {
            int va = Integer.parseInt(a.substring(i, i + 2), 16);
            int vb = Integer.parseInt(b.substring(i, i + 2), 16);
            sb.append(String.format("%02x", Math.round(va + (vb - va) * s)));
        }
        return sb.toString();
    }

    /**
     * Matches overlap text such as '5/120', with optional spaces; any other form leaves the
     * overlap columns unset for that term.
     */
    private static final Pattern OVERLAP =
            Pattern.compile("^\\s*(\\d+)\\s*/\\s*(\\d+)\\s*$");

    /**
     * NaN and infinities become null, so the cell is empty instead of holding a non-finite number.
     */
    private static Double fin(double v) {
        return Double.isFinite(v) ? v : null;
    }

    /**
     * Example: 52.345 becomes 523.45 after scaling, rounds to 523, and ends as 52.3.
     */
    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }

    /** Builds a fully-styled model from the kept terms. */
    public static NetworkModel build(List<Term> pass, List<Term> allTerms, Metric metric,
                                     boolean copyGenesPerTerm) {
        // Types come from every loaded term, so a column's type does not change with which terms
        // pass.
        NetworkModel net = new NetworkModel(metaColumns(allTerms));
        net.termCount = pass.size();
        declareColumns(net);

        // A gene listed in several kept terms collects each term name; the size of its list is the
        // gene's degree.
        for (Term t : pass) for (String g : t.genes)
            net.geneTerms.computeIfAbsent(g, k -> new ArrayList<>()).add(t.term);

        double cMin = Double.POSITIVE_INFINITY, cMax = Double.NEGATIVE_INFINITY;
        // Starts at 1, so the term size formula never divides by zero when every kept term has no
        // genes.
        int maxN = 1;
        for (Term t : pass) {
            if (Double.isFinite(t.combinedScore)) {
                cMin = Math.min(cMin, t.combinedScore);
                cMax = Math.max(cMax, t.combinedScore);
            }
            maxN = Math.max(maxN, t.n());
        }
        // cMin <= cMax holds only if at least one finite score was seen; otherwise both range
        // fields stay NaN.
        if (cMin <= cMax) { net.csMin = cMin; net.csMax = cMax; }

        int nTerms = pass.size(), nGenes = net.geneTerms.size();
        int minDeg = Integer.MAX_VALUE, maxDeg = 0;
        for (List<String> v : net.geneTerms.values()) {
            minDeg = Math.min(minDeg, v.size());
            maxDeg = Math.max(maxDeg, v.size());
        }
        // With no genes, minDeg would still be Integer.MAX_VALUE, so 0 is stored instead.
        net.minDegree = nGenes == 0 ? 0 : minDeg;
        net.maxDegree = maxDeg;

        // Counts how many kept terms share each name, to spot the same term name from different
        // libraries.
        Map<String, Integer> nameCount = new HashMap<>();
        for (Term t : pass) nameCount.merge(t.term, 1, Integer::sum);

        Set<String> taken = new HashSet<>();
        // With shared gene nodes, every gene symbol is reserved first, so a term named like a gene
        // gets ' (term)' appended instead of merging with the gene node.
        if (!copyGenesPerTerm) taken.addAll(net.geneTerms.keySet());

        // Keyed by object identity, so each Term instance gets its own id however Term defines
        // equality.
        Map<Term, String> termId = new IdentityHashMap<>();
        Map<String, Element> nodes = new LinkedHashMap<>();

        for (Term t : pass) {
            // A name shared by kept terms gets its library appended, e.g. 'Apoptosis [LibA]'. '
            // (term)' is then added until the id is unused.
            String id = nameCount.get(t.term) > 1 ? t.term + " [" + t.lib + "]" : t.term;
            while (taken.contains(id)) id += " (term)";
            taken.add(id);
            termId.put(t, id);

            // Combined Score scaled to 0..1 within the kept terms; scores 10, 20 and 50 scale to
            // 0, 0.25 and 1. Equal scores give 1.0 (darkest), and a missing score gives null,
            // which selects grey.
            Double s = !Double.isFinite(t.combinedScore) ? null
                    : (cMax > cMin ? (t.combinedScore - cMin) / (cMax - cMin) : 1.0);
            Element e = new Element(id);
            Map<String, Object> a = e.attrs;
            a.put("label", t.term);
            a.put("type", "term");
            a.put("library", t.lib);
            a.put("adj_p_value", fin(t.adjP));
            a.put("p_value", fin(t.p));
            // The metric is clamped at 1e-300 before the log, so a value of 0 gives 300 instead of
            // infinity.
            a.put("neg_log10_metric", -Math.log10(Math.max(t.metric(metric), 1e-300)));
            a.put("combined_score", fin(t.combinedScore));
            a.put("odds_ratio", fin(t.oddsRatio));
            Matcher m = OVERLAP.matcher(t.overlap == null ? "" : t.overlap);
            if (m.matches()) {
                int k = Integer.parseInt(m.group(1)), n = Integer.parseInt(m.group(2));
                a.put("overlap_k", k);
                a.put("term_set_size", n);
                // A set size of 0 gives a null ratio instead of a division by zero.
                a.put("gene_ratio", n != 0 ? (double) k / n : null);
            }
            a.put("n_genes", t.n());
            a.put("degree", t.n());
            // Share of all gene symbols in the network that this term contains; null when there
            // are none.
            a.put("degree_centrality", nGenes != 0 ? (double) t.n() / nGenes : null);
            a.put("source_file", t.file);
            a.put("source_line", t.line);
            // Grows from 35 to 80 with the square root of the gene count relative to the largest
            // kept term. Example: 25 genes with maxN 100 gives 35 + 45 * 0.5 = 57.5.
            a.put("node_size", round1(35 + 45 * Math.sqrt((double) t.n() / maxN)));
            a.put("node_color", s == null ? TERM_NONE : mix(TERM_PALE, TERM_DARK, s));
            a.put("label_size", 14);
            // Column types come from all loaded terms, not only the kept ones.
            for (MetaColumn c : net.metaColumns) a.put(c.out, metaValue(t.meta.get(c.src), c.type));
            nodes.put(id, e);
        }

        for (Term t : pass) {
            String tid = termId.get(t);
            for (String g : t.genes) {
                String gid = g;
                // In copy mode each term gets its own gene node, named 'GENE @ term id' and made
                // unique with ' (gene)'. Otherwise the symbol is the id, shared by every term.
                if (copyGenesPerTerm) {
                    gid = g + " @ " + tid;
                    while (taken.contains(gid)) gid += " (gene)";
                    taken.add(gid);
                }
                // Degree always counts the kept terms for the symbol, even when the node is a
                // per-term copy.
                int deg = net.geneTerms.get(g).size();
                // A gene node is created only the first time its id is met; later terms just add
                // edges to it.
                if (!nodes.containsKey(gid)) {
                    // Degree scaled to 0..1 across all genes, or 0.5 when every gene has the same
                    // degree. Example: with degrees 1 to 5, degree 3 gives 0.5.
                    double s = maxDeg > minDeg ? (double) (deg - minDeg) / (maxDeg - minDeg) : 0.5;
                    Element e = new Element(gid);
                    Map<String, Object> a = e.attrs;
                    a.put("label", g);
                    a.put("type", "gene");
                    a.put("gene_symbol", g);
                    a.put("n_terms", deg);
                    a.put("degree", deg);
                    // nTerms is non-zero here, because a gene exists only if some kept term lists
                    // it.
                    a.put("degree_centrality", (double) deg / nTerms);
                    a.put("terms", String.join("; ", net.geneTerms.get(g)));
                    // Shared gene nodes grow from 18 to 40 with the square root of scaled degree;
                    // per-term copies stay at 18.
                    a.put("node_size", round1(18 + (copyGenesPerTerm ? 0 : 22 * Math.sqrt(s))));
                    a.put("node_color", mix(GENE_PALE, GENE_DARK, s));
                    a.put("label_size", 10);
                    nodes.put(gid, e);
                }
                Edge ed = new Edge(tid, gid);
                ed.attrs.put("interaction", "contains");
                ed.attrs.put("term", t.term);
                ed.attrs.put("gene", g);
                ed.attrs.put("library", t.lib);
                ed.attrs.put("adj_p_value", fin(t.adjP));
                ed.attrs.put("p_value", fin(t.p));
                ed.attrs.put("combined_score", fin(t.combinedScore));
                ed.attrs.put("odds_ratio", fin(t.oddsRatio));
                net.edges.add(ed);
            }
        }
        net.nodes.addAll(nodes.values());
        return net;
    }

    /**
     * Declares every node and edge column with its type before any value is set. Extra columns
     * come last, under their possibly prefixed names.
     */
    private static void declareColumns(NetworkModel net) {
        Map<String, Class<?>> n = net.nodeColumns;
        for (String c : new String[]{"label", "type", "gene_symbol", "library"})
            n.put(c, String.class);
        for (String c : new String[]{"adj_p_value", "p_value", "neg_log10_metric", "combined_score", "odds_ratio"})
            n.put(c, Double.class);
        n.put("overlap_k", Integer.class);
        n.put("term_set_size", Integer.class);
        n.put("gene_ratio", Double.class);
        n.put("n_genes", Integer.class);
        n.put("n_terms", Integer.class);
        n.put("degree", Integer.class);
        n.put("degree_centrality", Double.class);
        n.put("terms", String.class);
        n.put("source_file", String.class);
        n.put("source_line", Integer.class);
        n.put("node_size", Double.class);
        n.put("node_color", String.class);
        n.put("label_size", Integer.class);
        for (MetaColumn c : net.metaColumns) n.put(c.out, c.type);
        Map<String, Class<?>> e = net.edgeColumns;
        for (String c : new String[]{"term", "gene", "library"}) e.put(c, String.class);
        for (String c : new String[]{"adj_p_value", "p_value", "combined_score", "odds_ratio"})
            e.put(c, Double.class);
    }

    /** A plain-language description of what the two node colours mean. */
    public String legend() {
        // Depends on build having stored the ranges. csMin is NaN when no kept term had a Combined
        // Score.
        String cs = Double.isNaN(csMin) ? "no Combined Score values"
                : ("palest (" + TERM_PALE + ") = " + csMin + ", darkest (" + TERM_DARK + ") = " + csMax);
        // Gene ends are shown as degree over kept term count, e.g. 2/8 = 0.25. termCount is
        // non-zero whenever geneTerms has entries.
        String gs = geneTerms.isEmpty() ? "no genes"
                : ("palest (" + GENE_PALE + ") = " + minDegree + "/" + termCount + " = "
                + ((double) minDegree / termCount) + ", darkest (" + GENE_DARK + ") = "
                + maxDegree + "/" + termCount + " = " + ((double) maxDegree / termCount));
        return "Term colour (Combined Score, linear): " + cs
                + ". Terms without a Combined Score are grey."
                + "\nGene colour (degree centrality, linear): " + gs + ".";
    }
}
