/*
 * Shortens a reference expression by scanning it right to left, dropping each '$' and every dotted
 * segment before the last, but a '.' just left of a call is kept: "$a.b.c" gives "c", "$a.b.f(x)"
 * gives "b.f(x)".
 */
package de.dorrevia.mtext.tonic.dom.part;

class DesignModeUtil
{
	private DesignModeUtil()
	{
	}

	static String formatExpression(String expression)
	{
		StringBuilder result = new StringBuilder();

		boolean append = true;
		boolean function = false;
		for (int index = expression.length() - 1; index >= 0; --index)
		{
			char c = expression.charAt(index);
			String toAppend = String.valueOf(c);
			switch (c)
			{
				case '(': function = true; break;
				case '.':
					if (function)
						function = false;
					else
						append = false;
					break;
				case '$':
					toAppend = "";
					append = true;
					break;
			}
			if (append)
			{
				result.insert(0, toAppend);
			}
		}
		return result.toString();
	}
}
