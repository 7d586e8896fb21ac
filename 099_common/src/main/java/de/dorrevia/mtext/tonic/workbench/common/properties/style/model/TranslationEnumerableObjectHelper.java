/*
 * Builds at construction a list that pairs each given value with a label read from Messages, in
 * the order of the input array. getTranslatedValues returns the labels in that order, so a label's
 * index matches its value's index. getTranslatedValue looks up the label for a single value.
 * Message keys combine the value's class and name, with an extra segment for the horizontal and
 * vertical alignment and position properties.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.workbench.common.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TranslationEnumerableObjectHelper<V>
{
	public static final String ENUM_STYLE_VALUE_PREFIX = "EnumStyleValue.";
	private final List<TranslatedEnumerableValue> mTranslatedValues = new ArrayList<>();

	protected TranslationEnumerableObjectHelper(Property property, V[] values)
	{
		init(property, values);
	}

	private void init(Property property, V[] values)
	{
		// A null array leaves the list empty, so every lookup yields an empty result.
		if (values == null)
			return;

		for (int i = 0; i < values.length; i++)
		{
			V value = values[i];

			// A null entry gets an empty label but still takes its slot, keeping label indices
			// aligned with value indices.
			String translation = value == null ? "" : Messages.getString(createMessagesKey(property, value));
			mTranslatedValues.add(new TranslatedEnumerableValue(value, translation));
		}
	}

	private String createMessagesKey(Property property, V value)
	{
		String className;
		String valueName;
		String propertyName = "";

		if (value instanceof Enum<?>)
		{
			// getDeclaringClass gives the enum's own name even for constants that have their own
			// bodies, which would otherwise report an anonymous subclass.
			className = ((Enum<?>) value).getDeclaringClass().getSimpleName();
			valueName = ((Enum<?>) value).name();
		}
		else
		{
			className = value.getClass().getSimpleName();
			valueName = value.toString();
		}

		// Example: constant Bar of an enum Foo under HORIZONTAL_ALIGNMENT gives the key
		// EnumStyleValue.FOO.HORIZONTAL.BAR; for other properties the middle segment is left out.
		if (StretchProperties.HORIZONTAL_ALIGNMENT.equals(property) || HorizontalPositionProperties.HORIZONTAL_POSITION.equals(property))
			propertyName = ".HORIZONTAL";
		else if (StretchProperties.VERTICAL_ALIGNMENT.equals(property))
			propertyName = ".VERTICAL";

		String key = ENUM_STYLE_VALUE_PREFIX + className.toUpperCase() + propertyName + "." + valueName.toUpperCase();
		return key;
	}

	protected String[] getTranslatedValues()
	{
		List<String> result = new ArrayList<>();
		for (TranslatedEnumerableValue translatedEnumerableValue : mTranslatedValues)
		{
			result.add(translatedEnumerableValue.getTranslation());
		}
		return result.toArray(new String[result.size()]);
	}

	protected String getTranslatedValue(V value)
	{
		for (TranslatedEnumerableValue translatedEnumerableValue : mTranslatedValues)
		{
			if (Objects.equals(translatedEnumerableValue.getValue(), value))
				return translatedEnumerableValue.getTranslation();
		}
		// An empty string is returned when the value was not among those passed in.
		return "";
	}
}
