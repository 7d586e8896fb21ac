/*
 * Implements the word lookups of a spell-check store on a Trie that it reaches only through the
 * node API in mTrieApi. An exact find walks one child per character. Case-insensitive and mapping
 * lookups recurse through collect, which tries case variants and mapping replacements and gathers
 * hits by word. nearest carries one Levenshtein row per node down the Trie, and iteration collects
 * every word depth first. Each recursion shares a single StringBuilder for the current path and
 * trims it back after each recursive call.
 */
package de.dorrevia.mtext.tonic.spell.storage.trie;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.EditDistanceConsumer;
import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.MappingEntry;
import de.dorrevia.mtext.tonic.spell.storage.MappingPattern;
import de.dorrevia.mtext.tonic.spell.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The searches of a {@link Storage} on a Trie, done through an {@link AbstractTrieApi}; adding
 * words, the size and the commit are left to the implementation.
 *
 * @param <N> the type of the node handles
 */
public abstract class AbstractTrieStorage<N> implements Storage {

    private final AbstractTrieApi<N> mTrieApi;

    protected AbstractTrieStorage(AbstractTrieApi<N> trieApi) {
        mTrieApi = trieApi;
    }

    public AbstractTrieApi<N> getTrieApi() {
        return mTrieApi;
    }

    @Override
    public void add(String word) {
        // Adds the word through the two-argument add, passing null as its second argument.
        add(word, null);
    }

    @Override
    public boolean contains(String word) {
        // NOT_FOUND is compared by reference, so find must return that exact constant for a miss,
        // as it does below.
        return find(word) != FindResult.NOT_FOUND;
    }

    @Override
    public boolean containsIgnoreCase(String word) {
        return findIgnoreCase(word).iterator().hasNext();
    }

    @Override
    public boolean containsWithMapping(String word, MappingConfig config) {
        return findWithMapping(word, config).iterator().hasNext();
    }

    @Override
    public FindResult find(String word) {
        N node = mTrieApi.getRoot();
        // The loop stops early once a character has no child. An empty word stays at the root and
        // is found only if the root is marked as the end of a word.
        for (int i = 0; (node != null) && (i < word.length()); ++i) {
            node = mTrieApi.findChild(node, word.charAt(i));
        }
        if ((node == null) || !mTrieApi.isEndOfWord(node)) {
            return FindResult.NOT_FOUND;
        }
        return FindResult.of(word, mTrieApi.getMarkers(node));
    }

    @Override
    public Iterable<FindResult> findIgnoreCase(String word) {
        Map<String, FindResult> result = new LinkedHashMap<>();
        // Hits are keyed by the word as spelled in the Trie, so a word reached by several paths is
        // reported once, with the entry from the first path.
        collect(mTrieApi.getRoot(), word, 0, null, true, new StringBuilder(), result);
        return result.values();
    }

    @Override
    public Iterable<FindResult> findWithMapping(String word, MappingConfig config) {
        Map<String, FindResult> result = new LinkedHashMap<>();
        collect(mTrieApi.getRoot(), word, 0, config, config.ignoreCase(), new StringBuilder(), result);
        return result.values();
    }

    /**
     * Follows the word from the node: its next character (in both cases when ignoring case) and
     * the replacement of each mapping entry whose pattern stands at this index of the word.
     */
    private void collect(N node, String word, int index, MappingConfig config, boolean ignoreCase,
            StringBuilder path, Map<String, FindResult> result) {
        // The whole input has been consumed, so only a node that ends a word counts; a prefix of a
        // longer stored word does not.
        if (index == word.length()) {
            if (mTrieApi.isEndOfWord(node)) {
                String found = path.toString();
                result.putIfAbsent(found, FindResult.of(found, mTrieApi.getMarkers(node)));
            }
            return;
        }
        char c = word.charAt(index);
        // With ignoreCase, input 'a' follows both the 'a' and 'A' children, so "apfel" and "Apfel"
        // can both be hits.
        for (char variant : variants(c, ignoreCase)) {
            N child = mTrieApi.findChild(node, variant);
            if (child != null) {
                path.append(variant);
                collect(child, word, index + 1, config, ignoreCase, path, result);
                // Removes the appended character, because the same builder is shared by all
                // branches.
                path.setLength(path.length() - 1);
            }
        }
        MappingEntry[] entries = config == null ? null : config.apply(c);
        if (entries == null) {
            return;
        }
        for (MappingEntry entry : entries) {
            MappingPattern pattern = entry.getPattern();
            String text = pattern.getText();
            // An entry applies only if its pattern text stands at this index. A start-bound
            // pattern needs index 0, and an end-bound one must end exactly at the end of the word.
            // Example: for the word "phase" and the pattern "ph" with replacement "f", the Trie is
            // walked along "f" and matching resumes at index 2.
            if (!word.regionMatches(ignoreCase, index, text, 0, text.length())
                    || (pattern.shouldStartWith() && index != 0)
                    || (pattern.shouldEndWith() && index + text.length() != word.length())) {
                continue;
            }
            int length = path.length();
            // For each replacement character, follow takes only the first case variant present,
            // lower case first, so each entry tries a single path.
            N target = follow(node, entry.getReplacement(), ignoreCase, path);
            if (target != null) {
                collect(target, word, index + text.length(), config, ignoreCase, path, result);
            }
            // Restores the path even when follow failed, because follow may have appended part of
            // the replacement before it reached a missing child.
            path.setLength(length);
        }
    }

