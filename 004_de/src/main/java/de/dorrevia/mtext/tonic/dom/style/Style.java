/*
 * Declares the contract for a named style applied to content elements of type E. A style refers to
 * a parent by name and exposes methods to resolve it, either directly or from sibling styles
 * through a resolver. It holds property values that can be read locally or through getProperty,
 * matches elements through an ElementMatcher, and carries nested child-element styles and style
 * variants, one of which can be active. Through SourceTrackAware it also takes part in source
 * tracking used by serialization.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementMatcher;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.serialize.SourceTrack;

public interface Style<E extends ContentElement> extends SourceTrack.SourceTrackAware {

    String getName();

    String getParentName();

    Style<E> getParent();

    void resolveParentStyle(boolean createMissingIfNecessary);

    boolean resolveParentStyleFromSiblingStyles(NamedChildElementsStyleResolver resolver);

    Localizable getTitle();

    ElementMatcher getElementMatcher();

    Iterable<Style<?>> childElementsStylesByPriority();

    <T, X extends PropertyGroup> T getProperty(Property<T, X> property);

    <T, X extends PropertyGroup> T getLocalProperty(Property<T, X> property);

    <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property);

    <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value);

    boolean isPropertyGroupSupported(String groupName);

    <T extends ContentElement> boolean isFor(T element);

    <Y extends ContentElement, SE extends AbstractElement> void findInChildElementStyles(PropertyValues values,
        Y parentElement, SE parentStyle);

    PropertyValues getLocalPropertyValues();

    <V extends AbstractStyleVariant<E, ?>> Iterable<V> getVariants();

    AbstractStyleVariant getActiveVariant();

    <Y extends ContentElement> boolean matchesElement(Y element);

    <T, X extends PropertyGroup> void clearProperty(Property<T, X> property);

    boolean isHideInEditor();

    boolean hasChildElementStyles();

    /**
     * Declared with a raw Style return type, so callers must cast to keep the element type
     * parameter.
     */
    Style clone();
}
