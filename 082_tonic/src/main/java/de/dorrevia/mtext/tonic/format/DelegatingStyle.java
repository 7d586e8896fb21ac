/*
 * Wraps another style and answers property lookups from a fixed set of override values first,
 * falling back to the wrapped style only when the override set lacks that property. Every other
 * query and every mutation, including parent resolution, setProperty and clearProperty, is passed
 * straight to the wrapped style, so writes never change the overrides. Cloning copies the wrapped
 * style but keeps the same overrides object.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.NamedChildElementsStyleResolver;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public class DelegatingStyle<E extends ContentElement> implements Style<E> {

	private final Style<E> mDelegate;
	/**
	 * Consulted by the three property getters; presence is tested with contains, so membership
	 * rather than the looked-up value decides whether the delegate is asked.
	 */
	private final PropertyValues mOverrides;

	public DelegatingStyle(Style<E> delegate, PropertyValues overrides) {
		this.mDelegate = delegate;
		this.mOverrides = overrides;
	}

	@Override
	public String getName() {
		return mDelegate.getName();
	}

	@Override
	public String getParentName() {
		return mDelegate.getParentName();
	}

	@Override
	public Style<E> getParent() {
		return mDelegate.getParent();
	}

	@Override
	public void resolveParentStyle(boolean allowToDetachFromFormat) {
		mDelegate.resolveParentStyle(allowToDetachFromFormat);
	}

	@Override
	public boolean resolveParentStyleFromSiblingStyles(NamedChildElementsStyleResolver childElementResolver) {
		return mDelegate.resolveParentStyleFromSiblingStyles(childElementResolver);
	}

	@Override
	public Localizable getTitle() {
		return mDelegate.getTitle();
	}

	@Override
	public ElementMatcher getElementMatcher() {
		return mDelegate.getElementMatcher();
	}

	@Override
	public Iterable<Style<?>> childElementsStylesByPriority() {
		return mDelegate.childElementsStylesByPriority();
	}

	@Override
	public <T, X extends PropertyGroup> T getProperty(Property<T, X> property) {
		// For example, if the overrides hold KEEP_TOGETHER as false while the delegate resolves it
		// to true, this returns false.
		if (mOverrides.contains(property))
			return mOverrides.get(property);

		return mDelegate.getProperty(property);
	}

	@Override
	public <T, X extends PropertyGroup> T getLocalProperty(Property<T, X> property) {
		// Local lookups are overridden as well, so an override reads as set locally on this style
		// even where the delegate only inherits the value.
		if (mOverrides.contains(property))
			return mOverrides.get(property);

		return mDelegate.getLocalProperty(property);
	}

	@Override
	public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
		if (mOverrides.contains(property))
			return mOverrides.get(property);

		return mDelegate.getPropertyValue(property);
	}

	@Override
	public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value) {
		// The write reaches the delegate only; for a property present in the overrides, all three
		// getters keep returning the override afterwards.
		mDelegate.setProperty(property, value);
	}

	@Override
	public boolean isPropertyGroupSupported(String propertyGroupId) {
		return mDelegate.isPropertyGroupSupported(propertyGroupId);
	}

	@Override
	public <T extends ContentElement> boolean isFor(T element) {
		return mDelegate.isFor(element);
	}

	@Override
	public <Y extends ContentElement, SE extends AbstractElement> void findInChildElementStyles(PropertyValues result, Y element, SE childElementStyle) {
		mDelegate.findInChildElementStyles(result, element, childElementStyle);
	}

	@Override
	public PropertyValues getLocalPropertyValues() {
		// Returns the delegate's local values alone, without merging the overrides, so code
		// enumerating these values does not see them although getLocalProperty does.
		return mDelegate.getLocalPropertyValues();
	}

	@Override
	public <V extends AbstractStyleVariant<E, ?>> Iterable<V> getVariants() {
		return mDelegate.getVariants();
	}

	@Override
	public AbstractStyleVariant getActiveVariant() {
		return mDelegate.getActiveVariant();
	}

	@Override
	public <Y extends ContentElement> boolean matchesElement(Y element) {
		return mDelegate.matchesElement(element);
	}

	@Override
	public <T, X extends PropertyGroup> void clearProperty(Property<T, X> property) {
		mDelegate.clearProperty(property);
	}

	@Override
	public boolean isHideInEditor() {
		return mDelegate.isHideInEditor();
	}

	@Override
	public boolean hasChildElementStyles() {
		return mDelegate.hasChildElementStyles();
	}

	@Override
	public Style clone() {
		// The cloned delegate is wrapped with the same overrides reference, so both wrappers share
		// one override set.
		return new DelegatingStyle<E>(mDelegate.clone(), mOverrides);
	}
}
