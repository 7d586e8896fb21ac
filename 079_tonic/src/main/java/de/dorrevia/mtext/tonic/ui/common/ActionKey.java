/*
 * Key that pairs an enum code with an optional parameter for use in hashed collections. Two keys
 * are equal when they hold the same code constant and equal parameters, with null matching only
 * null.
 */
package de.dorrevia.mtext.tonic.ui.common;

public class ActionKey<C extends Enum>
{
	private final C mCode;
	private final Object mParameter;
	
	public ActionKey(C code, Object parameter)
	{
		mCode = code;
		mParameter = parameter;
	}
	
	public C getCode() {return mCode;	}
	public Object getParameter() { return mParameter; }	
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null code makes hashCode throw a NullPointerException.
		result = prime * result + mCode.hashCode();
		result = prime * result + ((mParameter == null) ? 0 : mParameter.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		// The exact class check means a subclass key never equals a plain ActionKey.
		if (getClass() != obj.getClass())
			return false;
		ActionKey other = (ActionKey) obj;
		// Codes are compared by identity, which is enough for enum constants.
		if (mCode != other.mCode)
			return false;
		if (mParameter != null)
			return mParameter.equals(other.mParameter);
		else
			return other.mParameter == null;
	}
}
