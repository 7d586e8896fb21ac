/*
 * Turns a Shortcut (Ctrl, Alt and Shift flags plus one key code) into space-separated upper-case
 * text such as "CTRL SHIFT F5", and parses such text back. Both directions share the KEYS table of
 * token names and key codes: convert searches it by value, and deconvert looks it up by name. A
 * code with no table entry is written as its own character, and a one-character token with no
 * entry is read back as the code of its upper-case character. When writing, modifiers always come
 * first and in the order CTRL, ALT, SHIFT; when reading, they are accepted in any order and
 * position.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance fields, so one instance can serve any number of calls.
 */
public class ShortcutConverter implements Converter<Shortcut> {

    /**
     * Built by initShortcutHashMap while the class initializes. The name constants declared below
     * are already usable at that point, because static final String fields set from literals are
     * compile-time constants. The map is a HashMap, so the value search in convert visits entries
     * in no fixed order.
     */
    private static final Map<String, Integer> KEYS = initShortcutHashMap();

    /**
     * Digit tokens for the main keyboard row. Their entries in KEYS give 48 to 57, which are the
     * same codes the one-character rule in deconvert would give for '0' to '9'.
     */
    public static final String ZERO = "0";
    public static final String ONE = "1";
    public static final String TWO = "2";
    public static final String THREE = "3";
    public static final String FOUR = "4";
    public static final String FIVE = "5";
    public static final String SIX = "6";
    public static final String SEVEN = "7";
    public static final String EIGHT = "8";
    public static final String NINE = "9";

    /**
     * Numeric keypad names, mapped in KEYS to codes in the range 96 to 111.
     */
    public static final String NUM_ZERO = "NUM_0";
    public static final String NUM_ONE = "NUM_1";
    public static final String NUM_TWO = "NUM_2";
    public static final String NUM_THREE = "NUM_3";
    public static final String NUM_FOUR = "NUM_4";
    public static final String NUM_FIVE = "NUM_5";
    public static final String NUM_SIX = "NUM_6";
    public static final String NUM_SEVEN = "NUM_7";
    public static final String NUM_EIGHT = "NUM_8";
    public static final String NUM_NINE = "NUM_9";
    public static final String NUM_MULTIPLY = "NUM_MULTIPLY";
    public static final String NUM_PLUS = "NUM_PLUS";
    public static final String NUM_MINUS = "NUM_MINUS";
    public static final String NUM_PERIOD = "NUM_PERIOD";
    public static final String NUM_DIVISION = "NUM_DIVISION";
    public static final String ALT = "ALT";
    public static final String BACKSPACE = "BACKSPACE";
    public static final String CTRL = "CTRL";
    public static final String DELETE = "DELETE";
    public static final String DOWN = "DOWN";
    public static final String END = "END";
    public static final String ENTER = "ENTER";
    public static final String ESCAPE = "ESCAPE";
    public static final String HOME = "HOME";
    public static final String LEFT = "LEFT";
    public static final String PAGEDOWN = "PAGEDOWN";
    public static final String PAGEUP = "PAGEUP";
    public static final String RIGHT = "RIGHT";
    public static final String SHIFT = "SHIFT";
    public static final String TAB = "TAB";
    public static final String UP = "UP";
    public static final String F1 = "F1";
    public static final String F2 = "F2";
    public static final String F3 = "F3";
    public static final String F4 = "F4";
    public static final String F5 = "F5";
    public static final String F6 = "F6";
    public static final String F7 = "F7";
    public static final String F8 = "F8";
    public static final String F9 = "F9";
    public static final String F10 = "F10";
    public static final String F11 = "F11";
    public static final String F12 = "F12";
    public static final String WIN_KEY_FF_LINUX = "WIN_KEY_FF_LINUX";
    public static final String MAC_ENTER = "MAC_ENTER";
    public static final String PAUSE = "PAUSE";
    public static final String CAPS_LOCK = "CAPS_LOCK";
    public static final String SPACE = "SPACE";
    public static final String PRINT_SCREEN = "PRINT_SCREEN";
    public static final String INSERT = "INSERT";
    public static final String NUM_CENTER = "NUM_CENTER";
    public static final String WIN_KEY = "WIN_KEY";
    public static final String WIN_KEY_LEFT_META = "WIN_KEY_LEFT_META";
    public static final String WIN_KEY_RIGHT = "WIN_KEY_RIGHT";
    public static final String CONTEXT_MENU = "CONTEXT_MENU";
    public static final String MAC_FF_META = "MAC_FF_META";
    public static final String NUMLOCK = "NUMLOCK";
    public static final String SCROLL_LOCK = "SCROLL_LOCK";
    public static final String FIRST_MEDIA_KEY = "FIRST_MEDIA_KEY";
    public static final String LAST_MEDIA_KEY = "LAST_MEDIA_KEY";
    public static final String WIN_IME = "WIN_IME";
    /**
     * Punctuation tokens are the characters themselves. A one-character token such as "[" is found
     * in KEYS (219) before the one-character rule in deconvert can apply, and that rule would
     * otherwise give the character's own value.
     */
    public static final String SEMI_COLON = ";";
    public static final String EQUAL_SING = "=";
    public static final String COMMA = ",";
    public static final String DASH = "-";
    public static final String PERIOD = ".";
    public static final String FORWARD_SLASH = "/";
    public static final String GRAVE_ACCENT = "`";
    public static final String BACK_SLASH = "\\";
    public static final String SINGLE_QUOTE = "'";
    public static final String OPEN_BRACKET = "[";
    public static final String CLOSE_BRACKET = "]";

