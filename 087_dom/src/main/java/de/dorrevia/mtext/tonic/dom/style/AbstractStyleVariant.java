/*
 * A style variant holds one set of property values that a parent style applies under a media
 * query, and it builds the undoable operations that edit those values or that query. Instances are
 * filled through the Builder, which writes the parent, query and properties straight into the
 * object under construction. After that, setProperty checks each property against the parent and
 * clears the parent's cached child-element properties. Each factory method picks a column subclass
 * of its operation when the edited element is a Column, so that operation reports the column as
 * its element. The min-width operation rewrites the query and then asks the parent style to
 * re-sort its variants.
 */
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
 * Base class for style variants.
 */
public abstract class AbstractStyleVariant<E extends ContentElement, P extends AbstractStyle<E>>
    implements Comparable<AbstractStyleVariant>, IStyleElement {

  /**
   * May stay null: getMediaQuery then reports MediaQuery.EMPTY, while toString prints the raw
   * field, so a variant without a query prints its simple class name followed by null.
   */
  protected MediaQuery mMediaQuery;
  protected P mParent;

  /**
   * Final, so the operations below edit this one map in place instead of replacing it.
   */
  protected final PropertyValues mProperties = new PropertyValues();

  /**
   * Returned by name() of the matching operations; deletion reuses the insert operation and so
   * reports the insert name.
   */
  public static final String CHANGE_STYLE_VARIANT_PROPERTY_OPERATION =
      "AbstractStyleVariant.ChangeStyleVariantPropertyOperation";
  public static final String INSERT_STYLE_VARIANT_PROPERTY_OPERATION =
      "AbstractStyleVariant.InsertStyleVariantPropertyOperation";
  public static final String CHANGE_STYLE_VARIANT_MIN_MEDIA_WIDTH =
      "AbstractStyleVariant.ChangeStyleVariantMinMediaWidthOperation";

  /**
   * Package-private, so instances only come from subclasses in this package, usually through a
   * Builder.
   */
  AbstractStyleVariant() {
  }

  public abstract static class Builder<S extends AbstractStyleVariant<E, P>, B extends Builder, E extends ContentElement, P extends AbstractStyle<E>>
      extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<S> {

    /**
     * Assigns the parent on the instance that the superclass builder exposes through
     * getBuiltInstance, before any other setter can run.
     */
    public Builder(P parent) {
      getBuiltInstance().mParent = parent;
    }

    // Set the media query for which this style variant will be applied
    public B setMediaQuery(MediaQuery value) {
      getBuiltInstance().mMediaQuery = value;
      return (B) this;
    }

    /**
     * Unlike the variant's own setProperty, this writes the map directly with no parent check and
     * no cache reset, and it returns void, so it cannot be chained like setMediaQuery.
     */
    public <V, X extends PropertyGroup> void setProperty(Property<V, X> property, V value) {
      getBuiltInstance().mProperties.put(property, value);
    }

    @Override
    protected abstract S createInstance();
  }

  /**
   * Lets callers get a builder bound to a given parent style without naming the concrete variant
   * type.
   */
  public abstract static class BuilderFactory<S extends AbstractStyleVariant<E, P>, B extends Builder, E extends ContentElement, P extends AbstractStyle<E>> {
    abstract public Builder<S, B, E, P> builder(P parent);
  }

  @Override
  public int compareTo(AbstractStyleVariant o) {
    // A null query on either side compares as MediaQuery.EMPTY, so a variant without a query
    // orders exactly like one with an empty query.
    return getMediaQuery().compareTo(o.getMediaQuery());
  }

  public MediaQuery getMediaQuery() {
    return mMediaQuery == null ? MediaQuery.EMPTY : mMediaQuery;
  }

  protected abstract AbstractStyleVariant<E, P> createInstance();

  public <T, X extends PropertyGroup> void setProperty(Property<T, X> property, T value) {
    // The property is checked before the write, and the parent's cached child-element properties
    // are cleared after it, so they are rebuilt from the new value.
    mParent.checkPropertyValid(property);
    mProperties.put(property, value);
    mParent.resetCachedChildElementStyleProperties();
  }

  public <T, X extends PropertyGroup> T getProperty(Property<T, X> property) {
    return mProperties.get(property);
  }

  /**
   * Returns the same lookup as getProperty.
   */
  public <T, X extends PropertyGroup> T getPropertyValue(Property<T, X> property) {
    return mProperties.get(property);
  }

  public PropertyValues getProperties() {
    return mProperties;
  }

  public boolean isEmpty() {
    return mProperties.isEmpty();
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(getClass().getSimpleName());
    result.append(" ");
    result.append(mMediaQuery);
    return result.toString();
  }

  /**
   * Here the Column test is on styleElement, not on element as in the other factories, and the
   * position is taken from the column's parent; otherwise the position is element's, or null when
   * element is null.
   */
  public <T, X extends PropertyGroup> StyleVariantOperation changeStyleVariantProperty(AbstractElement element, P style, Property<T, X> property, T originalValue, T newValue, AbstractElement styleElement, List<Integer> sourceValuePath) {
    if (styleElement != null && styleElement instanceof Column) {
      Column column = (Column)styleElement;
      return new ChangeColumnStyleVariantPropertyOperation<>(new TreePosition(column.getParent()), this, style, property, originalValue, newValue, styleElement, sourceValuePath, column);

    } else {
      return new ChangeStyleVariantPropertyOperation<>(element != null ? new TreePosition(element) : null, this, style, property, originalValue, newValue, styleElement, sourceValuePath);
    }
  }

  /**
   * Passes inverted as false; deleteStyleProperty builds the same operation with inverted as true.
   */
  public <T, X extends PropertyGroup> StyleVariantOperation insertStyleVariantProperty(AbstractElement element, P style, Property<T, X> property, T defaultValue, AbstractElement styleElement) {
    if (element != null && element instanceof Column) {
      Column column = ((Column)element);
      return new InsertColumnStyleVariantPropertyOperation<>(new TreePosition(column), this, style, property, defaultValue, styleElement, false, column);

    } else {
      return new InsertStyleVariantPropertyOperation<>(element != null ? new TreePosition(element) : null, this, style, property, defaultValue, styleElement, false);
    }
  }

  /**
   * Deletion reuses the insert operation with the inverted flag set, passing the value being
   * removed so that the operation still holds it.
   */
  public <T, X extends PropertyGroup> StyleVariantOperation deleteStyleProperty(AbstractElement element, P style, Property<T, X> property, T value, AbstractElement styleElement) {
    if (element != null && element instanceof Column) {
      Column column = ((Column)element);
      return new InsertColumnStyleVariantPropertyOperation<>(new TreePosition(column), this, style, property, value, styleElement, true, column);

    } else {
      return new InsertStyleVariantPropertyOperation<>(element != null ? new TreePosition(element) : null, this, style, property, value, styleElement, true);
    }
  }

  /**
   * No variant is passed: the min-width operation is an inner class and edits this instance's
   * query directly.
   */
  public StyleVariantOperation changeMinMediaWidth(AbstractElement element, P style, PixelValue minMediaWidth, AbstractElement styleElement) {
    if (element != null && element instanceof Column) {
      Column column = ((Column)element);
      return new ChangeColumnStyleVariantMinMediaWidth<>(new TreePosition(column), style, minMediaWidth, styleElement, column);

    } else {
      return new ChangeStyleVariantMinMediaWidth<>(element != null ? new TreePosition(element) : null, style, minMediaWidth, styleElement);
    }
  }

  /**
   * Behaves like its superclass; only getElement differs, returning the column instead of the base
   * element.
   */
  public class ChangeColumnStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends  AbstractStyleVariant<E, S>> extends AbstractStyleVariant<E, P>.ChangeStyleVariantPropertyOperation<T, X, S, V>
      implements IColumnOperation {

    private Column mColumn;

    protected ChangeColumnStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T originalValue, T newValue, AbstractElement parentElement, List<Integer> sourceValuePath, Column column) {
      super(position, variant, style, property, originalValue, newValue, parentElement, sourceValuePath);
      mColumn = column;
    }

    @Override public AbstractElement getElement() {
      return mColumn;
    }
  }

  /**
   * Redo writes the new value and undo writes the original one, both through changeStyleProperty.
   */
  public class ChangeStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends  AbstractStyleVariant<E, S>> extends StyleVariantOperation<E, S, V>
      implements IStylePropertyOperation, AffectingTemporaryRegionsOperation {

    private final Property<T, X> mProperty;
    private final T mOriginalValue;
    private final T mNewValue;
    private V mVariant;
    private S mStyle;
    private AbstractElement mParentElement;
    private List<Integer> mSourceValuePath;

    protected ChangeStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T originalValue, T newValue, AbstractElement parentElement, List<Integer> sourceValuePath) {
      super(/* is not inverted */ false, position);
      mProperty = property;
      mOriginalValue = originalValue;
      mNewValue = newValue;
      mVariant = variant;
      mStyle = style;
      mParentElement = parentElement;
      mSourceValuePath = sourceValuePath;
    }

    /**
     * Going through the variant's setProperty checks the property and clears the parent style's
     * cache; the parent element's media-query cache, when one is given, is cleared only after the
     * new value is in place.
     */
    protected void changeStyleProperty(Property<T, X> property, T value) {
      // Caution: Do not change order of following statements
      mVariant.setProperty(property, value);
      if (mParentElement != null) {
        mParentElement.resetCachedMediaQueryProperties();
      }
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
      changeStyleProperty(mProperty, mNewValue);
      return getPosition();
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
      changeStyleProperty(mProperty, mOriginalValue);
      return getPosition();
    }

    @Override
    public Property<T, X> getProperty() {
      return mProperty;
    }

    public List<Integer> getSourceValuePath() {
      return mSourceValuePath;
    }

    @Override
    public String name() {
      return CHANGE_STYLE_VARIANT_PROPERTY_OPERATION;
    }

    @Override
    public boolean isAffectingTemporaryRegions() {
      // True only for page layouts and region references; every other property reports false.
      return SectionProperties.PAGE_LAYOUTS.equals(mProperty) || RegionProperties.REGION_REF.equals(mProperty);
    }

    @Override
    public boolean isInstantiationRequired() {
      // A marker name change always requires instantiation, on top of whatever the base class
      // reports.
      return super.isInstantiationRequired() || MarkerProperties.MARKER_NAME.equals(mProperty);
    }

    @Override public S getStyle() {
      return mStyle;
    }

    @Override public V getStyleVariant() {
      return mVariant;
    }
  }

  private class InsertColumnStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends  AbstractStyleVariant<E, S>> extends AbstractStyleVariant<E, P>.InsertStyleVariantPropertyOperation<T, X, S, V>
      implements IColumnOperation {

    private Column mColumn;

    protected InsertColumnStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T value, AbstractElement styleElement, boolean inverted, Column column) {
      super(position, variant, style, property, value, styleElement, inverted);
      mColumn = column;
    }

    @Override public AbstractElement getElement() {
      return mColumn;
    }
  }

  /**
   * One class serves both insert and delete; the two differ only in the inverted flag handed to
   * the base class.
   */
  private class InsertStyleVariantPropertyOperation<T, X extends PropertyGroup, S extends AbstractStyle<E>, V extends  AbstractStyleVariant<E, S>> extends StyleVariantOperation<E, S, V>
      implements IStylePropertyOperation {

    private Property<T, X> mProperty;
    private AbstractElement mStyleElement;
    private T mValue;
    private V mVariant;
    private S mStyle;

    protected InsertStyleVariantPropertyOperation(TreePosition position, V variant, S style, Property<T, X> property, T value, AbstractElement styleElement, boolean inverted) {
      super(inverted, position);
      mProperty = property;
      mVariant = variant;
      mStyle = style;
      mValue = value;
      mStyleElement = styleElement;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
      // Removes the entry from the map directly, so the parent's property check and child cache
      // reset in setProperty do not run here; only the style element's media-query cache is
      // cleared.
      mVariant.getProperties().remove(mProperty);
      if (mStyleElement != null) {
        mStyleElement.resetCachedMediaQueryProperties();
      }
      return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
      // Puts the stored value straight into the map, with the same direct access and cache
      // handling as doUndo.
      mVariant.getProperties().put(mProperty, mValue);
      if (mStyleElement != null) {
        mStyleElement.resetCachedMediaQueryProperties();
      }
      return getPosition();
    }

    @Override
    public Property getProperty() {
      return mProperty;
    }

    @Override
    public String name() {
      return INSERT_STYLE_VARIANT_PROPERTY_OPERATION;
    }

    @Override
    public boolean isInstantiationRequired() {
      return super.isInstantiationRequired() || MarkerProperties.MARKER_NAME.equals(mProperty);
    }

    @Override public S getStyle() {
      return mStyle;
    }

    @Override public V getStyleVariant() {
      return mVariant;
    }
  }

  /**
   * Adds only the column as its element; the query change itself is inherited unchanged.
   */
  private class ChangeColumnStyleVariantMinMediaWidth<S extends AbstractStyle<E>, V extends  AbstractStyleVariant<E, S>> extends AbstractStyleVariant<E, P>.ChangeStyleVariantMinMediaWidth<S, V>
      implements IColumnOperation {

    private Column mColumn;

    protected ChangeColumnStyleVariantMinMediaWidth(TreePosition position, S style, PixelValue newValue, AbstractElement styleElement, Column column) {
      super(position, style, newValue, styleElement);
      mColumn = column;
    }

    @Override
    public AbstractElement getElement() {
      return mColumn;
    }
  }

  /**
   * Edits the enclosing variant's mMediaQuery rather than a variant passed in, and getStyleVariant
   * returns that enclosing instance.
   */
  private class ChangeStyleVariantMinMediaWidth<S extends AbstractStyle<E>, V extends  AbstractStyleVariant<E, S>> extends StyleVariantOperation<E, S, V>
      implements IAffectingResponsiveContextOperation {

    private S mStyle;
    private PixelValue mNewValue;
    private AbstractElement mStyleElement;
    /**
     * Written only by doRedo; stays null when the variant had no query, or its query had no min
     * width.
     */
    private PixelValue mOldValue;

    protected ChangeStyleVariantMinMediaWidth(TreePosition position, S style, PixelValue newValue, AbstractElement styleElement) {
      super(/* is not inverted */ false, position);
      mStyle = style;
      mNewValue = newValue;
      mStyleElement = styleElement;
    }

    @Override
    protected TreePosition doUndo(Element dom) throws OperationFailedException {
      // Example: a variant with no query redone to a 768 px min width leaves mOldValue null, so
      // undo puts the query back to null and getMediaQuery returns EMPTY again.
      if (mOldValue == null) {
        mMediaQuery = null;
      } else {
        // The restored query is rebuilt from the min width alone; any other part of the earlier
        // query is not carried over.
        MediaQuery mediaQuery = MediaQuery.builder().setMinMediaWidth(mOldValue).build();
        mMediaQuery = mediaQuery;
      }
      // Variants compare by media query, so the parent style re-sorts its variants after each
      // change to the query.
      mStyle.sortVariants();
      if (mStyleElement != null) {
        mStyleElement.resetCachedMediaQueryProperties();
      }
      return getPosition();
    }

    @Override
    protected TreePosition doRedo(Element dom) throws OperationFailedException {
      // Records the previous min width on each redo, so a later undo restores the width that was
      // in place just before.
      if (mMediaQuery != null) {
        mOldValue = mMediaQuery.getMinMediaWidth();
      }

      // Replaces the whole query with one that holds only the new min width.
      MediaQuery mediaQuery = MediaQuery.builder().setMinMediaWidth(mNewValue).build();
      mMediaQuery = mediaQuery;

      mStyle.sortVariants();

      if (mStyleElement != null) {
        mStyleElement.resetCachedMediaQueryProperties();
      }
      return getPosition();
    }

    @Override public V getStyleVariant() {
      // Unchecked cast of the enclosing variant to V.
      return (V)AbstractStyleVariant.this;
    }

    @Override
    public S getStyle() {
      return mStyle;
    }

    @Override
    public String name() {
      return CHANGE_STYLE_VARIANT_MIN_MEDIA_WIDTH;
    }
  }

  public P getParent() {
    return mParent;
  }
}