    /**
     * Walks the text down from the node and appends the characters of the path taken.
     *
     * @return the node reached, or {@code null}
     */
    private N follow(N node, String text, boolean ignoreCase, StringBuilder path) {
        for (int i = 0; (node != null) && (i < text.length()); ++i) {
            N next = null;
            for (char variant : variants(text.charAt(i), ignoreCase)) {
                next = mTrieApi.findChild(node, variant);
                if (next != null) {
                    path.append(variant);
                    break;
                }
            }
            node = next;
        }
        return node;
    }

    private static char[] variants(char c, boolean ignoreCase) {
        if (!ignoreCase) {
            return new char[] { c };
        }
        char lower = Character.toLowerCase(c);
        char upper = Character.toUpperCase(c);
        return lower == upper ? new char[] { lower } : new char[] { lower, upper };
    }

    /**
     * Reports every word whose Levenshtein distance to the given word is at most maxDiff; the
     * distance of a character pair that differs in case only is 0 when ignoring case.
     */
    @Override
    public void nearest(String word, int maxDiff, boolean ignoreCase, EditDistanceConsumer consumer) {
        // First row: the distances from the empty Trie prefix to each prefix of the word. For
        // example, "cat" gives [0, 1, 2, 3].
        int[] row = new int[word.length() + 1];
        for (int i = 0; i < row.length; ++i) {
            row[i] = i;
        }
        nearest(mTrieApi.getRoot(), row, word, maxDiff, ignoreCase, new StringBuilder(), consumer);
    }

    private void nearest(N node, int[] previousRow, String word, int maxDiff, boolean ignoreCase,
            StringBuilder path, EditDistanceConsumer consumer) {
        int count = mTrieApi.getChildrenCount(node);
        for (int c = 0; c < count; ++c) {
            N child = mTrieApi.getChild(node, c);
            char value = mTrieApi.getValue(child);
            int[] row = new int[previousRow.length];
            // Column 0 is the depth of the child: the cost of deleting the whole Trie prefix to
            // match the empty word prefix.
            row[0] = previousRow[0] + 1;
            int min = row[0];
            for (int i = 1; i < row.length; ++i) {
                char w = word.charAt(i - 1);
                boolean same = ignoreCase ? Character.toLowerCase(w) == Character.toLowerCase(value) : w == value;
                // Takes the minimum of the insertion, deletion and substitution costs. For
                // example, the word "cat" under the root's child 'c' gives the row [1, 0, 1, 2].
                row[i] = Math.min(Math.min(row[i - 1] + 1, previousRow[i] + 1), previousRow[i - 1] + (same ? 0 : 1));
                min = Math.min(min, row[i]);
            }
            // No cell of a deeper row can fall below this row's minimum, so once every cell
            // exceeds maxDiff the whole subtree is skipped.
            if (min > maxDiff) {
                continue;
            }
            path.append(value);
            // The last cell is the distance between the whole word and the path, and it is
            // reported only for nodes that end a word.
            if (mTrieApi.isEndOfWord(child) && row[row.length - 1] <= maxDiff) {
                consumer.accept(path.toString(), markers(mTrieApi.getMarkers(child)), row[row.length - 1]);
            }
            nearest(child, row, word, maxDiff, ignoreCase, path, consumer);
            path.setLength(path.length() - 1);
        }
    }

    private static Set<Marker> markers(Set<Marker> markers) {
        return markers == null ? Collections.<Marker>emptySet() : markers;
    }

    /**
     * Iterates over all words in the order of the Trie.
     */
    @Override
    public Iterator<FindResult> iterator() {
        // All words are gathered before the iterator is returned, so the iterator does not see
        // words added afterwards.
        List<FindResult> result = new ArrayList<>();
        collectAll(mTrieApi.getRoot(), new StringBuilder(), result);
        return result.iterator();
    }

    private void collectAll(N node, StringBuilder path, List<FindResult> result) {
        int count = mTrieApi.getChildrenCount(node);
        for (int c = 0; c < count; ++c) {
            N child = mTrieApi.getChild(node, c);
            path.append(mTrieApi.getValue(child));
            // A node's word is added before the words of its children, and children come in
            // ascending character order. So "an" comes before "and", and "and" comes before "ant".
            if (mTrieApi.isEndOfWord(child)) {
                result.add(FindResult.of(path.toString(), mTrieApi.getMarkers(child)));
            }
            collectAll(child, path, result);
            path.setLength(path.length() - 1);
        }
    }
}
