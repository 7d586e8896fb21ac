/*
 * Maps dictionary file formats to their parsers by the file extensions each format uses. resolve
 * narrows all formats to those that list every given extension. A single survivor is returned. An
 * ambiguous set consisting only of "dic" is resolved to MSPELL, and any other case returns null.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.spell.parser.DictionaryParser;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.HunspellDictionaryParser;
import de.dorrevia.mtext.tonic.spell.parser.mspell.MSpellDictionaryParser;
import de.dorrevia.mtext.tonic.spell.parser.wordlist.WordListDictionaryParser;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

enum DictionaryType
{
  HUNSPELL(new HunspellDictionaryParser(), new String[] { "dic", "aff" }), MSPELL(
      new MSpellDictionaryParser(), new String[] { "utf8", "dic" }), WORDLIST(
      new WordListDictionaryParser(), new String[] { "txt" });
  
  private final DictionaryParser mParser;
  private final String[] mExtensions;
  
  private DictionaryType(DictionaryParser parser, String... extensions)
  {
    this.mParser = parser;
    this.mExtensions = extensions;
  }
  
  DictionaryParser getParser()
  {
    return this.mParser;
  }
  
  /**
   * Example: for {"dic","aff"}, "dic" gives {HUNSPELL, MSPELL} and "aff" gives {HUNSPELL}, so
   * HUNSPELL is returned. An unknown extension empties the set, which returns null. An empty input
   * leaves all three formats, which also returns null.
   */
  static DictionaryType resolve(Set<String> extensions)
  {
    Set<DictionaryType> possibleTypes = EnumSet.allOf(DictionaryType.class);
    for (String extension : extensions) {
      possibleTypes.retainAll(findByExtension(extension));
    }
    if (possibleTypes.isEmpty()) {
      return null;
    }
    if (possibleTypes.size() == 1) {
      return (DictionaryType)possibleTypes.iterator().next();
    }
    // Set equality compares contents, so any Set implementation holding exactly "dic" matches.
    if (extensions.equals(new LinkedHashSet<>(Arrays.asList(new String[] { "dic"
      })))) {
      return MSPELL;
    }
    return null;
  }
  
  /**
   * Matching is exact and case-sensitive. An extension listed by several formats, such as "dic",
   * returns all of them.
   */
  static Set<DictionaryType> findByExtension(String extension)
  {
    Set<DictionaryType> possibleDictionaryTypes = EnumSet
        .noneOf(DictionaryType.class);
    for (DictionaryType t : values()) {
      for (String e : t.mExtensions) {
        if (e.equals(extension)) {
          possibleDictionaryTypes.add(t);
        }
      }
    }
    return possibleDictionaryTypes;
  }
}
