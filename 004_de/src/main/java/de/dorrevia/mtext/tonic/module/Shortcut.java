/*
 * Holds an immutable keyboard shortcut: a key code plus a modifier bitmask of CTRL 1, ALT 2 and
 * SHIFT 4, so ctrl+shift stores 5. equals and hashCode cover both fields. toString lists lowercase
 * modifiers and the key as a character, and toKeyCodeString lists uppercase modifiers and the
 * numeric code. toUIString goes through a converter shared by all instances, which setConverter
 * must install first; a SerializationException from it gives null.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class Shortcut
{

	public Shortcut(boolean ctrl, boolean alt, boolean shift, int keyCode)
	{
		int mod;
		
		mod = 0;
		if (ctrl)
			mod = mod | CTRL;
		if (alt)
			mod = mod | ALT;
		if (shift)
			mod = mod | SHIFT;
		
		mModifiers = mod;
		mKeyCode   = keyCode;
	}

	public static void setConverter(ShortcutConverter converter) 
	{
		mConverter = converter;
	}
	
	@Override
	public int hashCode()
	{
		int result = 1;
		
		result = 31 * result + mKeyCode;
		result = 31 * result + mModifiers;
		
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		Shortcut other;
		
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		other = (Shortcut)obj;
		if (mKeyCode != other.mKeyCode)
			return false;
		if (mModifiers != other.mModifiers)
			return false;
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		if (isCtrl())
			result.append("ctrl ");
		if (isAlt())
			result.append("alt ");
		if (isShift())
			result.append("shift ");
		// The key code is cast to a character, so with ctrl and shift set, code 83 prints "ctrl
		// shift S".
		result.append((char)mKeyCode);
		
		return result.toString();
	}
	
	public String toUIString()
	{
		String result;
		String shortcutKey;
		
		result = null;
		try
		{
			shortcutKey = mConverter.convert(this);
			// Spaces in the converter output become plus signs, e.g. "ctrl S" becomes "ctrl+S".
			result = shortcutKey.replace(" ", "+");
		}
		catch(SerializationException serEx)
		{
		}
			
		return result;
	}
	
	public String toKeyCodeString()
	{
		StringBuilder result = new StringBuilder();
		
		if (isCtrl())
			result.append("CTRL ");
		if (isAlt())
			result.append("ALT ");
		if (isShift())
			result.append("SHIFT ");
		// Appends the number itself, so the same shortcut gives "CTRL SHIFT 83".
		result.append(mKeyCode);
		
		return result.toString();
	}
	
	public boolean isShift()
	{
		if ((mModifiers & SHIFT) != 0)
			return true;
		else
			return false;
	}

	public boolean isAlt()
	{
		if ((mModifiers & ALT) != 0)
			return true;
		else
			return false;
	}

	public boolean isCtrl()
	{
		if ((mModifiers & CTRL) != 0)
			return true;
		else
			return false;
	}
	
	public boolean hasModifiers()
	{
		if (mModifiers != 0)
			return true;
		else
			return false;
	}
	
	
	public int getKeyCode()
	{
		return mKeyCode;
	}

	private final int mModifiers;
	private final int mKeyCode;
	
	private static final int CTRL  = 0x0001;
	private static final int ALT   = 0x0002;
	private static final int SHIFT = 0x0004;
	
	private static ShortcutConverter mConverter;
}
