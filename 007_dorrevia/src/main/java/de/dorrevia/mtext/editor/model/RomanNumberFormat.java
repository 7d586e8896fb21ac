/*
 * Converts between long values and Roman numerals, both as a NumberFormat and through the static
 * toRoman and toLong helpers, which repeat the same two algorithms. Formatting repeatedly emits
 * the largest symbol that fits, or a subtractive pair when that fits. Parsing reads from right to
 * left, adding or subtracting each symbol's value.
 */
package de.dorrevia.mtext.editor.model;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

public class RomanNumberFormat extends NumberFormat {

    private static final long serialVersionUID = -4753579838101399611L;
    
    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // The fraction is cut off by the long cast, so 3.9 is formatted as III.
        return format((long)number, toAppendTo, pos);
    }

    private static class SymbolTable {
        private char mSymbol;
        private long mValue;
        private SymbolTable(char s, long v){
            mSymbol = s;
            mValue = v;
        }

    }

    /**
     * The descending order is required. format takes the first entry that fits, and relies on the
     * 5-type symbols (D, L, V) sitting at odd indices.
     */
    private static final SymbolTable[] SYMBOLS = {new SymbolTable('M', 1000), new SymbolTable('D', 500), new SymbolTable('C', 100), new SymbolTable('L', 50), new SymbolTable('X', 10), new SymbolTable('V', 5), new SymbolTable('I', 1)};

    @Override
    public Number parse(String text, ParsePosition parsePosition) {
        // The whole rest of the text is consumed. Characters that are not Roman symbols add
        // nothing, an empty rest gives 0, no error index is ever set, and the result is a Long.
        String s = text.substring(parsePosition.getIndex());
        long tot = 0;
        long max = 0;
        char[] ch = s.toUpperCase(Locale.ROOT).toCharArray();
        for(int p = ch.length - 1; p >= 0; p--){
            for(int i=0; i<SYMBOLS.length; i++){
                if(SYMBOLS[i].mSymbol == ch[p]){
                    if(SYMBOLS[i].mValue >= max){
                        tot += (max = SYMBOLS[i].mValue);
                    } else {
                        tot -= SYMBOLS[i].mValue;
                    }
                }
            }
        }
        parsePosition.setIndex(parsePosition.getIndex() + s.length());
        return tot;
    }

    public static long toLong(String s){
        long tot = 0;
        long max = 0;
        char[] ch = s.toUpperCase(Locale.ROOT).toCharArray();
        for(int p = ch.length - 1; p >= 0; p--){
            for(int i=0; i<SYMBOLS.length; i++){
                if(SYMBOLS[i].mSymbol == ch[p]){
                    if(SYMBOLS[i].mValue >= max){
                        tot += (max = SYMBOLS[i].mValue);
                    } else {
                        tot -= SYMBOLS[i].mValue;
                    }
                }
            }
        }
        return tot;
    }

    @Override
    public StringBuffer format(long n, StringBuffer s, FieldPosition p) {
        // Zero and negative values append nothing. Values of 4000 and above simply repeat M.
        while(n > 0){
            for(int i=0; i<SYMBOLS.length; i++){
                if(SYMBOLS[i].mValue <= n){
                    int shift = i + i%2;
                    if ((i>0) && (shift < SYMBOLS.length) && ((SYMBOLS[i-1].mValue - SYMBOLS[shift].mValue) <= n)) {
                        s.append(SYMBOLS[shift].mSymbol);
                        s.append(SYMBOLS[i-1].mSymbol);
                        n -= SYMBOLS[i-1].mValue;
                        n += SYMBOLS[shift].mValue;
                        // Set to -1 so that the loop increment restarts the scan at M with the
                        // reduced n.
                        i=-1;
                    } else {
                        s.append(SYMBOLS[i].mSymbol);
                        n -= SYMBOLS[i].mValue;
                        i=-1;
                    }
                }
            }
        }
        return s;
    }

    /**
     * Same algorithm as format(long, ...), but it builds its own String.
     */
    public static String toRoman(long n){
        StringBuilder s = new StringBuilder();
        while(n > 0){
            for(int i=0; i<SYMBOLS.length; i++){
                if(SYMBOLS[i].mValue <= n){
                    int shift = i + i%2;
                    if ((i>0) && (shift < SYMBOLS.length) && ((SYMBOLS[i-1].mValue - SYMBOLS[shift].mValue) <= n)) {
                        s.append(SYMBOLS[shift].mSymbol);
                        s.append(SYMBOLS[i-1].mSymbol);
                        n -= SYMBOLS[i-1].mValue;
                        n += SYMBOLS[shift].mValue;
                        i=-1;
                    } else {
                        s.append(SYMBOLS[i].mSymbol);
                        n -= SYMBOLS[i].mValue;
                        i=-1;
                    }
                }
            }
        }
        return s.toString();
    }
}
