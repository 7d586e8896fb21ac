/*
 * Wraps another style and answers property reads from a fixed set of override values first,
 * falling back to the wrapped style for any property not in that set. Every other method,
 * including writes, is passed straight to the wrapped style. As a result, setProperty or
 * clearProperty on an overridden property changes the wrapped style, but reads through this
 * wrapper still return the override value.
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

/**
 * A helper class that adds a property overriding "on the fly" to a style.
 *
 * @param <E> the type of {@link ContentElement} this style is for.
 */
public class DelegatingStyle<E extends ContentElement> implements Style<E> {
    /**
     * Receives every call that is not an overridden property read.
     */
    private final Style<E> mDelegate;
    /**
     * Override values checked before the delegate; never changed by this class.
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
    public void resolveParentStyle(boolean force) {
        mDelegate.resolveParentStyle(force);
    }

    @Override
    public boolean resolveParentStyleFromSiblingStyles(NamedChildElementsStyleResolver resolver) {
        return mDelegate.resolveParentStyleFromSiblingStyles(resolver);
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
        // contains is tested rather than get being null-checked, so an override whose value is
        // null still wins over the delegate's value.
        return mOverrides.contains(property) ? mOverrides.get(property) : mDelegate.getProperty(property);
    }

    @Override
    public <T, X extends PropertyGroup> T getLocalProperty(Property<T, X> property) {
        // Overrides also win for local reads, even when the wrapped style has no local value for
        // that property.
        return mOverrides.contains(property) ? mOverrides.get(property) : mDelegate.getLocalProperty(property);
    }

    @Override
    public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
        return mOverrides.contains(property) ? mOverrides.get(property) : mDelegate.getPropertyValue(property);
    }

    @Override
    public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value) {
        // Writes bypass mOverrides, so if the property is overridden the value set here is not
        // seen through this wrapper's getters.
        mDelegate.setProperty(property, value);
    }

    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return mDelegate.isPropertyGroupSupported(groupId);
    }

    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return mDelegate.isFor(contentElement);
    }

    @Override
    public <Y extends ContentElement, SE extends AbstractElement> void findInChildElementStyles(
            PropertyValues values, Y element, SE styleElement) {
        mDelegate.findInChildElementStyles(values, element, styleElement);
    }

    @Override
    public PropertyValues getLocalPropertyValues() {
        // Returns the delegate's local values as they are; the override values are not merged into
        // them.
        return mDelegate.getLocalPropertyValues();
    }

    @Override
    public <V extends AbstractStyleVariant<E, AbstractStyle<E>>> Iterable<V> getVariants() {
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
        // Clears only on the delegate; an override for the same property stays in effect.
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

    @SuppressWarnings({"MethodDoesntCallSuperMethod", "squid:S2975"})
    @Override
    public Style clone() {
        // The delegate is cloned but the same overrides object is passed on, so the clone and this
        // wrapper share their overrides.
        return new DelegatingStyle<>(mDelegate.clone(), mOverrides);
    }
}
