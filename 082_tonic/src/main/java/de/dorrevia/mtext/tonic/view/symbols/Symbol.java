package de.dorrevia.mtext.tonic.view.symbols;

public enum Symbol 
{
        TAB('\u0009', '\u00bb'),
        SPACE('\u0020', '\u00b7'),
        SOFT_HYPHEN('\u00ad', '\u007c'),
        LINE_FEED('\n', '\u00b6'),
        NO_BREAK_SPACE('\u00a0', '\u00b0'),
        HYPHEN_MINUS('\u002d','\u002d'),
        MARKER_LEFT_BRACE('{','{'),
        MARKER_RIGHT_BRACE('}', '}'),
        LRI('\u2066', '\u2066'),
        RLI('\u2067', '\u2067'),
        PDI('\u2069', '\u2069'),
        WORD_JOINER('\u2060', '\u007c');
        
        
        private char mValue;
        private char mAlternative;

        private Symbol(char value, char alternative)
        {
                mValue = value;
                mAlternative = alternative;
        }
        
        public char getChar()
        {
                return mValue;
        }
        
        public char getAlternative()
        {
                return mAlternative;
        }

        @Override
        public String toString()
        {
                return "" + mValue;
        }
}
