package org.apache.fop.afp.fonts.tools;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the code page index of an AFP code page, which maps code points to characters.
 */
public final class CodePageIndex {

    private CodePageIndex() {
    }

    /** One entry of the index: a character at a code point, with its graphic character id. */
    public static final class IndexEntry {
        private final String gcgid;
        private final int codepoint;
        private final char character;

        public IndexEntry(String gcgid, int codepoint, char character) {
            this.gcgid = gcgid;
            this.codepoint = codepoint;
            this.character = character;
        }

        /** @return the graphic character global identifier */
        public String getGcgid() {
            return gcgid;
        }

        public int getCodepoint() {
            return codepoint;
        }

        public char getCharacter() {
            return character;
        }
    }
}
