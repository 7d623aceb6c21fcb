package io.github.almelia.enrichr2cytoscape.internal.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads one Enrichr results table ('Export entries to table', tab-separated) or a gseapy
 * CSV/TSV result, and merges its rows with the terms already loaded.
 */
public final class EnrichrParser {

    /** A plain decimal with an optional exponent; the decimal mark is a dot. */
    static final Pattern NUM_RE = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    /** The values that stand for a missing number. */
    static final Pattern NA_RE = Pattern.compile("\\s*(|NA|N/A|NaN|null|None|-)\\s*", Pattern.CASE_INSENSITIVE);
    /** The same words for a text column, without blank and "-". */
    static final Pattern STR_NA_RE = Pattern.compile("\\s*(NA|N/A|NaN|null|None)\\s*", Pattern.CASE_INSENSITIVE);
    /** Gene symbols that Excel turned into dates, like "1-Mar" (MARCH1) or "Sep-02". */
    private static final Pattern EXCEL_DATE = Pattern.compile(
            "\\d{1,2}-(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)|(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)-\\d{1,2}",
            Pattern.CASE_INSENSITIVE);
    /** The standard columns, by their lower-case header name. */
    private static final Set<String> STANDARD = Set.of("gene_set", "term", "overlap", "p-value",
            "adjusted p-value", "odds ratio", "combined score", "genes");
    private static final List<String> SPECIES = List.of("Human", "Mouse", "Rat", "Fly", "Yeast", "Worm", "Fish");

    private EnrichrParser() { }

    /** One parsed file: the rows are empty when it is refused (ok false). */
    public static final class Result {
        public final boolean ok;
        public final List<Issue> issues;
        public final List<Term> rows;

        Result(boolean ok, List<Issue> issues, List<Term> rows) {
            this.ok = ok;
            this.issues = issues;
            this.rows = rows;
        }
    }

    /** The rows of one file that are new, and what the merge noticed. */
    public static final class Merge {
        public final List<Term> added = new ArrayList<>();
        public final List<Issue> issues = new ArrayList<>();
    }

    /** The trimmed text as a number when it matches NUM_RE, else NaN. */
    public static double strictNum(String s) {
        String t = s == null ? "" : s.trim();
        return NUM_RE.matcher(t).matches() ? Double.parseDouble(t) : Double.NaN;
    }

    static Result parse(byte[] bytes, String fileName) {
        String text = new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n");
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String[] lines = text.split("\n", -1);
        List<Issue> issues = new ArrayList<>();
        int h = 0;
        while (h < lines.length && lines[h].isBlank()) h++;
        if (h == lines.length) {
            issues.add(Issue.error("empty", "The file is empty."));
            return new Result(false, issues, List.of());
        }

        // The header decides the separator: a tab anywhere in it makes the table tab-separated.
        char sep = lines[h].indexOf('\t') >= 0 ? '\t' : ',';
        List<String> header = split(lines[h], sep);
        Map<String, Integer> std = new HashMap<>();
        Map<Integer, String> metaCols = new LinkedHashMap<>();
        for (int i = 0; i < header.size(); i++) {
            String name = header.get(i).trim();
            String key = name.toLowerCase(Locale.ROOT);
            if (STANDARD.contains(key)) std.putIfAbsent(key, i);
            else if (!name.isEmpty()) metaCols.put(i, name);   // an empty name is a saved index: ignored
        }
        List<String> missing = new ArrayList<>();
        if (!std.containsKey("term")) missing.add("Term");
        if (!std.containsKey("genes")) missing.add("Genes");
        if (!std.containsKey("p-value") && !std.containsKey("adjusted p-value")) missing.add("P-value or Adjusted P-value");
        if (!missing.isEmpty()) {
            issues.add(Issue.error("header", "The header lacks the column(s) " + String.join(", ", missing)
                    + ", so this is not an Enrichr results table."));
            return new Result(false, issues, List.of());
        }

        // Enrichr names its export "<Library>_table.txt".
        String fileLib = fileName.replaceFirst("\\.[^.]*$", "").replaceFirst("_table$", "");
        if (!std.containsKey("gene_set")) {
            issues.add(Issue.info("library", "No Gene_set column: the library is taken from the file name, " + fileLib + "."));
        }

        List<Term> rows = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        Set<String> dates = new LinkedHashSet<>();
        for (int i = h + 1; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            List<String> f = split(lines[i], sep);
            String at = "line " + (i + 1) + ": ";
            if (f.size() != header.size()) {
                skipped.add(at + f.size() + " fields where the header has " + header.size());
                continue;
            }
            Term t = new Term();
            t.term = get(f, std, "term").trim();
            if (t.term.isEmpty()) {
                skipped.add(at + "no term");
                continue;
            }
            for (String g : get(f, std, "genes").split(";")) {
                if (!g.isBlank()) t.genes.add(g.trim());
            }
            if (t.genes.isEmpty()) {
                skipped.add(at + "no genes");
                continue;
            }
            String bad = invalid("P-value", get(f, std, "p-value"));
            if (bad == null) bad = invalid("Adjusted P-value", get(f, std, "adjusted p-value"));
            if (bad != null) {
                skipped.add(at + bad);
                continue;
            }
            t.lib = std.containsKey("gene_set") ? get(f, std, "gene_set").trim() : fileLib;
            t.overlap = get(f, std, "overlap");
            t.file = fileName;
            t.line = i + 1;
            t.p = number(get(f, std, "p-value"));
            t.adjP = number(get(f, std, "adjusted p-value"));
            t.oddsRatio = number(get(f, std, "odds ratio"));
            t.combinedScore = number(get(f, std, "combined score"));
            metaCols.forEach((c, name) -> t.meta.put(name, f.get(c)));
            for (String g : t.genes) if (EXCEL_DATE.matcher(g).matches()) dates.add(g);
            rows.add(t);
        }
        if (!skipped.isEmpty()) {
            issues.add(Issue.warn("skipped", skipped.size() + " row(s) could not be read and were skipped.", skipped));
        }
        if (!dates.isEmpty()) {
            issues.add(Issue.warn("excel", dates.size() + " gene symbol(s) look like dates that Excel made of gene "
                    + "names (MARCH1 becomes 1-Mar). Export the table again and don't open it in Excel.",
                    new ArrayList<>(dates)));
        }
        if (rows.isEmpty()) {
            issues.add(Issue.error("norows", "The file has no usable data row."));
            return new Result(false, issues, List.of());
        }
        return new Result(true, issues, rows);
    }

