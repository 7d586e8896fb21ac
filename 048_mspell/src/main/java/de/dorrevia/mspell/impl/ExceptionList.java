package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mspell.MSpellBlacklistStatus;
import de.dorrevia.mspell.MSpellBlacklistWord;
import de.dorrevia.mspell.MSpellException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The exceptions of a dictionary, read from an M/SPELL exceptions XML file:
 * <pre>
 * &lt;exceptions xmlns="http://www.dorrevia.de/mspell/exceptions"&gt;
 *   &lt;includes&gt;&lt;word enforce-case="true"&gt;Haus_tür&lt;/word&gt;&lt;/includes&gt;
 *   &lt;excludes&gt;&lt;word&gt;Hauss&lt;/word&gt;
 *     &lt;word-with-suggestions word="Standart"&gt;&lt;correct&gt;Standard&lt;/correct&gt;&lt;/word-with-suggestions&gt;
 *   &lt;/excludes&gt;
 * &lt;/exceptions&gt;
 * </pre>
 * Underscores in included words mark hyphenation positions. Entries of several words form the
 * blacklist: included ones with enforced case must be written in exactly that case, excluded ones
 * are forbidden phrases.
 */
final class ExceptionList {
    private static final String NS = "http://www.dorrevia.de/mspell/exceptions";

    /** Included words mapped onto their hyphenation marks, or null if they have none. */
    private final Map<String, BitSet> includes = new HashMap<>();
    private final Set<String> enforcedCase = new HashSet<>();
    private final Set<String> excludes = new HashSet<>();
    private final Map<String, SuggestionEntry> suggestionsMap = new LinkedHashMap<>();
    private final BlacklistSearchTreeNode blacklistRoot = new BlacklistSearchTreeNode(-1, null);
    private boolean blacklistEmpty = true;
    private int maxWordLength;

    /**
     * Creates an empty exception list.
     */
    ExceptionList() {
    }

