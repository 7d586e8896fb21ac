/*
 * Turns a Shortcut into a space separated string of upper case tokens and parses such strings
 * back. Modifiers come first, in the order CTRL, ALT, SHIFT, followed by one key token. Both
 * directions use the static KEYS table of names to key codes: convert searches it by value,
 * deconvert by name. A code missing from KEYS is written as the character with that code, and a
 * single character token missing from KEYS is read as its upper case character code. Null gives
 * null in both directions.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Specific converter for converting UI shortcuts into a persistent string representation and vice versa.
 *
 */
public class ShortcutConverter implements Converter<Shortcut> {

    /**
     * Built once, when the class loads, by initShortcutHashMap and only read afterwards; the
     * constants below are both its keys and the token names of the string form.
     */
    private static final Map<String, Integer> KEYS = initShortcutHashMap();

    /**
     * Key names used in the string form. Keys that cannot be represented as normal characters are
     * represented in upper case by their name.
     */

    public static final String ZERO      = "0";
    /**
     * Digit keys are stored under their own character, so the table and the char fallback agree;
     * "5" maps to 53, which is also the code of the character '5'.
     */
    public static final String ONE       = "1";
    public static final String TWO       = "2";
    public static final String THREE     = "3";
    public static final String FOUR      = "4";
    public static final String FIVE      = "5";
    public static final String SIX       = "6";
    public static final String SEVEN     = "7";
    public static final String EIGHT     = "8";
    public static final String NINE      = "9";

    /**
     * Without these entries convert would cast keypad codes to characters; NUM_1 maps to 97, the
     * code of 'a', so convert writes NUM_1 for that code.
     */
    public static final String NUM_ZERO     = "NUM_0";
    public static final String NUM_ONE      = "NUM_1";
    public static final String NUM_TWO      = "NUM_2";
    public static final String NUM_THREE    = "NUM_3";
    public static final String NUM_FOUR     = "NUM_4";
    public static final String NUM_FIVE     = "NUM_5";
    public static final String NUM_SIX      = "NUM_6";
    public static final String NUM_SEVEN    = "NUM_7";
    public static final String NUM_EIGHT    = "NUM_8";
    public static final String NUM_NINE     = "NUM_9";
    public static final String NUM_MULTIPLY = "NUM_MULTIPLY";
    public static final String NUM_PLUS     = "NUM_PLUS";
    public static final String NUM_MINUS    = "NUM_MINUS";
    public static final String NUM_PERIOD   = "NUM_PERIOD";
    public static final String NUM_DIVISION = "NUM_DIVISION";

    /**
     * ALT, CTRL and SHIFT are also the modifier tokens; when parsing, the switch in deconvert
     * claims them before KEYS is consulted, so these three entries only take effect in convert.
     */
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

    // other non-printable keys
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

    // printable keys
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
     * Builds the modifier prefix from the flags, then scans KEYS linearly for an entry whose value
     * equals the key code, casting the code to a char when none matches. For ctrl plus shift with
     * code 83 no entry matches, so the output is "CTRL SHIFT S".
     */
    @Override
    public String convert(Shortcut value) throws SerializationException {
        String key = null;

        if (value != null) {
            StringBuilder result = new StringBuilder();
            if (value.isCtrl())
                result.append("CTRL ");
            if (value.isAlt())
                result.append("ALT ");
            if (value.isShift())
                result.append("SHIFT ");

            // When two names share a code, as WIN_KEY and MAC_FF_META do with 224, the name
            // returned is whichever one the HashMap iteration reaches first, an order HashMap does
            // not fix.
            for(Map.Entry<String, Integer> entry : KEYS.entrySet()) {
                if(value.getKeyCode() == entry.getValue()) {
                    key = entry.getKey();
                    break;
                }
            }

            if(key != null)
                result.append(key);
            else
                result.append((char)value.getKeyCode());

            // Upper casing also applies to a fallback character, matching the upper casing
            // deconvert applies to single character tokens.
            return result.toString().toUpperCase();
        }

        return null;
    }

