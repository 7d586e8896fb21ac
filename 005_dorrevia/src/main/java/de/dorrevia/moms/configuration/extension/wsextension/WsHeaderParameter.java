package de.dorrevia.moms.configuration.extension.wsextension;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Beschreibung eines Header Parameters für einen WebService (mögliche Request- oder Response Header).
 */
public final class WsHeaderParameter implements Serializable
{
	private static final long serialVersionUID = 5442427349139420420L;

	/**
	 * The type decides how parameterNameOrValue is read. For OMS and RUNTIME it is a name, and for
	 * CONSTANT it is the literal value.
	 */
	public enum HeaderParameterType
	{
		OMS, RUNTIME, CONSTANT
	}

	/**
	 * The class is final and all fields are final, so an instance cannot change after
	 * construction.
	 */
	private final String name;
	private final HeaderParameterType parameterType;
	private final String parameterNameOrValue;
	private final boolean ignoreWhenMissing;

	/**
	 * No argument is checked. Nulls are stored as given, and toString prints them as "null".
	 */
	public WsHeaderParameter(String name, HeaderParameterType parameterType, String parameterNameOrValue,
			boolean ignoreWhenMissing)
	{
		this.name = name;
		this.parameterType = parameterType;
		this.parameterNameOrValue = parameterNameOrValue;
		this.ignoreWhenMissing = ignoreWhenMissing;
	}

	/**
	 * Liefert den Namen des Headers.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Liefert den Typ des Parameters (OMS, RUNTIME, CONSTANT).
	 */
	public HeaderParameterType getParameterType()
	{
		return parameterType;
	}

	/**
	 * Liefert den Namen des MOMS-Parameters bzw. des Runtime-Parameters, das für diesen Header verwendet werden soll.
	 * Wenn es sich um einen konstanten Wert handelt, (parameterType CONSTANT), wird hier der Wert zurückgeliefert.
	 */
	public String getParameterNameOrValue()
	{
		return parameterNameOrValue;
	}

	/**
	 * Liefert <code>true</code>, wenn der Header ignoriert werden soll, wenn der Parameter fehlt.
	 * Ansonsten liefert die Methode <code>false</code>.
	 */
	public boolean ignoreWhenMissing()
	{
		return ignoreWhenMissing;
	}

	@Override
	public String toString()
	{
		// The flag is boxed explicitly because MessageFormat.format takes Object arguments. Output
		// example: (X-Id, OMS, orderId, true).
		return MessageFormat.format("({0}, {1}, {2}, {3})", name, parameterType, parameterNameOrValue,
				Boolean.valueOf(ignoreWhenMissing));
	}
}
