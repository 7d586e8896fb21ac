/*
 * Option that accepts only the names of the text antialiasing methods. The name list is built once
 * from the enum when the class loads, and every constructor passes it to EnumerationOption
 * together with name, description and value.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.java2d.TextAntialiasingMethod;
import de.dorrevia.mtext.util.options.EnumerationOption;

/**
 * Option whose allowed values are the names of the text antialiasing methods.
 */
public class AntialiasingOption extends EnumerationOption
{
	private static final String[] VALUES = names();

	private static String[] names()
	{
		TextAntialiasingMethod[] methods = TextAntialiasingMethod.values();
		String[] result = new String[methods.length];
		for (int i = 0; i < methods.length; i++)
		{
			result[i] = methods[i].name();
		}
		return result;
	}

	public AntialiasingOption(String name, String description, String value)
	{
		super(VALUES, name, description, value);
	}
}
