package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AffectingTemporaryRegionsOperation;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;

import java.util.List;

/**
 * A set of property values belonging to one parent style, optionally bound to a media query.
 * Variants order by media query. mParent must be set before setProperty is called, because
 * setProperty dereferences it.
 */
public abstract class AbstractStyleVariant<E extends ContentElement, P extends AbstractStyle<E>> implements Comparable<AbstractStyleVariant>,
        IStyleElement {

    public static abstract class Builder<S extends AbstractStyleVariant<E, P>, B extends Builder, E extends ContentElement, P extends AbstractStyle<E>>
            extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<S> {

        public Builder(P parent) {
            // The parent is fixed at construction; the builder offers no other way to set it.
            getBuiltInstance().mParent = parent;
        }

        public B setMediaQuery(MediaQuery value) {
            getBuiltInstance().mMediaQuery = value;
            return (B) this;
        }

        /**
         * Writes straight into the map. Unlike setProperty on the variant, neither the parent's
         * validity check nor the child-element cache reset runs here.
         */
        public <V, X extends PropertyGroup> void setProperty(Property<V, X> property, V value) {
            getBuiltInstance().mProperties.put(property, value);
        }

        protected abstract S createInstance();
    }

    ;
    public static abstract class BuilderFactory<S extends AbstractStyleVariant<E, P>, B extends Builder, E extends ContentElement, P extends AbstractStyle<E>> {
        public abstract Builder<S, B, E, P> builder(P parent);
    }

    ;
    /**
     * If this style variant includes a minMediaWidth property, that property
     * will be used. Otherwise the property will be null.
     */
    protected MediaQuery mMediaQuery;

    protected P mParent;

    /**
     * All properties of this style variant and their values.
     */
    protected final PropertyValues mProperties = new PropertyValues();

    AbstractStyleVariant() {
    }

    /**
     * Goes through getMediaQuery, so a variant without a media query compares as MediaQuery.EMPTY
     * rather than failing on null. The argument itself must not be null.
     */
    public int compareTo(AbstractStyleVariant o) {
        return this.getMediaQuery().compareTo(o.getMediaQuery());
    }

    protected abstract AbstractStyleVariant<E, P> createInstance();

    /**
     * Set the value for a property to this style variant.
     *
     * @param property the property
     * @param value    the property's value
     */
    public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value) {
        // Validation comes first, and the cache reset comes after the put. Values recomputed after
        // the reset therefore see the new value.
        mParent.checkPropertyValid(property);

        mProperties.put(property, value);

        mParent.resetCachedChildElementStyleProperties();
    }

    /**
     * Get the value for a property from this style variant. If this
     * style does not includes the property null will be returned.
     *
     * @param property the property
     * @return the property's value
     */
    public <T, X extends PropertyGroup> T getProperty(Property<T, X> property) {
        // Behaves exactly like getPropertyValue.
        T value = mProperties.get(property);
        return value;
    }

    /**
     * Get the value for a property from this style variant. If this
     * style does not includes the property null will be returned.
     *
     * @param property the property
     * @return the property's value
     */
    public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
        T value = mProperties.get(property);
        return value;
    }

    /**
     * Get the properties stored in this style variant.
     *
     * @return the properties
     */
    public PropertyValues getProperties() {
        return mProperties;
    }

    /**
     * Only the properties count; a variant with a media query but no properties is empty.
     */
    public boolean isEmpty() {
        return mProperties.isEmpty();
    }

    public P getParent() {
        return mParent;
    }

    public MediaQuery getMediaQuery() {
        // Never returns null; callers such as compareTo rely on that.
        return (mMediaQuery == null ? MediaQuery.EMPTY : mMediaQuery);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append(this.getClass().getSimpleName());
        result.append(" ");
        // Reads the raw field, so a variant without a media query prints "null" here rather than
        // MediaQuery.EMPTY.
        result.append(mMediaQuery);

        return result.toString();
    }

    public static final String CHANGE_STYLE_VARIANT_PROPERTY_OPERATION = "AbstractStyleVariant.ChangeStyleVariantPropertyOperation";

    /**
     * This class implements the operation which changes a property value inside a
     * style variant.
     *
     * @param <T> the property type
     * @param <X> the property group type
     * @param <S> the style type which contains the affected {@link AbstractStyleVariant} instance
     * @param <V> the {@link AbstractStyleVariant} type which is affected by this operation
     */
    public class ChangeStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
            extends StyleVariantOperation<E, S, V> implements IStylePropertyOperation, AffectingTemporaryRegionsOperation {

        private final Property<T, X> mProperty;
        private final T mOriginalValue;
        private final T mNewValue;

        private V mVariant;
        private S mStyle;
        private AbstractElement mParentElement;
        private List<Integer> mSourceValuePath;

        /**
         * originalValue is supplied by the caller, not read from the variant. Undo writes it back
         * through setProperty instead of removing the property.
         */
        protected ChangeStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T originalValue, T newValue,
                                                      AbstractElement parentElement, List<Integer> sourceValuePath) {
            super(false, position);

            mProperty = property;
            mOriginalValue = originalValue;
            mNewValue = newValue;
            mVariant = variant;
            mStyle = style;
            mParentElement = parentElement;
            mSourceValuePath = sourceValuePath;
        }

        /**
         * Both redo and undo go through the variant's setProperty, so the parent's validity check
         * and child-element cache reset run in both directions. The parent element's media-query
         * cache is reset as well, when one was given.
         */
        protected void changeStyleProperty(Property<T, X> property, T value) {
            mVariant.setProperty(property, value);

            if (mParentElement != null)
                mParentElement.resetCachedMediaQueryProperties();
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            changeStyleProperty(mProperty, mNewValue);

            return (getPosition());
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            changeStyleProperty(mProperty, mOriginalValue);

            return (getPosition());
        }

        /**
         * Get the property instance which is affected by this operation.
         *
         * @return the affected property
         */
        public Property<T, X> getProperty() {
            return (mProperty);
        }

        public List<Integer> getSourceValuePath() {
            return mSourceValuePath;
        }

        @Override
        public String name() {
            return (CHANGE_STYLE_VARIANT_PROPERTY_OPERATION);
        }

        @Override
        public boolean isAffectingTemporaryRegions() {
            // Only changes to PAGE_LAYOUTS or REGION_REF are reported as affecting temporary
            // regions.
            return (SectionProperties.PAGE_LAYOUTS.equals(mProperty) || RegionProperties.REGION_REF.equals(mProperty));
        }

        @Override
        public boolean isInstantiationRequired() {
            // A MARKER_NAME change requires instantiation even when the base operation would not.
            return (super.isInstantiationRequired()|| MarkerProperties.MARKER_NAME.equals(mProperty));
        }

        @Override
        public S getStyle() {
            return mStyle;
        }

        @Override
        public V getStyleVariant() {
            return mVariant;
        }
    }

    /**
     * Get a {@link StyleVariantOperation} instance for a change of a style variant property.
     *
     * @param <T>                 the property type
     * @param <X>                 the property group type
     * @param element             the element to change
     * @param style               the style instance which is changed
     * @param property            the property to change
     * @param originalValue       the original property value
     * @param newValue            the new property value
     * @param styleElement        the StyleElement which the style belongs to
     * @return the operation instance
     */
    public <T, X extends PropertyGroup> StyleVariantOperation changeStyleVariantProperty(AbstractElement element, P style, Property<T, X> property, T originalValue,
                                                                                         T newValue, AbstractElement styleElement, List<Integer> sourceValuePath) {
        // If the style element is a Column, use the column variant of the operation
        if ((styleElement != null) && (styleElement instanceof Column)) {
            Column column = (Column) styleElement;
            // The position points at the column's parent, not at the column itself as in the other
            // column factories.
            return (new ChangeColumnStyleVariantPropertyOperation(new TreePosition(column.getParent()), this, style, property, originalValue, newValue, styleElement,
                    sourceValuePath, column));
        } else
            return (new ChangeStyleVariantPropertyOperation(element != null ? new TreePosition(element) : null, this, style, property, originalValue, newValue, styleElement,
                    sourceValuePath));
    }

    /**
     * Same change, plus IColumnOperation so the affected column can be reached through getElement.
     */
    public class ChangeColumnStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
            extends AbstractStyleVariant<E, P>.ChangeStyleVariantPropertyOperation<T, X, S, V> implements IColumnOperation {
        private Column mColumn;

        protected ChangeColumnStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T originalValue, T newValue, AbstractElement parentElement,
                                                            List<Integer> sourceValuePath, Column column) {
            super(position, variant, style, property, originalValue, newValue, parentElement, sourceValuePath);

            mColumn = column;
        }

        /**
         * Get the Column element which is affected by this operation.
         *
         * @return the affected Column element
         */
        public AbstractElement getElement() {
            return (mColumn);
        }
    }

    public static final String INSERT_STYLE_VARIANT_PROPERTY_OPERATION = "AbstractStyleVariant.InsertStyleVariantPropertyOperation";

    /**
     * This class implements the operation which adds a property with a default
     * value to a style variant.
     *
     * @param <T> the property type
     * @param <X> the property group type
     * @param <S> the style type which contains the affected {@link AbstractStyleVariant} instance
     * @param <V> the {@link AbstractStyleVariant} type which is affected by this operation
     */
    private class InsertStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
            extends StyleVariantOperation<E, S, V> implements IStylePropertyOperation {

        private Property<T, X> mProperty;
        private AbstractElement mStyleElement;
        private T mValue;

        private V mVariant;
        private S mStyle;

        protected InsertStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T value, AbstractElement styleElement,
                                                      boolean inverted) {
            super(inverted, position);

            mProperty = property;
            mVariant = variant;
            mStyle = style;
            mValue = value;
            mStyleElement = styleElement;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // Works on the map directly. Neither the parent's validity check nor its child-element
            // cache reset runs here; only the style element's media-query cache is reset.
            mVariant.getProperties().remove(mProperty);

            if (mStyleElement != null)
                mStyleElement.resetCachedMediaQueryProperties();

            return (getPosition());
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // Same direct map access as doUndo, storing the value given at construction.
            mVariant.getProperties().put(mProperty, mValue);

            if (mStyleElement != null)
                mStyleElement.resetCachedMediaQueryProperties();

            return (getPosition());
        }

        /**
         * Get the property instance which is affected by this operation.
         *
         * @return the affected property
         */
        public Property getProperty() {
            return (mProperty);
        }

        @Override
        public String name() {
            return (INSERT_STYLE_VARIANT_PROPERTY_OPERATION);
        }

        @Override
        public boolean isInstantiationRequired() {
            return (super.isInstantiationRequired()|| MarkerProperties.MARKER_NAME.equals(mProperty));
        }

        @Override
        public S getStyle() {
            return mStyle;
        }

        @Override
        public V getStyleVariant() {
            return mVariant;
        }
    }

    /**
     * Get a {@link StyleVariantOperation} instance for the insertion of a style variant property which did not exist in this style variant before.
     *
     * @param <T>                 the property type
     * @param <X>                 the property group type
     * @param element             the element to change
     * @param style               the style instance which is changed
     * @param property            the property to insert
     * @param defaultValue        the default value for the inserted property
     * @param styleElement        the StyleElement which the style belongs to
     * @return the operation instance
     */
    public <T, X extends PropertyGroup> StyleVariantOperation insertStyleVariantProperty(AbstractElement element, P style, Property<T, X> property, T defaultValue,
                                                                                         AbstractElement styleElement) {
        // A Column element gets the column variant, positioned at the column itself. Without an
        // element the position is null.
        if ((element != null) && (element instanceof Column)) {
            Column column = (Column) element;
            return (new InsertColumnStyleVariantPropertyOperation(new TreePosition(column), this, style, property, defaultValue, styleElement, false, column));
        } else
            return (new InsertStyleVariantPropertyOperation(element != null ? new TreePosition(element) : null, this, style, property, defaultValue, styleElement, false));
    }

    /**
     * Builds the insert operation with inverted set to true. value is the one the property holds,
     * so it can be put back.
     */
    public <T, X extends PropertyGroup> StyleVariantOperation deleteStyleProperty(AbstractElement element, P style, Property<T, X> property, T value,
                                                                                  AbstractElement styleElement) {
        if ((element != null) && (element instanceof Column)) {
            Column column = (Column) element;
            return (new InsertColumnStyleVariantPropertyOperation(new TreePosition(column), this, style, property, value, styleElement, true, column));
        } else
            return (new InsertStyleVariantPropertyOperation(element != null ? new TreePosition(element) : null, this, style, property, value, styleElement, true));
    }

    private class InsertColumnStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
            extends AbstractStyleVariant<E, P>.InsertStyleVariantPropertyOperation<T, X, S, V> implements IColumnOperation {
        private Column mColumn;

        protected InsertColumnStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T value, AbstractElement styleElement,
                                                            boolean inverted, Column column) {
            super(position, variant, style, property, value, styleElement, inverted);

            mColumn = column;
        }

        /**
         * Get the Column element which is affected by this operation.
         *
         * @return the affected Column element
         */
        public AbstractElement getElement() {
            return (mColumn);
        }
    }

    public static final String CHANGE_STYLE_VARIANT_MIN_MEDIA_WIDTH = "AbstractStyleVariant.ChangeStyleVariantMinMediaWidthOperation";

    /**
     * This operation changes the minMediaWidth property of a style variant.
     *
     * @param <S> the style type which is affected by this operation
     * @param <V> the style variant type which is affected by this operation
     */
    private class ChangeStyleVariantMinMediaWidth<S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>> extends StyleVariantOperation<E, S, V>
            implements IAffectingResponsiveContextOperation {

        private S mStyle;
        private PixelValue mNewValue;
        /**
         * Filled on the first redo. It stays null when the variant had no media query, and undo
         * then clears the media query again.
         */
        private PixelValue mOldValue;
        private AbstractElement mStyleElement;

        protected ChangeStyleVariantMinMediaWidth(TreePosition position, S style, PixelValue newValue, AbstractElement styleElement) {
            super(false, position);

            mStyle = style;
            mNewValue = newValue;
            mStyleElement = styleElement;
        }

        @Override
        protected TreePosition doUndo(Element dom) throws OperationFailedException {
            // A null old value restores the state without a media query; getMediaQuery then yields
            // MediaQuery.EMPTY.
            if (mOldValue == null)
                mMediaQuery = null;
            else {
                MediaQuery mediaQuery = MediaQuery.builder().setMinMediaWidth(mOldValue).build();

                mMediaQuery = mediaQuery;
            }

            // Variants are ordered by media query, so the style must re-sort after the field
            // changes, never before.
            mStyle.sortVariants();

            if (mStyleElement != null)
                mStyleElement.resetCachedMediaQueryProperties();

            return (getPosition());
        }

        @Override
        protected TreePosition doRedo(Element dom) throws OperationFailedException {
            // Captured at redo time, so a redo after an undo reads the restored query again. If
            // the old query had no minimum width, undo clears the whole query.
            if (mMediaQuery != null)
                mOldValue = mMediaQuery.getMinMediaWidth();

            MediaQuery mediaQuery = MediaQuery.builder().setMinMediaWidth(mNewValue).build();
            mMediaQuery = mediaQuery;

            mStyle.sortVariants();

            if (mStyleElement != null)
                mStyleElement.resetCachedMediaQueryProperties();

            return (getPosition());
        }

        @Override
        public V getStyleVariant() {
            // Unchecked cast of the enclosing instance to the variant type.
            return ((V) AbstractStyleVariant.this);
        }

        @Override
        public S getStyle() {
            return (mStyle);
        }

        @Override
        public String name() {
            return (CHANGE_STYLE_VARIANT_MIN_MEDIA_WIDTH);
        }
    }

    /**
     * Get a {@link StyleVariantOperation} instance for a change of the minMediaWidth property of this style variant.
     *
     * @param element             the element which contains the style to change
     * @param style               the style instance which contains the variant
     * @param minMediaWidth       the new minimum media width
     * @param styleElement        the StyleElement which the style belongs to
     * @return the operation instance
     */
    public StyleVariantOperation changeMinMediaWidth(AbstractElement element, P style, PixelValue minMediaWidth, AbstractElement styleElement) {
        // A Column element gets the column variant, positioned at the column itself.
        if ((element != null) && (element instanceof Column)) {
            Column column = (Column) element;
            return (new ChangeColumnStyleVariantMinMediaWidth(new TreePosition(column), style, minMediaWidth, styleElement, column));
        } else
            return (new ChangeStyleVariantMinMediaWidth(element != null ? new TreePosition(element) : null, style, minMediaWidth, styleElement));
    }

    /**
     * Same change, plus IColumnOperation exposing the affected column.
     */
    private class ChangeColumnStyleVariantMinMediaWidth<S extends AbstractStyle<E>, V extends AbstractStyleVariant<E, S>>
            extends AbstractStyleVariant<E, P>.ChangeStyleVariantMinMediaWidth<S, V> implements IColumnOperation {
        private Column mColumn;

        protected ChangeColumnStyleVariantMinMediaWidth(TreePosition position, S style, PixelValue newValue, AbstractElement styleElement, Column column) {
            super(position, style, newValue, styleElement);

            mColumn = column;
        }

        /**
         * Get the Column element which is affected by this operation.
         *
         * @return the affected Column element
         */
        public AbstractElement getElement() {
            return (mColumn);
        }
    }
}
