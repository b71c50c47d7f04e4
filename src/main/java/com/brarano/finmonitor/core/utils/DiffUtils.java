package com.brarano.finmonitor.core.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Character diff of two texts (longest common subsequence) with a semantic cleanup of short equalities.
 */
public class DiffUtils {

    public enum Operation {
        DELETE, INSERT, EQUAL
    }

    public static class Diff {
        public Operation operation;
        public String text;

        public Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }

        @Override
        public String toString() {
            return operation + ":" + text;
        }
    }

    // Edits that turn text1 into text2: equal runs, deletions from text1 and insertions of text2.
    public static LinkedList<Diff> diff(String text1, String text2) {
        LinkedList<Diff> diffs = new LinkedList<>();
        // The common ends are cut first, so the quadratic table covers only the differing middle.
        // "aa" against "aaa" leaves "" and "a", giving EQUAL "aa", INSERT "a".
        int prefix = commonPrefix(text1, text2);
        String head = text1.substring(0, prefix);
        text1 = text1.substring(prefix);
        text2 = text2.substring(prefix);
        // Taken after the prefix is removed, so head and tail never overlap.
        int suffix = commonSuffix(text1, text2);
        String tail = text1.substring(text1.length() - suffix);
        text1 = text1.substring(0, text1.length() - suffix);
        text2 = text2.substring(0, text2.length() - suffix);

        if (!head.isEmpty()) {
            diffs.add(new Diff(Operation.EQUAL, head));
        }
        int n = text1.length();
        int m = text2.length();
        // lcs[i][j] is the length of the longest common subsequence of text1 from i and text2 from
        // j; the table holds (n+1)*(m+1) ints.
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                lcs[i][j] = text1.charAt(i) == text2.charAt(j)
                        ? lcs[i + 1][j + 1] + 1
                        : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        int i = 0;
        int j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && text1.charAt(i) == text2.charAt(j)) {
                append(diffs, Operation.EQUAL, text1.charAt(i));
                i++;
                j++;
            } else if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
                append(diffs, Operation.DELETE, text1.charAt(i));
                i++;
            } else {
                append(diffs, Operation.INSERT, text2.charAt(j));
                j++;
            }
        }
        if (!tail.isEmpty()) {
            diffs.add(new Diff(Operation.EQUAL, tail));
        }
        // Example: "abc" and "axc" leave "b" and "x" in the middle, giving EQUAL a, DELETE b,
        // INSERT x, EQUAL c.
        merge(diffs);
        return diffs;
    }

    // Removes equalities that are no longer than the edits on both of their sides, folding them into those edits.
    public static void cleanup(LinkedList<Diff> diffs) {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Only interior equalities are checked; the first and last entries are never folded.
            for (int k = 1; k < diffs.size() - 1; k++) {
                Diff equality = diffs.get(k);
                if (equality.operation != Operation.EQUAL) {
                    continue;
                }
                int inserted = 0;
                int deleted = 0;
                for (int b = k - 1; b >= 0 && diffs.get(b).operation != Operation.EQUAL; b--) {
                    if (diffs.get(b).operation == Operation.INSERT) {
                        inserted += diffs.get(b).text.length();
                    } else {
                        deleted += diffs.get(b).text.length();
                    }
                }
                // An edit run's weight is its larger side, not the sum of both.
                int before = Math.max(inserted, deleted);
                inserted = 0;
                deleted = 0;
                for (int a = k + 1; a < diffs.size() && diffs.get(a).operation != Operation.EQUAL; a++) {
                    if (diffs.get(a).operation == Operation.INSERT) {
                        inserted += diffs.get(a).text.length();
                    } else {
                        deleted += diffs.get(a).text.length();
                    }
                }
                int after = Math.max(inserted, deleted);
                // Example: DELETE "ab", EQUAL "c", INSERT "de" has weight 2 on each side, so "c"
                // is folded and merge leaves DELETE "abc", INSERT "cde".
                if (equality.text.length() <= before && equality.text.length() <= after) {
                    diffs.set(k, new Diff(Operation.DELETE, equality.text));
                    diffs.add(k + 1, new Diff(Operation.INSERT, equality.text));
                    merge(diffs);
                    changed = true;
                    // merge rebuilt the list, so the scan starts over.
                    break;
                }
            }
        }
    }

    private static void append(LinkedList<Diff> diffs, Operation operation, char c) {
        if (!diffs.isEmpty() && diffs.getLast().operation == operation) {
            // Consecutive characters of the same kind grow one entry.
            diffs.getLast().text += c;
        } else {
            diffs.add(new Diff(operation, String.valueOf(c)));
        }
    }

    // Joins each run of edits into one deletion followed by one insertion, moving their common ends into equalities.
    private static void merge(LinkedList<Diff> diffs) {
        List<Diff> result = new ArrayList<>();
        StringBuilder deleted = new StringBuilder();
        StringBuilder inserted = new StringBuilder();
        for (Diff diff : diffs) {
            if (diff.operation == Operation.DELETE) {
                deleted.append(diff.text);
            } else if (diff.operation == Operation.INSERT) {
                inserted.append(diff.text);
            } else {
                // An equality ends the current run of edits.
                flush(result, deleted, inserted);
                addEqual(result, diff.text);
            }
        }
        flush(result, deleted, inserted);
        diffs.clear();
        diffs.addAll(result);
    }

    private static void flush(List<Diff> result, StringBuilder deleted, StringBuilder inserted) {
        String del = deleted.toString();
        String ins = inserted.toString();
        deleted.setLength(0);
        inserted.setLength(0);
        // A shared start or end of the deleted and inserted text moves into equalities: DELETE
        // "abx", INSERT "aby" becomes EQUAL "ab", DELETE "x", INSERT "y".
        if (!del.isEmpty() && !ins.isEmpty()) {
            int prefix = commonPrefix(del, ins);
            addEqual(result, del.substring(0, prefix));
            del = del.substring(prefix);
            ins = ins.substring(prefix);
            int suffix = commonSuffix(del, ins);
            String tail = del.substring(del.length() - suffix);
            del = del.substring(0, del.length() - suffix);
            ins = ins.substring(0, ins.length() - suffix);
            addEdits(result, del, ins);
            addEqual(result, tail);
        } else {
            addEdits(result, del, ins);
        }
    }

    private static void addEdits(List<Diff> result, String del, String ins) {
        // The deletion always comes before the insertion.
        if (!del.isEmpty()) {
            result.add(new Diff(Operation.DELETE, del));
        }
        if (!ins.isEmpty()) {
            result.add(new Diff(Operation.INSERT, ins));
        }
    }

    private static void addEqual(List<Diff> result, String text) {
        if (text.isEmpty()) {
            return;
        }
        Diff last = result.isEmpty() ? null : result.get(result.size() - 1);
        // Adjacent equalities are joined into one.
        if (last != null && last.operation == Operation.EQUAL) {
            last.text += text;
        } else {
            result.add(new Diff(Operation.EQUAL, text));
        }
    }

    private static int commonPrefix(String a, String b) {
        int n = Math.min(a.length(), b.length());
        int i = 0;
        while (i < n && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return i;
    }

    private static int commonSuffix(String a, String b) {
        int n = Math.min(a.length(), b.length());
        int i = 0;
        // Counts matching characters from the ends, limited to the shorter string.
        while (i < n && a.charAt(a.length() - 1 - i) == b.charAt(b.length() - 1 - i)) {
            i++;
        }
        return i;
    }
}
