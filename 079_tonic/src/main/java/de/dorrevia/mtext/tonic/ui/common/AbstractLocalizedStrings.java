/*
 * Looks up a localized string and replaces {n} placeholders with the n-th parameter; a missing key
 * gives "!!!key!!!".
 */
package de.dorrevia.mtext.tonic.ui.common;

public abstract class AbstractLocalizedStrings implements LocalizedStrings
{
	@Override
	public String formatString(String property, String...parameters)
	{
		String value = getString(property);
		if (value != null)
		{
			StringBuilder result = new StringBuilder(value.length());
			int paramStart = -1;
			int paramNr = 0;
			for (int i = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);
				// Another '{' inside an open placeholder writes the open part out literally and
				// starts over, so "{{0}" with "x" gives "{x".
				if (c == '{')
				{
					if (paramStart > -1)
						result.append(value.substring(paramStart, i));
					paramStart = i;
					paramNr = 0;
				}
				else if (paramStart > -1)
				{
					if (c >= '0' && c <= '9')
					{
						// Digits accumulate as a decimal index: "{12}" selects parameters[12], and
						// "{}" selects parameters[0].
						paramNr = 10 * paramNr + (c - '0');
					}
					else if (c == '}')
					{
						paramStart = -1;
						// An index beyond the parameters, or null parameters, drops the
						// placeholder: "Hi {5}!" with one parameter gives "Hi !".
						if (parameters != null && paramNr < parameters.length)
							result.append(parameters[paramNr]);
					}
					else
					{
						// Any non-digit ends the placeholder as literal text, so "{a}" stays
						// "{a}".
						result.append(value.substring(paramStart, i));
						result.append(c);
						paramStart = -1;
					}
				}
				else
					result.append(c);
			}
			// Keep an unterminated placeholder at the end as literal text
			if (paramStart > -1)
				result.append(value.substring(paramStart));
			return result.toString();
		}
		return "!!!" + property + "!!!";
	}
}
