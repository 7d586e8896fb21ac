/*
 * A UI modification that carries an optional localised title. The title is set through the builder
 * and read back either as a whole or for one language.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

public class PropertyGroupModification extends AbstractUIModification {

	public static class Builder extends AbstractUIModification.Builder<PropertyGroupModification> {
		@Override
		protected PropertyGroupModification createInstance() {
			return new PropertyGroupModification();
		}

		/**
		 * Stores the localised value under the TITLE key of the instance being built.
		 */
		public void setTitle(Localizable description) {
			getBuiltInstance().put(TITLE, description);
		}
	}

	/**
	 * Key shared by the builder and the getters. It is serialized as the title attribute through
	 * the localizable converter.
	 */
	static final UIElement.Property<Localizable> TITLE = new UIElement.Property<>("title");

	public static Builder builder() {
		return new Builder();
	}

	@Attribute
	@MultiConverter(LocalizableConverter.class)
	public Localizable getTitle() {
		return get(TITLE);
	}

	/**
	 * Returns null when no title was set. Otherwise the localised value resolves the text for the
	 * given language.
	 */
	public String getTitle(Language language) {
		Localizable result = getTitle();
		return result == null ? null : result.getValue(language);
	}
}