    /**
     * Writes each modifier that is set, followed by a space, in the order CTRL, ALT, SHIFT, then
     * the key token, and upper-cases the whole text. Example: ctrl and shift set with key code 116
     * gives "CTRL SHIFT F5", and ctrl alone with code 65, which has no KEYS entry, gives "CTRL A".
     * A null Shortcut yields null rather than an exception.
     */
    @Override
    public String convert(Shortcut value) throws SerializationException {
        // Stays null unless the key code is found among the KEYS values.
        String key = null;

        if (value != null) {
            StringBuilder result = new StringBuilder();
            if (value.isCtrl()) {
                result.append(CTRL).append(" ");
            }

            if (value.isAlt()) {
                result.append(ALT).append(" ");
            }

            if (value.isShift()) {
                result.append(SHIFT).append(" ");
            }

            // Linear search by value, stopping at the first entry whose code matches.
            for (Map.Entry<String, Integer> entry : KEYS.entrySet()) {
                if (value.getKeyCode() == entry.getValue()) {
                    key = entry.getKey();
                    break;
                }
            }

            if (key != null) {
                result.append(key);
            } else {
                // Fallback for codes with no name: the code cast to a char, e.g. 65 becomes 'A'.
                result.append((char) value.getKeyCode());
            }

            // The upper-casing also applies to the fallback character; deconvert upper-cases each
            // token itself as well.
            return result.toString().toUpperCase();
        }

        return null;
    }


    /**
     * Splits the text on single spaces, sets a flag for each CTRL, ALT or SHIFT token in any
     * letter case, and takes the key code from the remaining tokens. Example: "ctrl alt [" gives
     * ctrl and alt set with code 219. Null or empty text yields null. Text made only of modifiers
     * throws SerializationException, and so does any token that is neither a modifier, a KEYS name
     * nor a single character.
     */
    @Override
    public Shortcut deconvert(String convertedValue) throws SerializationException {
        boolean containsCtrl = false;
        boolean containsAlt = false;
        boolean containsShift = false;

        if (convertedValue == null || convertedValue.length() == 0) {
            return null;
        }

        // Splitting on one space means a doubled or leading space yields an empty token, which
        // fails the checks below and throws. Trailing spaces are dropped by split and do no harm.
        String[] keyStrings = convertedValue.split(" ");
        int keyCode = -1;

        for (String keyString : keyStrings) {
            // These case labels compile only because CTRL, ALT and SHIFT are constant Strings.
            // Modifier tokens are caught here before the KEYS lookup, so their own table entries
            // (17, 18, 16) are never used as the key code.
            switch (keyString.toUpperCase()) {
                case CTRL:
                    containsCtrl = true;
                    continue;
                case ALT:
                    containsAlt = true;
                    continue;
                case SHIFT:
                    containsShift = true;
                    continue;
            }

            Object keyCodeObj;

            // Named tokens take their code from KEYS. Any other one-character token takes the
            // code of its upper-case character, e.g. "a" or "A" gives 65. A later key token
            // overwrites an earlier one.
            if ((keyCodeObj = KEYS.get(keyString.toUpperCase())) != null) {
                keyCode = (Integer) keyCodeObj;
            } else if (keyString.length() == 1) {
                keyCode = Character.toUpperCase(keyString.charAt(0));
            } else {
                keyCode = -1;
            }

            // A failing token ends parsing at once, before any later token is read.
            if (keyCode == -1) {
                throw new SerializationException("Invalid shortcut token " + keyString);
            }
        }

        // Reached with -1 only when every token was a modifier, e.g. "CTRL SHIFT".
        if (keyCode == -1) {
            throw new SerializationException("No shortcut key code specified in " + convertedValue);
        }

        return new Shortcut(containsCtrl, containsAlt, containsShift, keyCode);
    }

