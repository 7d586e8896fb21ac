/*
 * Turns shortcut texts written as '+'-separated modifiers followed by a key, such as ALT+X, into
 * Swing KeyStroke objects. parseShortcut splits off the modifiers in lower case and maps the key
 * to an AWT key name. Single characters go through a fixed symbol table and other names go through
 * convertToAWT. It then builds a KeyStroke.getKeyStroke string like "alt pressed X" and, for
 * single-character keys with no modifier or only shift, adds the control modifier. Any exception
 * is reported and turned into a null result.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.debug.Debug;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.KeyStroke;

/**
 * This class is able to translate SWT keystroke definitions into
 * <code>javax.swing.KeyStroke</code> objects.
 * 
 */
public class SWTAWTKeyTranslator {

    /**
     * Rewrites SWT-style key names into AWT virtual-key names; the caller passes them upper-cased.
     * Examples: KEYPADUP becomes KEYPAD_UP, ARROW_LEFT becomes LEFT, NUMPAD_5 becomes NUMPAD5,
     * NUMPAD_ADD becomes ADD and DEL becomes DELETE. Null or empty input and unknown names come
     * back unchanged.
     */
    private static String convertToAWT(final String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        if (key.startsWith("KEYPAD") && !key.startsWith("KEYPAD_")) {
            return key.replace("KEYPAD", "KEYPAD_");
        }
        if (key.startsWith("ARROW_")) {
            return key.replace("ARROW_", "");
        }
        if (key.startsWith("NUMPAD_")) {
            final String val = key.substring("NUMPAD_".length());
            // Only a single digit keeps the NUMPAD prefix, because AWT names the digit keys
            // NUMPAD0 to NUMPAD9 but names the other keypad keys without it.
            if (val.length() == 1 && val.charAt(0) >= '0' && val.charAt(0) <= '9') {
                return "NUMPAD" + val;
            }
            return val;
        }
        switch (key) {
        case "BREAK":
            return "CANCEL";
        case "DEL":
            return "DELETE";
        case "ESC":
            return "ESCAPE";
        case "CR":
            return "ENTER";
        case "BS":
            return "BACK_SPACE";
        }
        return key;
    }

    /**
     * Parses a shortcut definition with a modifier prefix, such as
     * ALT+X and builds a {@link KeyStroke} object representing it.
     * If parsing fails, null is returned instead.
     */
    public static KeyStroke parseShortcut(final String shortcutDefinition) {
        // A null definition throws on length(), and the catch below reports it and returns null.
        // An empty definition skips the block and returns null without a report.
        try {
            final int len = shortcutDefinition.length();
            if (len > 0) {
                final ArrayList<String> modifiers = new ArrayList<String>();
                int curPos = shortcutDefinition.indexOf('+');
                int lastPos = 0;
                // A '+' at index 0 or in the last position is never treated as a separator, so
                // "CTRL++" yields modifier "ctrl" and key "+", and "+" alone yields key "+" with
                // no modifiers.
                while (curPos > 0 && curPos < shortcutDefinition.length() - 1) {
                    // Modifiers are lower-cased because the KeyStroke text format expects words
                    // such as ctrl, alt and shift.
                    modifiers.add(shortcutDefinition.substring(lastPos, curPos).toLowerCase());
                    lastPos = curPos + 1;
                    curPos = shortcutDefinition.indexOf('+', lastPos);
                }
                String key = shortcutDefinition.substring(lastPos);
                final StringBuilder result = new StringBuilder();
                boolean needsModifier = false;
                for (final String modifier: modifiers) {
                    result.append(modifier);
                    result.append(" ");
                }
                // The KeyStroke grammar needs "pressed" between the modifiers and the key name,
                // giving e.g. "alt pressed X" for ALT+X.
                result.append("pressed ");
                if (key.length() == 1) {
                    needsModifier = true;
                    switch (key.charAt(0)) {
                    case '`':
                        result.append("BACK_QUOTE");
                        break;
                    case '#':
                        result.append("NUMBER_SIGN");
                        break;
                    case '@':
                        result.append("AT");
                        break;
                    case ':':
                        result.append("COLON");
                        break;
                    case ',':
                        result.append("COMMA");
                        break;
                    case '$':
                        result.append("DOLLAR");
                        break;
                    case '=':
                        result.append("EQUALS");
                        break;
                    case '!':
                        result.append("EXCLAMATION_MARK");
                        break;
                    case '>':
                        result.append("GREATER");
                        break;
                    case '-':
                        result.append("MINUS");
                        break;
                    case '(':
                        result.append("LEFT_PARENTHESIS");
                        break;
                    case '<':
                        result.append("LESS");
                        break;
                    case '"':
                        result.append("QUOTEDBL");
                        break;
                    case '\'':
                        result.append("QUOTE");
                        break;
                    case ')':
                        result.append("RIGHT_PARENTHESIS");
                        break;
                    case ';':
                        result.append("SEMICOLON");
                        break;
                    case '_':
                        result.append("UNDERSCORE");
                        break;
                    case '[':
                        result.append("OPEN_BRACKET");
                        break;
                    case '{':
                        result.append("BRACELEFT");
                        break;
                    case '}':
                        result.append("BRACERIGHT");
                        break;
                    case ']':
                        result.append("CLOSE_BRACKET");
                        break;
                    case '^':
                        result.append("CIRCUMFLEX");
                        break;
                    case '&':
                        result.append("AMPERSAND");
                        break;
                    case '*':
                        result.append("ASTERISK");
                        break;
                    case '\\':
                        result.append("BACK_SLASH");
                        break;
                    case '.':
                        result.append("PERIOD");
                        break;
                    case '+':
                        result.append("PLUS");
                        break;
                    case '/':
                        result.append("SLASH");
                        break;
                    case '€':
                        result.append("EURO_SIGN");
                        break;
                    default:
                        // Letters and digits just get upper-cased: "x" becomes X, matching the VK
                        // name.
                        result.append(key.toUpperCase());
                    }
                } else {
                    // Multi-character names are upper-cased before conversion, so "Ctrl+Del"
                    // becomes "ctrl pressed DELETE".
                    key = convertToAWT(key.toUpperCase());
                    result.append(key);
                }
                final String keyString = result.toString();
                // For a string it cannot parse, getKeyStroke yields null. A named key returns that
                // null, while for a single character the getModifiers call below throws and ends
                // in the catch.
                KeyStroke stroke = KeyStroke.getKeyStroke(keyString);
                // single characters without modifier or with shift only get the control modifier added
                if (needsModifier &&  (stroke.getModifiers() == 0 || stroke.getModifiers() == (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK))) {
                    // Rebuilds the stroke from its key code with control OR-ed in: a bare "pressed
                    // X" turns into control+X, while "alt pressed X" is left as it is.
                    stroke = KeyStroke.getKeyStroke(stroke.getKeyCode(), stroke.getModifiers() | KeyEvent.CTRL_DOWN_MASK);
                }
                return stroke;
            }
        }
        catch(Exception e) {
            // After the report, control falls through to the null return below.
            Debug.reportException("Could not parse shortcut: " + shortcutDefinition, e);
        }
        return null;
    }
}