    /** Splits one line at sep; a field may be double-quoted, with "" for a quote inside. */
    private static List<String> split(String line, char sep) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c != '"') cur.append(c);
                else if (i + 1 < line.length() && line.charAt(i + 1) == '"') cur.append(line.charAt(++i));
                else quoted = false;
            } else if (c == '"' && cur.length() == 0) {
                quoted = true;   // only a quote that opens a field starts quoting
            } else if (c == sep) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /** The field of a standard column, or null when the file has no such column. */
    private static String get(List<String> fields, Map<String, Integer> std, String key) {
        Integer c = std.get(key);
        return c == null ? null : fields.get(c);
    }

    /** NaN for a missing value (and for text that is not a number). */
    private static double number(String s) {
        return s == null || NA_RE.matcher(s).matches() ? Double.NaN : strictNum(s);
    }

    /** Why a P-value field is neither a number nor missing, or null when it is fine. */
    private static String invalid(String column, String s) {
        return s != null && !NA_RE.matcher(s).matches() && Double.isNaN(strictNum(s))
                ? column + " \"" + s + "\" is not a number" : null;
    }

    static Merge merge(List<Term> loaded, List<Term> rows) {
        Set<String> seen = new HashSet<>(), libTerms = new HashSet<>();
        for (Term t : loaded) {
            seen.add(key(t));
            libTerms.add(t.lib + '\t' + t.term);
        }
        Merge m = new Merge();
        List<String> repeats = new ArrayList<>(), twice = new ArrayList<>();
        for (Term t : rows) {
            if (!seen.add(key(t))) {
                repeats.add("line " + t.line + ": " + t.term);
                continue;
            }
            if (libTerms.contains(t.lib + '\t' + t.term)) twice.add("line " + t.line + ": " + t.term + " (" + t.lib + ")");
            m.added.add(t);
        }
        if (!repeats.isEmpty()) {
            m.issues.add(Issue.warn("repeat", repeats.size() + " row(s) repeat a term already loaded (same library, "
                    + "term, P-values and genes) and were skipped.", repeats));
        }
        if (!twice.isEmpty()) {
            m.issues.add(Issue.warn("sameterm", twice.size() + " term(s) are loaded already from the same library with "
                    + "other results (two gene lists run against one library?); both stay, as separate term nodes.", twice));
        }
        return m;
    }

    /** Library, term, both P-values and genes: what makes two rows the same. */
    private static String key(Term t) {
        return t.lib + '\t' + t.term + '\t' + t.p + '\t' + t.adjP + '\t' + String.join(";", t.genes);
    }

    /** The species named by one of the library's '_'-separated parts, in any case; else null. */
    static String speciesOf(String library) {
        for (String part : library.split("_")) {
            for (String s : SPECIES) if (s.equalsIgnoreCase(part)) return s;
        }
        return null;
    }
}
