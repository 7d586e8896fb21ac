package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.util.Arrays;

import org.apache.fop.fonts.exceptions.FontRuntimeException;

/**
 * {@link GlyphsMapping} allows to store glyph to encoded glyph representation mappings as well as
 * glyph to unicode mappings.
 *
 */
public class GlyphsMapping {

    /**
     * Both tables hold the same Entry objects, so a lookup in either direction returns code and
     * character together.
     */
    private ConversionTable mFromUnicodeMap = null;
    private ConversionTable mFromCodeMap = null;

    protected GlyphsMapping() {
        mFromUnicodeMap = new ConversionTable();
        mFromCodeMap = new ConversionTable();
    }

    protected GlyphsMapping(GlyphsMapping source) {
        mFromUnicodeMap = new ConversionTable(source.mFromUnicodeMap);
        mFromCodeMap = new ConversionTable(source.mFromCodeMap);
    }

    /**
     * A code is bound to one character for good: a different character for it throws. A character,
     * in contrast, follows the newest code: after addMapping(1, 'a') and addMapping(2, 'a'),
     * get('a') returns code 2. Codes outside 0 to 0xFFFF throw RuntimeException from the table
     * before anything is stored.
     */
    protected void addMapping(int code, char chracter) {
        Entry newEntry = null;
        Entry oldEntry = mFromCodeMap.get(code);
        // If the code already maps to the same character, newEntry stays null and the stored entry
        // is kept.
        if (oldEntry == null) {
            newEntry = new Entry(code, chracter);
            mFromCodeMap.put(code, newEntry);
        } else if (oldEntry.getCharacter() != chracter) {
            // The exception is thrown before the unicode table is touched, so neither table
            // changes.
            StringBuilder message = new StringBuilder("Code ");
            message.append(Integer.toHexString(code));
            message.append(" is already mapped to character ");
            message.append(Integer.toHexString(oldEntry.getCharacter()));
            message.append(", new character ");
            message.append(Integer.toHexString(chracter));
            throw new FontRuntimeException(message.toString());
        }

        oldEntry = mFromUnicodeMap.get(chracter);
        if (oldEntry == null) {
            // to reduce object count create new entry only if not already done above.
            if (newEntry == null) {
                newEntry = new Entry(code, chracter);
            }
            // Any char widens to a key within 16 bits, so the table never rejects it.
            mFromUnicodeMap.put(chracter, newEntry);
        } else if (oldEntry.getCode() != code) {
            // When the code was already mapped to the same character, this creates a second Entry
            // equal to the one in the code table.
            if (newEntry == null) {
                newEntry = new Entry(code, chracter);
            }
            mFromUnicodeMap.put(chracter, newEntry);
        }
    }

    protected Entry get(int code) {
        return mFromCodeMap.get(code);
    }

    protected Entry get(char character) {
        return mFromUnicodeMap.get(character);
    }

    /**
     * Inner class wrapping a entry within the {@link GlyphsMapping} mapping container.
     */
    static class Entry {

        /**
         * No method changes an Entry after construction, which allows table copies to share
         * entries.
         */
        private int mCode;
        private char mChar;

        protected Entry(int code, char character) {
            mCode = code;
            mChar = character;
        }

        protected int getCode() {
            return mCode;
        }

        protected char getCharacter() {
            return mChar;
        }
    }

    /**
     * Simple implementation of a conversion table. The codes are stored in a sparse search tree,
     * so only the parts of the code range in use take memory.
     */
    private static class ConversionTable {

        /**
         * The code 0xffff could be encoded into 4 hex digits. This is used to define the depth of
         * the search tree build to store all codes.
         */
        private static final int KEY_LENGTH = 4;

        /**
         * Four levels are indexed by nibble from most to least significant. Key 0x1234 gives keys
         * {4, 3, 2, 1} and path mTree[1] -> [2] -> Entry[] at [3] -> slot 4. Stays null until the
         * first put.
         */
        private Object[] mTree = null;

        public ConversionTable() {
            // default constructor, nothing to do in here.
        }

        /**
         * Creates a deep copy of the given {@link ConversionTable}.
         * 
         * @param source the {@link ConversionTable} to copy.
         */
        public ConversionTable(ConversionTable source) {
            // A source with no entries yields a copy whose tree is also null.
            mTree = copySubArray(source.mTree);
        }

