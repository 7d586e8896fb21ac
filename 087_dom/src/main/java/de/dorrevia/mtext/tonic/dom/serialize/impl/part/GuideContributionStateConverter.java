/*
 * Maps GuideContibutionState constants to lower-case strings and back again.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.ui.GuideContibutionState;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Locale;

public class GuideContributionStateConverter implements Converter<GuideContibutionState>
{
	@Override
	public String convert(GuideContibutionState value) throws SerializationException
	{
		// Locale.ROOT keeps case mapping independent of the default locale; a constant whose
		// toString is FOO_BAR becomes foo_bar.
		return value.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public GuideContibutionState deconvert(String convertedValue) throws SerializationException
	{
		try
		{
			// A null string yields null. Any other string is upper-cased and passed to valueOf, so
			// foo_bar returns to FOO_BAR when that is the constant name. An unknown name is
			// rethrown as a SerializationException.
			return convertedValue == null ? null : GuideContibutionState.valueOf(convertedValue.toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException e)
		{
			throw new SerializationException("Invalid guide contribution state: " + convertedValue);
		}
	}
}