    /**
     * Returns a fresh mutable HashMap. KEYS is its only holder, and nothing in this class writes
     * to it after initialization.
     */
    private static Map<String, Integer> initShortcutHashMap() {
        Map<String, Integer> result = new HashMap<String, Integer>();

        result.put(ShortcutConverter.NUM_ZERO, 96);
        result.put(ShortcutConverter.NUM_ONE, 97);
        result.put(ShortcutConverter.NUM_TWO, 98);
        result.put(ShortcutConverter.NUM_THREE, 99);
        result.put(ShortcutConverter.NUM_FOUR, 100);
        result.put(ShortcutConverter.NUM_FIVE, 101);
        result.put(ShortcutConverter.NUM_SIX, 102);
        result.put(ShortcutConverter.NUM_SEVEN, 103);
        result.put(ShortcutConverter.NUM_EIGHT, 104);
        result.put(ShortcutConverter.NUM_NINE, 105);
        result.put(ShortcutConverter.NUM_MULTIPLY, 106);
        result.put(ShortcutConverter.NUM_PLUS, 107);
        result.put(ShortcutConverter.NUM_MINUS, 109);
        result.put(ShortcutConverter.NUM_PERIOD, 110);
        result.put(ShortcutConverter.NUM_DIVISION, 111);
        result.put(ShortcutConverter.ALT, 18);
        result.put(ShortcutConverter.BACKSPACE, 8);
        result.put(ShortcutConverter.CTRL, 17);
        result.put(ShortcutConverter.DELETE, 46);
        result.put(ShortcutConverter.DOWN, 40);
        result.put(ShortcutConverter.END, 35);
        result.put(ShortcutConverter.ENTER, 13);
        result.put(ShortcutConverter.ESCAPE, 27);
        result.put(ShortcutConverter.HOME, 36);
        result.put(ShortcutConverter.LEFT, 37);
        result.put(ShortcutConverter.PAGEDOWN, 34);
        result.put(ShortcutConverter.PAGEUP, 33);
        result.put(ShortcutConverter.RIGHT, 39);
        result.put(ShortcutConverter.SHIFT, 16);
        result.put(ShortcutConverter.TAB, 9);
        result.put(ShortcutConverter.UP, 38);
        result.put(ShortcutConverter.F1, 112);
        result.put(ShortcutConverter.F2, 113);
        result.put(ShortcutConverter.F3, 114);
        result.put(ShortcutConverter.F4, 115);
        result.put(ShortcutConverter.F5, 116);
        result.put(ShortcutConverter.F6, 117);
        result.put(ShortcutConverter.F7, 118);
        result.put(ShortcutConverter.F8, 119);
        result.put(ShortcutConverter.F9, 120);
        result.put(ShortcutConverter.F10, 121);
        result.put(ShortcutConverter.F11, 122);
        result.put(ShortcutConverter.F12, 123);
        result.put(ShortcutConverter.WIN_KEY_FF_LINUX, 0);
        result.put(ShortcutConverter.MAC_ENTER, 3);
        result.put(ShortcutConverter.PAUSE, 19);
        result.put(ShortcutConverter.CAPS_LOCK, 20);
        result.put(ShortcutConverter.SPACE, 32);
        result.put(ShortcutConverter.PRINT_SCREEN, 44);
        result.put(ShortcutConverter.INSERT, 45);
        result.put(ShortcutConverter.NUM_CENTER, 12);
        // WIN_KEY and MAC_FF_META both map to 224. The name convert writes for that code therefore
        // depends on the map's iteration order, though either name reads back as 224.
        result.put(ShortcutConverter.WIN_KEY, 224);
        result.put(ShortcutConverter.WIN_KEY_LEFT_META, 91);
        result.put(ShortcutConverter.WIN_KEY_RIGHT, 92);
        result.put(ShortcutConverter.CONTEXT_MENU, 93);
        result.put(ShortcutConverter.MAC_FF_META, 224);
        result.put(ShortcutConverter.NUMLOCK, 144);
        result.put(ShortcutConverter.SCROLL_LOCK, 145);
        result.put(ShortcutConverter.FIRST_MEDIA_KEY, 166);
        result.put(ShortcutConverter.LAST_MEDIA_KEY, 183);
        result.put(ShortcutConverter.WIN_IME, 229);
        result.put(ShortcutConverter.OPEN_BRACKET, 219);
        result.put(ShortcutConverter.CLOSE_BRACKET, 221);
        result.put(ShortcutConverter.ZERO, 48);
        result.put(ShortcutConverter.ONE, 49);
        result.put(ShortcutConverter.TWO, 50);
        result.put(ShortcutConverter.THREE, 51);
        result.put(ShortcutConverter.FOUR, 52);
        result.put(ShortcutConverter.FIVE, 53);
        result.put(ShortcutConverter.SIX, 54);
        result.put(ShortcutConverter.SEVEN, 55);
        result.put(ShortcutConverter.EIGHT, 56);
        result.put(ShortcutConverter.NINE, 57);
        result.put(ShortcutConverter.SEMI_COLON, 186);
        result.put(ShortcutConverter.EQUAL_SING, 187);
        result.put(ShortcutConverter.COMMA, 188);
        result.put(ShortcutConverter.DASH, 189);
        result.put(ShortcutConverter.PERIOD, 190);
        result.put(ShortcutConverter.FORWARD_SLASH, 191);
        result.put(ShortcutConverter.GRAVE_ACCENT, 192);
        result.put(ShortcutConverter.BACK_SLASH, 220);
        result.put(ShortcutConverter.SINGLE_QUOTE, 222);
        return result;
    }
}
