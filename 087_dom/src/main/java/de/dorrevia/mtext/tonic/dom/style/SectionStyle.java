/*
 * Holds the page-level style properties of a Section: layouts, numbering, page side, duplex
 * handling, a responsive layout reference and extra CSS classes. Each is read through a typed
 * getter over the inherited property store. The class extends AbstractSectionStyle, yet its
 * factory and builder extend the plain AbstractStyle types. A static set of group names, matching
 * the three interfaces implemented, answers whether a group is carried. Instances come only from
 * the nested Builder, reached via builder() or FACTORY, whose setters write into the built
 * instance and return the builder.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"EnhancedSwitchMigration" })
public class SectionStyle
    extends AbstractSectionStyle<Section>
    implements CommonPropertyGroup, SectionPropertyGroup, ResponsiveSectionPropertyGroup
{
  // The names must match the implemented interfaces. Unlike RowStyle, there is no background,
  // border or content-flow group here.
  private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

  static
  {
    PROPERTY_GROUPS.add("CommonPropertyGroup");
    PROPERTY_GROUPS.add("SectionPropertyGroup");
    PROPERTY_GROUPS.add("ResponsiveSectionPropertyGroup");
  }

  // For example, "SectionPropertyGroup" gives true and "ContentFlowPropertyGroup" gives false. A
  // null name also gives false.
  public static boolean supportsPropertyGroup(String propertyGroup)
  {
    return PROPERTY_GROUPS.contains(propertyGroup);
  }

  @Override
  public boolean isPropertyGroupSupported(String propertyGroup)
  {
    return PROPERTY_GROUPS.contains(propertyGroup);
  }

  // Accepts only Section instances and their subclasses. A null element yields false.
  @Override
  public <T extends ContentElement> boolean isFor(T contentElement)
  {
    return (contentElement instanceof Section);
  }

  @Override
  public Iterable<Style<?>> getChildElementsStyles()
  {
    return super.getChildElementsStyles();
  }

  @Override
  public String getAdditionalCssClasses()
  {
    return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
  }

  @Override
  public PageLayouts getPageLayouts()
  {
    return getProperty(SectionProperties.PAGE_LAYOUTS);
  }

  // Boxed Integer, so callers must check for null before unboxing. No range check is applied here
  // or in the setter.
  @Override
  public Integer getPageNumberStart()
  {
    return getProperty(SectionProperties.PAGE_NUMBER_START);
  }

  @Override
  public PageSide getPageSide()
  {
    return getProperty(SectionProperties.PAGE_SIDE);
  }

  @Override
  public DuplexMode getDuplexMode()
  {
    return getProperty(SectionProperties.DUPLEX_MODE);
  }

  // Boxed Boolean, with the same null caution as the page number start.
  @Override
  public Boolean getEnforceLastBackPage()
  {
    return getProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE);
  }

  @Override
  public ResponsiveLayoutRef getResponsiveLayoutRef()
  {
    return getProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF);
  }

  @Override
  protected SectionStyle createInstance()
  {
    return new SectionStyle();
  }

  // Builds SectionStyle builders through the AbstractStyle factory type, with a new Builder on
  // each call.
  public static class BuilderFactory extends AbstractStyle.BuilderFactory<SectionStyle, SectionStyle.Builder, Section>
  {
    @Override
    public SectionStyle.Builder builder()
    {
      return new SectionStyle.Builder();
    }
  }

  // Shared factory with no fields of its own, so one instance serves every caller.
  public static final SectionStyle.BuilderFactory FACTORY = new SectionStyle.BuilderFactory();

  // Private, so only this class and its nested Builder create instances.
  @SuppressWarnings({"NullableProblems" })
  private SectionStyle()
  {
  }

  public static SectionStyle.Builder builder()
  {
    return new SectionStyle.Builder();
  }

  public static class Builder extends AbstractStyle.Builder<SectionStyle, SectionStyle.Builder, Section>
  {
    @Override
    protected SectionStyle createInstance()
    {
      return new SectionStyle();
    }

    public SectionStyle.Builder setAdditionalCssClasses(String value)
    {
      getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
      return this;
    }

    public SectionStyle.Builder setPageLayouts(PageLayouts value)
    {
      getBuiltInstance().setProperty(SectionProperties.PAGE_LAYOUTS, value);
      return this;
    }

    /**
     * Stores the value as given, with no range check here.
     */
    public SectionStyle.Builder setPageNumberStart(Integer value)
    {
      getBuiltInstance().setProperty(SectionProperties.PAGE_NUMBER_START, value);
      return this;
    }

    public SectionStyle.Builder setPageSide(PageSide value)
    {
      getBuiltInstance().setProperty(SectionProperties.PAGE_SIDE, value);
      return this;
    }

    public SectionStyle.Builder setDuplexMode(DuplexMode value)
    {
      getBuiltInstance().setProperty(SectionProperties.DUPLEX_MODE, value);
      return this;
    }

    public SectionStyle.Builder setEnforceLastBackPage(Boolean value)
    {
      getBuiltInstance().setProperty(SectionProperties.ENFORCE_LAST_BACK_PAGE, value);
      return this;
    }

    /**
     * Last setter. A new section property needs a key, a getter above and a setter here, and a new
     * group must also be added to PROPERTY_GROUPS.
     */
    public SectionStyle.Builder setResponsiveLayoutRef(ResponsiveLayoutRef value)
    {
      getBuiltInstance().setProperty(ResponsiveSectionProperties.RESPONSIVE_LAYOUT_REF, value);
      return this;
    }

  }
}
