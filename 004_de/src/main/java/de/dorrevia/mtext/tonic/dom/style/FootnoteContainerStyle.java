/*
 * Defines the style for footnote containers as a set of typed properties drawn from nine property
 * groups. Each property is written and read through a shared key constant. Callers get a Builder
 * from builder() or FACTORY and chain setters that write into the instance returned by
 * getBuiltInstance; the getters below later read the same keys back. A static set of group names
 * answers which groups are supported, and isFor matches only FootnoteContainer elements. The
 * constructor is private, so instances come only from the createInstance methods inside this
 * class.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

import java.util.HashSet;
import java.util.Set;

public class FootnoteContainerStyle extends AbstractFootnoteContainerStyle implements CommonPropertyGroup, BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, RegionPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup {

  /**
   * Hands out builders for this style type; each call to builder() creates a new Builder, so two
   * callers never receive the same builder object from it.
   */
  public static class BuilderFactory extends AbstractStyle.BuilderFactory<FootnoteContainerStyle, FootnoteContainerStyle.Builder, FootnoteContainer> {

    @Override
    public FootnoteContainerStyle.Builder builder() {
      return new Builder();
    }
  }

  /**
   * Every setter stores its value on the style returned by getBuiltInstance, under the same key
   * constant that the matching getter of FootnoteContainerStyle reads, then returns this for
   * chaining; for example builder().setMargin(m).setPadding(p) puts both values on one instance.
   */
  public static class Builder extends AbstractStyle.Builder<FootnoteContainerStyle, FootnoteContainerStyle.Builder, FootnoteContainer> {
    
    /**
     * Supplies the empty style that the setters fill; it may call the private constructor because
     * Builder is nested inside FootnoteContainerStyle.
     */
    @Override
    protected FootnoteContainerStyle createInstance() {
      return new FootnoteContainerStyle();
    }
    
    /**
     * Stored as a plain String under CommonProperties.ADDITIONAL_CSS_CLASSES with no parsing or
     * splitting here; getAdditionalCssClasses reads that key back.
     */
    public FootnoteContainerStyle.Builder setAdditionalCssClasses(String value) {
      getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setBackgroundColor(Color value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setMargin(Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setPadding(Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }
    
    /**
     * The border and the two Indents values (margin, padding) go under separate
     * BackgroundBorderProperties keys, so setting one never changes another in this class.
     */
    public FootnoteContainerStyle.Builder setBorder(Borders value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setSpaceBefore(Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setSpaceAfter(Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }
    
    /**
     * The three keep setters take boxed Boolean values and pass them on as given, matching the
     * Boolean return type of getKeepWithNext, getKeepWithPrevious and getKeepTogether.
     */
    public FootnoteContainerStyle.Builder setKeepWithNext(Boolean value) {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setKeepWithPrevious(Boolean value) {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setKeepTogether(Boolean value) {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setBreakBefore(BreakType value) {
      getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setBreakAfter(BreakType value) {
      getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
      return this;
    }
    
    /**
     * Uses the same AlignmentInParent type as setHorizontalPosition but a ContentFlowProperties
     * key rather than a positioning group key, so the vertical and horizontal positions are stored
     * independently.
     */
    public FootnoteContainerStyle.Builder setVerticalPosition(AlignmentInParent value) {
      getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
      return this;
    }
    
    /**
     * REGION_REF and REGION are distinct keys; setting the reference string does not fill in or
     * clear the Region value, nor the other way round.
     */
    public FootnoteContainerStyle.Builder setRegionRef(String value) {
      getBuiltInstance().setProperty(RegionProperties.REGION_REF, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setRegion(Region value) {
      getBuiltInstance().setProperty(RegionProperties.REGION, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setColumnsDefinition(ColumnsDefinition value) {
      getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setRole(RoleType value) {
      getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
      return this;
    }
    
    /**
     * Height sits in the overflow group together with the two overflow modes and content rotation,
     * all stored under OverflowProperties keys.
     */
    public FootnoteContainerStyle.Builder setHeight(ElementSize value) {
      getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setVerticalOverflow(VerticalOverflow value) {
      getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setHorizontalOverflow(HorizontalOverflow value) {
      getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setContentRotation(Rotation value) {
      getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setVerticalAlignment(Alignment value) {
      getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
      return this;
    }
    
    public FootnoteContainerStyle.Builder setHorizontalPosition(AlignmentInParent value) {
      getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
      return this;
    }
    
  }

  /**
   * Holds the simple names of the nine group interfaces this class implements; the static block
   * fills it once when the class loads, and nothing in this class removes entries. Lookups use
   * exact, case-sensitive String equality, so "commonPropertyGroup" yields false. If an interface
   * is added to the implements list without its name here, both support checks report that group
   * as unsupported.
   */
  private static final Set<String> PROPERTY_GROUPS = new HashSet<String>();

  static {
    PROPERTY_GROUPS.add("CommonPropertyGroup");
    PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
    PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
    PROPERTY_GROUPS.add("RegionPropertyGroup");
    PROPERTY_GROUPS.add("ColumnPropertyGroup");
    PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
    PROPERTY_GROUPS.add("OverflowPropertyGroup");
    PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
    PROPERTY_GROUPS.add("HorizontalPositionPropertyGroup");
  }

  /**
   * Lets callers test a group without an instance; it answers the same as isPropertyGroupSupported
   * because both read PROPERTY_GROUPS. A null groupId yields false, since null is never added to
   * the set.
   */
  public static boolean supportsPropertyGroup(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  /**
   * Instance form of the same check, reading the same static set, so every FootnoteContainerStyle
   * gives identical answers.
   */
  @Override
  public boolean isPropertyGroupSupported(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  /**
   * Shared entry point for obtaining builders; each builder() call on it still yields a fresh
   * Builder.
   */
  public static final FootnoteContainerStyle.BuilderFactory FACTORY = new BuilderFactory();

  /**
   * Relies on instanceof, so subclasses of FootnoteContainer also match, and a null element yields
   * false rather than throwing.
   */
  @Override
  public <T extends ContentElement> boolean isFor(T contentElement) {
    return contentElement
    instanceof FootnoteContainer;
  }

  /**
   * Only delegates to the superclass; the override adds no behaviour of its own.
   */
  @Override
  public Iterable<Style<?>> getChildElementsStyles() {
    return super.getChildElementsStyles();
  }

  /**
   * Delegates to the superclass, whose result is already typed as FootnoteContainerStyleVariant,
   * so no cast happens here.
   */
  @Override
  public Iterable<FootnoteContainerStyleVariant> getVariants() {
    return super.getVariants();
  }

  /**
   * Each getter from here on reads the key that its Builder setter writes: a style built with
   * setAdditionalCssClasses(s) returns whatever getProperty yields for that key. When a key
   * changes on either side, the setter and getter must stay paired.
   */
  @Override
  public String getAdditionalCssClasses() {
    return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
  }

  @Override
  public Color getBackgroundColor() {
    return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
  }

  @Override
  public Indents getMargin() {
    return getProperty(BackgroundBorderProperties.MARGIN);
  }

  @Override
  public Indents getPadding() {
    return getProperty(BackgroundBorderProperties.PADDING);
  }

  @Override
  public Borders getBorder() {
    return getProperty(BackgroundBorderProperties.BORDER);
  }

  @Override
  public Spacing getSpaceBefore() {
    return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
  }

  @Override
  public Spacing getSpaceAfter() {
    return getProperty(BackgroundBorderProperties.SPACE_AFTER);
  }

  @Override
  public BackgroundThroughSpacing getBackgroundThroughSpacing() {
    return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
  }

  /**
   * Returns the boxed Boolean as stored, so callers that unbox it should allow for getProperty
   * returning null.
   */
  @Override
  public Boolean getKeepWithNext() {
    return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
  }

  @Override
  public Boolean getKeepWithPrevious() {
    return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
  }

  @Override
  public Boolean getKeepTogether() {
    return getProperty(ContentFlowProperties.KEEP_TOGETHER);
  }

  @Override
  public BreakType getBreakBefore() {
    return getProperty(ContentFlowProperties.BREAK_BEFORE);
  }

  @Override
  public BreakType getBreakAfter() {
    return getProperty(ContentFlowProperties.BREAK_AFTER);
  }

  /**
   * Reads the ContentFlowProperties key, not HorizontalPositionProperties, matching
   * setVerticalPosition.
   */
  @Override
  public AlignmentInParent getVerticalPosition() {
    return getProperty(ContentFlowProperties.VERTICAL_POSITION);
  }

  /**
   * Returns only the reference string; it does not look up or resolve a Region, which getRegion
   * reads from its own key.
   */
  @Override
  public String getRegionRef() {
    return getProperty(RegionProperties.REGION_REF);
  }

  @Override
  public Region getRegion() {
    return getProperty(RegionProperties.REGION);
  }

  @Override
  public ColumnsDefinition getColumnsDefinition() {
    return getProperty(ColumnProperties.COLUMNS_DEFINITION);
  }

  @Override
  public RoleType getRole() {
    return getProperty(AccessibilityProperties.ROLE);
  }

  /**
   * Reads OverflowProperties.HEIGHT, the same group as the overflow and rotation getters that
   * follow.
   */
  @Override
  public ElementSize getHeight() {
    return getProperty(OverflowProperties.HEIGHT);
  }

  @Override
  public VerticalOverflow getVerticalOverflow() {
    return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
  }

  @Override
  public HorizontalOverflow getHorizontalOverflow() {
    return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
  }

  @Override
  public Rotation getContentRotation() {
    return getProperty(OverflowProperties.CONTENT_ROTATION);
  }

  @Override
  public Alignment getVerticalAlignment() {
    return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
  }

  @Override
  public AlignmentInParent getHorizontalPosition() {
    return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
  }

  /**
   * Returns a new empty style of this exact class; the Builder's own createInstance does the same
   * for building.
   */
  @Override
  protected FootnoteContainerStyle createInstance() {
    return new FootnoteContainerStyle();
  }
  
  /**
   * Private, so code outside this class cannot create a style directly and must go through
   * builder() or FACTORY.
   */
  private FootnoteContainerStyle() {
    
  }
  
  /**
   * Same result as FACTORY.builder(): each call returns a new Builder with its own instance under
   * construction.
   */
  public static FootnoteContainerStyle.Builder builder() {
    return new Builder();
  }

}