        /**
         * Creates a deep copy of the given content array.
         * 
         * @param parent one entry of the internal subarray cache.
         * @return a deep copy of the parent.
         */
        private Object[] copySubArray(Object parent) {
            if (parent == null) {
                return null;
            } else if (parent instanceof Entry[]) {
                Entry[] entries = (Entry[]) parent;
                Entry[] copy = new Entry[entries.length];
                // Entry arrays are new, but the Entry objects are shared with the source.
                System.arraycopy(entries, 0, copy, 0, entries.length);
                return copy;
            } else if (parent instanceof Object[]) {
                Object[] subArrays = (Object[]) parent;
                Object[] copy = new Object[subArrays.length];

                for (int index = 0; index < copy.length; index++) {
                    copy[index] = copySubArray(subArrays[index]);
                }
                return copy;
            } else {
                // Only Object[] and Entry[] nodes are ever stored, so this branch needs a tree
                // modified from outside these methods.
                throw new RuntimeException("Conversion table corrupted - subarray/entry type "
                        + parent.getClass().getSimpleName() + " is not supported.");
            }
        }

        /**
         * Inserts a new value for the given key into the conversion table.
         * 
         * @param key to add.
         * @param value to add.
         * @return the previous value.
         */
        public Entry put(int key, Entry value) {
            int[] keys = getKeys(key);
            // put creates missing levels on the way down; get never allocates.
            Entry[] array = createSubArray(keys);
            Entry original = array[keys[0]];
            array[keys[0]] = value;
            return original;
        }

        /**
         * Obtains the value for key from the conversion table.
         * 
         * @param key to obtain the value for.
         * @return the value for the given key.
         */
        public Entry get(int key) {
            int[] keys = getKeys(key);
            Entry[] array = getSubArray(keys);
            Entry value = array == null ? null : array[keys[0]];
            return value;
        }

        /**
         * Obtains the subarray for the given key array.
         * 
         * @param keys the keys that identify the target array.
         * @return the array identified by the given keys.
         */
        private Entry[] createSubArray(int[] keys) {
            if (mTree == null) {
                mTree = new Object[16];
                Arrays.fill(mTree, null);
            }
            Object[] subArray = mTree;

            // With KEY_LENGTH 4 this runs for keys[3] and keys[2] only, giving two Object[] levels
            // above the Entry[] leaf.
            for (int index = keys.length - 1; index > 1; index--) {
                if (subArray[keys[index]] == null) {
                    subArray[keys[index]] = new Object[16];
                    Arrays.fill((Object[]) subArray[keys[index]], null);
                }
                subArray = (Object[]) subArray[keys[index]];
            }

            if (subArray[keys[1]] == null) {
                subArray[keys[1]] = new Entry[16];
                Arrays.fill((Entry[]) subArray[keys[1]], null);
            }

            return (Entry[]) subArray[keys[1]];
        }

        /**
         * Obtains the entry array for the given key from the array tree. If the requested array or
         * tree was not in before the method will return immediately with a null value.
         * 
         * @param keys the keys defining the searched value.
         */
        private Entry[] getSubArray(int[] keys) {
            if (mTree == null) {
                return null;
            }
            Object[] subArray = mTree;

            // Any missing level means the key was never stored, so get returns null.
            for (int index = keys.length - 1; index > 1; index--) {
                if (subArray[keys[index]] == null) {
                    return null;
                }
                subArray = (Object[]) subArray[keys[index]];
            }

            if (subArray[keys[1]] == null) {
                return null;
            }

            return (Entry[]) subArray[keys[1]];
        }

        private int[] getKeys(int key) {
            int temp = key;
            int[] keys = new int[KEY_LENGTH];

            for (int index = 0; index < keys.length; index++) {
                // keys[0] receives the lowest nibble and selects the slot in the Entry[] leaf.
                keys[index] = temp & 0xf;
                temp = temp >> 4;
            }

            // Non-zero bits left after four nibbles mean the key does not fit 16 bits. 0x10000
            // leaves 1, and a negative key keeps -1 under the arithmetic shift, so both throw.
            if (temp != 0) {
                throw new RuntimeException("Key " + String.valueOf(key)
                        + " is to big to be encoded to " + String.valueOf(Short.SIZE) + "bits.");
            }

            return keys;
        }
    }
}
