package de.dorrevia.mtext.editor.device;

/**
 * A keyboard shortcut: a key code with the modifier mask held with it (the codes and masks of
 * java.awt.event.KeyEvent and InputEvent, for example 112 for F1 and 64 for Shift).
 */
public final class Shortcut
{
    private final int mKeyCode;
    private final int mModifiers;

    private Shortcut(int keyCode, int modifiers)
    {
        mKeyCode = keyCode;
        mModifiers = modifiers;
    }

    /**
     * Returns the shortcut of a key code and modifier mask.
     *
     * @param keyCode the key code
     * @param modifiers the modifier mask, 0 for none
     * @return the shortcut
     */
    public static Shortcut getShortcut(int keyCode, int modifiers)
    {
        return new Shortcut(keyCode, modifiers);
    }

    public int getKeyCode()
    {
        return mKeyCode;
    }

    public int getModifiers()
    {
        return mModifiers;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Shortcut))
        {
            return false;
        }
        Shortcut other = (Shortcut) o;
        return other.mKeyCode == mKeyCode && other.mModifiers == mModifiers;
    }

    @Override
    public int hashCode()
    {
        return mKeyCode * 31 + mModifiers;
    }

    /**
     * Distinct for each key and modifier combination, for example "112_64" for Shift-F1.
     */
    @Override
    public String toString()
    {
        return mKeyCode + "_" + mModifiers;
    }
}
