/*
 * Holds one keyboard shortcut as an integer key code plus a bit set of modifier flags, and
 * compares by value so it can serve as a map key. toString shows the key as a character, and
 * toKeyCodeString shows its number. toUIString goes through a converter that all instances share,
 * which must be installed with setConverter first.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * The shortcut defines a UI shortcut for an action. It is based on a key identifier and a set of modifier keys.
 *
 */
public class Shortcut {

    /**
     * Define bit offset for modifier to store in an integer.
     */
    private final int mModifiers;
    private final int mKeyCode;

    /**
     * Each modifier owns one bit, so every combination is a distinct value from 0 to 7; for
     * example, ctrl plus shift gives 1 | 4 = 5.
     */
    private static final int CTRL = 1;
    private static final int ALT = 2;
    private static final int SHIFT = 4;

    /**
     * Static, so one converter serves every Shortcut, and a later setConverter call replaces it
     * for all of them.
     */
    private static ShortcutConverter mConverter;

    public Shortcut(boolean ctrl, boolean alt, boolean shift, int keyCode) {
        int mod = 0;
        if (ctrl) {
            mod |= CTRL;
        }
        if (alt) {
            mod |= ALT;
        }
        if (shift) {
            mod |= SHIFT;
        }
        mModifiers = mod;
        mKeyCode = keyCode;
    }

    public static void setConverter(ShortcutConverter converter) {
        mConverter = converter;
    }
    
    /**
     * Uses the same two fields as equals, so equal shortcuts hash alike; for key code 83 with
     * modifiers 5 the result is 31 * (31 + 83) + 5 = 3539.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mKeyCode;
        result = prime * result + mModifiers;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Shortcut other = (Shortcut) obj;
        if (mKeyCode != other.mKeyCode) {
            return false;
        }
        if (mModifiers != other.mModifiers) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        if(isCtrl())
            result.append("ctrl ");
        if(isAlt())
            result.append("alt ");
        if(isShift())
            result.append("shift ");
        result.append((char) mKeyCode);

        return result.toString();
    }

    public String toUIString() {
        String result = null;
        try {
            // mConverter is used without a null check, and a SerializationException leaves result
            // null; a converted "CTRL SHIFT S" comes back as "CTRL+SHIFT+S".
            String shortcutKey = mConverter.convert(this);
            result = shortcutKey.replace(" ", "+");
        } catch (SerializationException e) {
            // Do nothing
        }
        return result;
    }

    public String toKeyCodeString() {
        StringBuilder result = new StringBuilder();
        if(isCtrl())
            result.append("CTRL ");
        if(isAlt())
            result.append("ALT ");
        if(isShift())
            result.append("SHIFT ");
        result.append(mKeyCode);

        return result.toString();
    }

    public boolean isShift() {
        return (mModifiers & SHIFT) != 0;
    }

    public boolean isAlt() {
        return (mModifiers & ALT) != 0;
    }

    public boolean isCtrl() {
        return (mModifiers & CTRL) != 0;
    }

    public boolean hasModifiers() {
        return mModifiers != 0;
    }

    public int getKeyCode() {
        return mKeyCode;
    }
}
