package io.github.almelia.enrichr2cytoscape.internal.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads Enrichr result files one at a time, from a path or from the file's bytes
 * and name. A file identical to one already loaded is skipped.
 */
public final class Loader {

    /** Loaded terms, in load order. */
    public final List<Term> terms = new ArrayList<>();
    /** Issues (including read errors), keyed by source file. */
    public final Map<String, List<Issue>> issues = new LinkedHashMap<>();

    /**
     * Hex SHA-256 of every file's bytes offered so far. Only byte-identical files match, whatever
     * their names.
     */
    private final Set<String> hashes = new HashSet<>();

    public boolean hasErrors() {
        return issues.values().stream().flatMap(Collection::stream)
                .anyMatch(i -> i.level == Issue.Level.ERROR);
    }

    /** Reads a file from disk and adds it. */
    public boolean add(Path path) {
        // Only the file name is kept, so files with the same name in different folders share one
        // issues entry.
        String name = path.getFileName().toString();
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            put(name, Issue.error("io", "Could not read the file: " + e.getMessage()));
            return false;
        }
        return add(bytes, name);
    }

    /** Adds one file's bytes (skipping an identical file already loaded). */
    public boolean add(byte[] bytes, String name) {
        // The hash is recorded before parsing, so a byte-identical copy of a file that failed to
        // parse is also skipped.
        if (!hashes.add(sha256(bytes))) {
            put(name, Issue.info("samefile", "This file is identical to one already loaded and was skipped."));
            return false;
        }
        EnrichrParser.Result r = EnrichrParser.parse(bytes, name);
        List<Issue> list = new ArrayList<>(r.issues);
        // Rows are merged only when parsing succeeded; the merge is checked against the terms
        // already loaded.
        if (r.ok) {
            EnrichrParser.Merge m = EnrichrParser.merge(terms, r.rows);
            terms.addAll(m.added);
            list.addAll(m.issues);
        }
        // Issues are appended, so loading two files with the same name accumulates both lists
        // under one key.
        issues.computeIfAbsent(name, k -> new ArrayList<>()).addAll(list);
        return r.ok;
    }

    private void put(String name, Issue i) {
        issues.computeIfAbsent(name, k -> new ArrayList<>()).add(i);
    }

    /** Distinct library names, in load order. */
    public Set<String> libraries() {
        Set<String> s = new LinkedHashSet<>();
        for (Term t : terms) s.add(t.lib);
        return s;
    }

    /** True when at least one loaded term carries an adjusted P-value. */
    public boolean hasAdjustedP() {
        // A missing adjusted P-value is held as a non-finite value, so it does not count here.
        return terms.stream().anyMatch(t -> Double.isFinite(t.adjP));
    }

    /** Warnings about the current settings and selection. */
    public static List<String> settingWarnings(Selection.Options o, Selection sel) {
        List<String> w = new ArrayList<>();
        // At or above 1.0 every term passes, since no P-value exceeds 1.
        if (o.metric == Metric.ADJ_P && o.cutoff > 0.25) {
            w.add("An FDR cutoff of " + o.cutoff + " is unusually permissive"
                    + (o.cutoff >= 1.0 ? " (it keeps every term)" : "")
                    + ". Common choices are 0.05 or 0.1.");
        }
        if (o.metric == Metric.P) {
            w.add("The raw P-value is not corrected for multiple testing. Prefer the adjusted P-value (FDR) where you have it.");
        }
        Set<String> libs = new LinkedHashSet<>();
        for (Term t : sel.pass) libs.add(t.lib);
        // Only the libraries of the kept terms count, and only when filtering by FDR.
        if (libs.size() > 1 && o.metric == Metric.ADJ_P) {
            w.add("Terms come from several libraries. Enrichr adjusts P-values within each library, "
                    + "so the FDR is controlled per library, not across the merged set.");
        }
        // Genes are matched by symbol, so libraries from different species share gene nodes.
        Set<String> species = new LinkedHashSet<>();
        for (String l : libs) {
            String s = EnrichrParser.speciesOf(l);
            if (s != null) species.add(s);
        }
        if (species.size() > 1) {
            w.add("The selected libraries look like they come from different species (" + String.join(", ", species)
                    + "). Enrichr writes gene symbols in upper case, so the same symbol from both species "
                    + "becomes ONE gene node.");
        }
        if (sel.tie != null) w.add(sel.tie);
        if (sel.pass.isEmpty()) {
            w.add("No term passes these settings. Raise the cutoff or lower the minimum genes.");
        }
        return w;
    }

    /** One-line summary of the settings and the number of kept terms. */
    public static String summary(Selection.Options o, Selection sel, Set<String> libs) {
        return "EnriCyte: kept terms with " + o.metric.label + " <= " + o.cutoff
                + " (inclusive), min genes " + o.minGenes
                + ", top-N " + (o.topN > 0 ? o.topN : "none")
                + ", libraries " + String.join(", ", libs)
                + ", gene nodes " + (o.copyGenesPerTerm ? "one copy per term" : "shared")
                + ". Terms kept: " + sel.pass.size() + ".";
    }

    static String sha256(byte[] b) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(b);
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving 64 characters.
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
