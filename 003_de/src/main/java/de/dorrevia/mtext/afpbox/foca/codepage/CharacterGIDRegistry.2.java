package de.dorrevia.mtext.afpbox.foca.codepage;

import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Registry of the known character GID entries, indexed by character GID and by Unicode code point. GIDs may
// also be given in the notations UNIC<hex>, UC<decimal> and U<hex>.
public class CharacterGIDRegistry
{
    private static final Pattern PATTERN_UNICODE_HEX = Pattern.compile("UNIC([0-9a-fA-F]++)");
    private static final Pattern PATTERN_UNICODE_DECIMAL = Pattern.compile("UC([0-9]++)");
    private static final Pattern PATTERN_UNICODE_LONG_HEX = Pattern.compile("U([0-9a-fA-F]++)");

    public static final CharacterGIDRegistry INSTANCE = new CharacterGIDRegistry();

    private final Map<String, CharacterGIDEntry> mEntriesByCharacterID = new HashMap<String, CharacterGIDEntry>();
    private final Map<Integer, CharacterGIDEntry> mEntriesByUnicodeCodePoint = new HashMap<Integer, CharacterGIDEntry>();

    private CharacterGIDRegistry()
    {
        // When ENTRIES holds several entries with the same GID or the same code point, the first
        // one wins in each index.
        for (CharacterGIDEntry entry : ENTRIES)
        {
            if (!mEntriesByCharacterID.containsKey(entry.mCharacterGID))
            {
                mEntriesByCharacterID.put(entry.mCharacterGID, entry);
            }

            Integer unicodeCodePoint = entry.mUnicodeCodePoint;
            if (!mEntriesByUnicodeCodePoint.containsKey(unicodeCodePoint))
            {
                mEntriesByUnicodeCodePoint.put(unicodeCodePoint, entry);
            }
        }
    }

    public Collection<String> getAlternativeCharacterGIDs(String characterGID)
    {
        // A null GID has no alternatives.
        if (characterGID == null)
        {
            return Collections.emptyList();
        }

        CharacterGIDEntry entry = getEntryByCharacterGID(characterGID);
        Set<String> alternativeCharacterGIDs = new LinkedHashSet<>();
        alternativeCharacterGIDs.add(entry.mCharacterGID);
        if (entry.mUnicodeCodePoint < 0x10000)
        {
            alternativeCharacterGIDs.add(String.format("UNIC%04X", entry.mUnicodeCodePoint));
        }
        // UC carries six decimal digits, so it is only offered below 1000000; UNIC carries four
        // hex digits, so only below 0x10000. For U+0020 the set holds "UNIC0020", "UC000032" and
        // "U0000020".
        if (entry.mUnicodeCodePoint < 1000000)
        {
            alternativeCharacterGIDs.add(String.format("UC%06d", entry.mUnicodeCodePoint));
        }
        alternativeCharacterGIDs.add(String.format("U%07X", entry.mUnicodeCodePoint));
        // The caller's own spelling is dropped, so only alternatives remain. The LinkedHashSet
        // keeps insertion order and merges duplicate spellings.
        alternativeCharacterGIDs.remove(characterGID);
        return alternativeCharacterGIDs;
    }

    public CharacterGIDEntry getEntryByCharacterGID(String characterGID)
    {
        // An exact registry match wins before any notation is parsed.
        CharacterGIDEntry entry = mEntriesByCharacterID.get(characterGID);
        if (entry != null)
        {
            return entry;
        }

        Matcher hexMatcher = PATTERN_UNICODE_HEX.matcher(characterGID);
        if (hexMatcher.matches())
        {
            // The patterns do not limit the digit count, so a run beyond int range makes parseInt
            // throw NumberFormatException.
            int unicodeCodePoint = Integer.parseInt(hexMatcher.group(1), 16);
            return getEntryByUnicodeCodePoint(unicodeCodePoint);
        }
        Matcher decimalMatcher = PATTERN_UNICODE_DECIMAL.matcher(characterGID);
        if (decimalMatcher.matches())
        {
            int unicodeCodePoint = Integer.parseInt(decimalMatcher.group(1), 10);
            return getEntryByUnicodeCodePoint(unicodeCodePoint);
        }
        // The decimal check must come before this one, because "C" is a hex digit and "UC000032"
        // would otherwise be read as hex 0xC000032.
        Matcher longHexMatcher = PATTERN_UNICODE_LONG_HEX.matcher(characterGID);
        if (longHexMatcher.matches())
        {
            int unicodeCodePoint = Integer.parseInt(longHexMatcher.group(1), 16);
            return getEntryByUnicodeCodePoint(unicodeCodePoint);
        }

        // An unrecognised GID yields a placeholder mapped to U+FFFD rather than null.
        return new CharacterGIDEntry(characterGID, 0xFFFD, "Unknown character");
    }

    public CharacterGIDEntry getEntryByUnicodeCodePoint(int unicodeCodePoint)
    {
        CharacterGIDEntry entry = mEntriesByUnicodeCodePoint.get(unicodeCodePoint);
        if (entry != null)
        {
            return entry;
        }
        // Unregistered code points get a fresh entry on each call; it is not added to the index.
        if (unicodeCodePoint < 0x10000)
        {
            return new CharacterGIDEntry(String.format("UNIC%04X", unicodeCodePoint),
                unicodeCodePoint, String.format("Generated character GID entry X'%04x'.", unicodeCodePoint));
        }
        else
        {
            return new CharacterGIDEntry(String.format("U%07X", unicodeCodePoint),
                unicodeCodePoint, String.format("Generated character GID entry X'%04x'.", unicodeCodePoint));
        }
    }

    public boolean isSpace(String characterGID)
    {
        // Only these four exact spellings of U+0020 count as a space.
        return
            Objects.equals(characterGID, "SP010000")
                || Objects.equals(characterGID, "UNIC0020")
                || Objects.equals(characterGID, "UC000032")
                || Objects.equals(characterGID, "U0000020");
    }

    public String toHumanReadable(String characterGID)
    {
        CharacterGIDEntry entry = getEntryByCharacterGID(characterGID);
        // Character.toChars throws IllegalArgumentException for values outside the valid code
        // point range.
        return String.format("%s (%s: %s, unicode X'%04x')",
            FormatUtil.formatString(characterGID), entry.mDescription,
            FormatUtil.formatString(new String(Character.toChars(entry.mUnicodeCodePoint))),
            entry.mUnicodeCodePoint
        );
    }

    public static final class CharacterGIDEntry
    {
        public final String mCharacterGID;
        public final int mUnicodeCodePoint;
        public final String mDescription;

        CharacterGIDEntry(String characterGID, int unicodeCodePoint, String description)
        {
            // Both strings are required because hashCode dereferences them; the code point is not
            // checked.
            if (characterGID == null || description == null)
            {
                throw new IllegalArgumentException();
            }
            mCharacterGID = characterGID;
            mUnicodeCodePoint = unicodeCodePoint;
            mDescription = description;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + mCharacterGID.hashCode();
            result = prime * result + mDescription.hashCode();
            result = prime * result + mUnicodeCodePoint;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null || getClass() != obj.getClass())
            {
                return false;
            }
            CharacterGIDEntry other = (CharacterGIDEntry) obj;
            if (!Objects.equals(mCharacterGID, other.mCharacterGID) || mUnicodeCodePoint != other.mUnicodeCodePoint || !Objects.equals(mDescription, other.mDescription))
            {
                return false;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return String.format("CharacterGIDEntry [characterGID='%s', unicodeCodePoint=X'%04x', description='%s']", mCharacterGID, mUnicodeCodePoint, mDescription);
        }
    }
}