    /**
     * Reads the tokens left to right. Each modifier token sets a flag, and any other token sets
     * the key code, so the last key token wins. For "ctrl alt F5" the result is new Shortcut(true,
     * true, false, 116).
     */
    @Override
    public Shortcut deconvert(String convertedValue) throws SerializationException {
        boolean containsCtrl = false;
        boolean containsAlt = false;
        boolean containsShift = false;
        // -1 marks that no key token has been seen; no KEYS entry and no char value is -1, so it
        // cannot collide with a real code.
        int keyCode = -1;

        // Null and the empty string both give null rather than an exception.
        if (convertedValue != null && convertedValue.length() != 0) {
            // Tokens are split on single spaces. A double space yields an empty token, which is
            // neither a name nor one character and throws.
            String[] keyStrings = convertedValue.split(" ");

            // Each token is upper cased with Locale.ROOT, so matching does not depend on the
            // default locale.
            for(String keyString : keyStrings) {
                // Names and modifiers match regardless of case. A single character not in KEYS
                // is taken in upper case, e.g. "s" and "S" both give 83.
                switch(keyString.toUpperCase(Locale.ROOT)) {
                    case CTRL: containsCtrl = true;
                        break;
                    case ALT: containsAlt = true;
                        break;
                    case SHIFT: containsShift = true;
                        break;
                    default:
                        Object keyCodeObj;
                        // The map value is an Integer held as Object, so the cast unboxes it. A
                        // name lookup comes before the single character rule: "5" resolves through
                        // KEYS to 53, while "F" is not a key and falls through to 70.
                        if ((keyCodeObj = KEYS.get(keyString.toUpperCase(Locale.ROOT))) != null)
                            keyCode = (int) keyCodeObj;
                        else if (keyString.length() == 1)
                            keyCode = Character.toUpperCase(keyString.charAt(0));
                        else
                            keyCode = -1;
                        // An unknown token throws even after a key code was set. A later valid key
                        // replaces the earlier code.
                        if(keyCode == -1) // We have not found a matching key code
                            throw new SerializationException("Invalid shortcut token " + keyString);
                        break;
                }
            }

            // A string made only of modifiers, such as "CTRL SHIFT", reaches here without a key
            // code and throws.
            if(keyCode == -1)
                throw new SerializationException("No shortcut key code specified in " + convertedValue);
            else
                return new Shortcut(containsCtrl, containsAlt, containsShift, keyCode);
        }

        return null;
    }