    /**
     * Reads the exception list from the given stream and closes it.
     *
     * @param in      the exceptions XML
     * @param wordSet the words of the dictionary; an included word without own marks keeps the
     *                hyphenation marks of the dictionary
     * @throws MSpellException if the stream cannot be read or parsed
     */
    ExceptionList(final InputStream in, final WordSet wordSet) throws MSpellException {
        Element root;
        try (InputStream input = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(input).getDocumentElement();
        } catch (IOException | SAXException | ParserConfigurationException ex) {
            throw new MSpellException(ex);
        }

        for (Element word : getElements(root, "includes", "word")) {
            String text = word.getTextContent().trim();
            boolean enforceCase = "true".equalsIgnoreCase(word.getAttribute("enforce-case"));
            List<String> phrase = Helper.splitAtWhitespace(text.replace("_", ""));
            if (phrase.size() > 1) {
                if (enforceCase) {
                    addBlacklistEntry(new BlacklistEnforceCaseEntry(phrase));
                }
                continue;
            }
            BitSet marks = new BitSet();
            StringBuilder plain = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '_') {
                    // A mark allows a break before the next character.
                    marks.set(plain.length());
                } else {
                    plain.append(ch);
                }
            }
            String plainWord = plain.toString();
            includes.put(plainWord, marks.isEmpty() ? wordSet.getHyphenationMarks(plainWord) : marks);
            if (enforceCase) {
                enforcedCase.add(plainWord);
            }
            maxWordLength = Math.max(maxWordLength, plainWord.length());
        }

        for (Element word : getElements(root, "excludes", "word")) {
            addExclude(word.getTextContent().trim(), null);
        }
        for (Element word : getElements(root, "excludes", "word-with-suggestions")) {
            NodeList correctList = word.getElementsByTagNameNS(NS, "correct");
            List<String> corrections = new ArrayList<>(correctList.getLength());
            for (int i = 0; i < correctList.getLength(); i++) {
                corrections.add(correctList.item(i).getTextContent().trim());
            }
            addExclude(word.getAttribute("word").trim(), corrections);
        }
    }

    private static List<Element> getElements(final Element root, final String section, final String name) {
        List<Element> result = new ArrayList<>();
        NodeList sections = root.getElementsByTagNameNS(NS, section);
        for (int i = 0; i < sections.getLength(); i++) {
            for (Node child = sections.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && NS.equals(child.getNamespaceURI()) && name.equals(child.getLocalName())) {
                    result.add((Element) child);
                }
            }
        }
        return result;
    }

    private void addExclude(final String word, final List<String> corrections) {
        if (corrections != null) {
            SuggestionEntry entry = new SuggestionEntry(word, false);
            for (String correction : corrections) {
                entry.addSuggestedWord(correction);
            }
            suggestionsMap.put(word, entry);
        }
        List<String> phrase = Helper.splitAtWhitespace(word);
        if (phrase.size() > 1) {
            addBlacklistEntry(new BlacklistForbiddenPhraseEntry(phrase, corrections));
        } else {
            excludes.add(word);
        }
    }

    private void addBlacklistEntry(final BlacklistEntry entry) {
        BlacklistSearchTreeNode node = blacklistRoot;
        while (node != null) {
            node = node.addChild(entry);
        }
        blacklistEmpty = false;
    }

    boolean includeWord(final String word) {
        return includes.containsKey(word);
    }

    boolean excludeWord(final String word) {
        return excludes.contains(word);
    }

    boolean enforceCase(final String word) {
        return enforcedCase.contains(word);
    }

    /**
     * Returns the hyphenation marks of an included word, or null if it has none.
     */
    BitSet getHyphenationMarks(final String word) {
        BitSet marks = includes.get(word);
        return marks == null ? null : (BitSet) marks.clone();
    }

    /**
     * Returns the explicit suggestions of the excluded words, keyed by the excluded word.
     */
    Map<String, SuggestionEntry> getSuggestionsMap() {
        return suggestionsMap;
    }

    /**
     * Adds the included words that are similar to <code>word</code> to the given set.
     */
    void addSuggestions(final SortedSet<WeightedSuggestion> suggestions, final String word) {
        if (includes.isEmpty()) {
            return;
        }
        LevenshteinDistance ld = new LevenshteinDistance(word, maxWordLength);
        for (String included : includes.keySet()) {
            float similarity = ld.similarity(included);
            if (similarity >= ld.getSimilarity()) {
                suggestions.add(new WeightedSuggestion(similarity, included));
            }
        }
    }

    boolean isBlacklistEmpty() {
        return blacklistEmpty;
    }

    /**
     * Finds the blacklisted phrases in the given paragraph. Words match regardless of case; an
     * enforced-case phrase is reported only where its case differs.
     *
     * @param paragraph      the text to check
     * @param atParagraphEnd if <code>true</code> only phrases that end with the last word of the
     *                       paragraph are reported
     * @return the found phrases in text order
     */
    List<MSpellBlacklistResult> checkForBlacklistedWords(final String paragraph, final boolean atParagraphEnd) {
        if (blacklistEmpty) {
            return Collections.emptyList();
        }
        List<BlacklistWord> words = Helper.splitParagraphAtWhitespace(paragraph);
        List<MSpellBlacklistResult> result = new ArrayList<>();
        BlacklistSearchContext context = new BlacklistSearchContext(blacklistRoot);
        for (int w = 0; w < words.size(); w++) {
            BlacklistWord word = words.get(w);
            context.addWord(word);
            List<BlacklistSearchTreeNode> next = new ArrayList<>();
            next.add(blacklistRoot);
            Iterator<BlacklistSearchTreeNode> nodes = context.getSearchTreeNodes();
            while (nodes.hasNext()) {
                BlacklistSearchTreeNode node = nodes.next();
                Set<BlacklistEntry> entries = node.getBlacklistEntries(word.getWord());
                if (entries == null) {
                    continue;
                }
                for (BlacklistEntry entry : entries) {
                    BlacklistSearchTreeNode child = node.getChild(entry);
                    int n = entry.getNumberOfWords();
                    if (child.getIndex() + 1 < n) {
                        next.add(child);
                    } else if (!atParagraphEnd || w == words.size() - 1) {
                        addResult(result, entry, context.getWords(n), context.getPhrase(n));
                    }
                }
            }
            context.setSearchTreeNodes(next);
        }
        return result;
    }

    private static void addResult(final List<MSpellBlacklistResult> result, final BlacklistEntry entry,
                                  final List<MSpellBlacklistWord> words, final String phrase) {
        if (entry instanceof BlacklistEnforceCaseEntry) {
            if (!entry.getSuggestions().contains(phrase)) {
                result.add(new BlacklistResult(MSpellBlacklistStatus.ENFORCE_CASE, words, entry.getSuggestions()));
            }
        } else {
            result.add(new BlacklistResult(MSpellBlacklistStatus.BLACKLISTED, words, entry.getSuggestions()));
        }
    }
}