    /**
     * Builds a fresh HashMap from name to key code; the groups below only aid reading, as lookups
     * go through the map and ignore insertion order.
     */
    private static Map<String, Integer> initShortcutHashMap() {
        Map<String, Integer> result = new HashMap<String, Integer>();

        /**
         * Numbers of numeric keypad
         */
        result.put(NUM_ZERO, new Integer(96));
        result.put(NUM_ONE, new Integer(97));
        result.put(NUM_TWO, new Integer(98));
        result.put(NUM_THREE, new Integer(99));
        result.put(NUM_FOUR, new Integer(100));
        result.put(NUM_FIVE, new Integer(101));
        result.put(NUM_SIX, new Integer(102));
        result.put(NUM_SEVEN, new Integer(103));
        result.put(NUM_EIGHT, new Integer(104));
        result.put(NUM_NINE, new Integer(105));
        result.put(NUM_MULTIPLY, new Integer(106));
        result.put(NUM_PLUS, new Integer(107));
        result.put(NUM_MINUS, new Integer(109));
        result.put(NUM_PERIOD, new Integer(110));
        result.put(NUM_DIVISION, new Integer(111));

        /**
         * Special keys
         */
        result.put(ALT, new Integer(18));
        // Special keys are named even where the code is a control character, such as 8 for
        // BACKSPACE, so convert writes the name instead of that character.
        result.put(BACKSPACE, new Integer(8));
        result.put(CTRL, new Integer(17));
        result.put(DELETE, new Integer(46));
        result.put(DOWN, new Integer(40));
        result.put(END, new Integer(35));
        result.put(ENTER, new Integer(13));
        result.put(ESCAPE, new Integer(27));
        result.put(HOME, new Integer(36));
        result.put(LEFT, new Integer(37));
        result.put(PAGEDOWN, new Integer(34));
        result.put(PAGEUP, new Integer(33));
        result.put(RIGHT, new Integer(39));
        result.put(SHIFT, new Integer(16));
        result.put(TAB, new Integer(9));
        result.put(UP, new Integer(38));

        /**
         * Function keys
         */
        result.put(F1, new Integer(112));
        // F1 to F12 take codes 112 to 123, which are also the codes of 'p' to '{'. deconvert reads
        // a lowercase "p" as 80, so that character never parses to F1's code.
        result.put(F2, new Integer(113));
        result.put(F3, new Integer(114));
        result.put(F4, new Integer(115));
        result.put(F5, new Integer(116));
        result.put(F6, new Integer(117));
        result.put(F7, new Integer(118));
        result.put(F8, new Integer(119));
        result.put(F9, new Integer(120));
        result.put(F10, new Integer(121));
        result.put(F11, new Integer(122));
        result.put(F12, new Integer(123));

        // other non-printable keys
        result.put(WIN_KEY_FF_LINUX, new Integer(0));
        result.put(MAC_ENTER, new Integer(3));
        result.put(PAUSE, new Integer(19));
        result.put(CAPS_LOCK, new Integer(20));
        result.put(SPACE, new Integer(32));
        result.put(PRINT_SCREEN, new Integer(44));
        result.put(INSERT, new Integer(45));
        result.put(NUM_CENTER, new Integer(12));

        // WIN_KEY and MAC_FF_META share the same key code
        result.put(WIN_KEY, new Integer(224));
        result.put(WIN_KEY_LEFT_META, new Integer(91));
        result.put(WIN_KEY_RIGHT, new Integer(92));
        result.put(CONTEXT_MENU, new Integer(93));
        // Both WIN_KEY and MAC_FF_META parse to 224, while convert writes only one of them for
        // that code.
        result.put(MAC_FF_META, new Integer(224));

        result.put(NUMLOCK, new Integer(144));
        result.put(SCROLL_LOCK, new Integer(145));

        // Keyboard Media Keys
        result.put(FIRST_MEDIA_KEY, new Integer(166));
        // Only the two ends of the media key range are named; codes 167 to 182 have no entry and
        // are written through the char cast.
        result.put(LAST_MEDIA_KEY, new Integer(183));

        result.put(WIN_IME, new Integer(229));

        // printable keys
        result.put(OPEN_BRACKET, new Integer(219));
        result.put(CLOSE_BRACKET, new Integer(221));

        result.put(ZERO, new Integer(48));
        result.put(ONE, new Integer(49));
        result.put(TWO, new Integer(50));
        result.put(THREE, new Integer(51));
        result.put(FOUR, new Integer(52));
        result.put(FIVE, new Integer(53));
        result.put(SIX, new Integer(54));
        result.put(SEVEN, new Integer(55));
        result.put(EIGHT, new Integer(56));
        result.put(NINE, new Integer(57));

        // Punctuation tokens get codes that differ from their character codes, so ";" parses to
        // 186 rather than to 59, the code of ';'.
        result.put(SEMI_COLON, new Integer(186));
        result.put(EQUAL_SING, new Integer(187));

        result.put(COMMA, new Integer(188));
        result.put(DASH, new Integer(189));
        result.put(PERIOD, new Integer(190));

        result.put(FORWARD_SLASH, new Integer(191));
        result.put(GRAVE_ACCENT, new Integer(192));

        result.put(BACK_SLASH, new Integer(220));

        result.put(SINGLE_QUOTE, new Integer(222));

        return result;
    }
}
