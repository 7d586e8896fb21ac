/*
 * Holds the style for PDFRadioGroup elements: extra CSS classes and two radio button shapes, one
 * plain and one interactive. Getters read keys through the inherited getProperty and the nested
 * Builder writes them. The style also exposes its variants as PDFRadioGroupStyleVariant, and a
 * fixed set of group names decides which property groups it supports.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;

import java.util.HashSet;
import java.util.Set;

public class PDFRadioGroupStyle extends AbstractStyle<PDFRadioGroup>
    implements CommonPropertyGroup, PDFRadioGroupPropertyGroup {
  /**
   * Filled once when the class loads. Only exact, case-sensitive names match:
   * "PDFRadioGroupPropertyGroup" gives true and null gives false.
   */
  private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
  static {
    PROPERTY_GROUPS.add("CommonPropertyGroup");
    PROPERTY_GROUPS.add("PDFRadioGroupPropertyGroup");
  }


  public static boolean supportsPropertyGroup(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  @Override
  public boolean isPropertyGroupSupported(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  /**
   * Matches PDFRadioGroup and its subclasses; a null element returns false.
   */
  @Override
  public <T extends ContentElement> boolean isFor(T contentElement) {
    return contentElement instanceof PDFRadioGroup;
  }

  /**
   * Narrows the declared type so callers get PDFRadioGroupStyleVariant elements without casting.
   * The contents come unchanged from the inherited getVariants.
   */
  @Override
  public Iterable<PDFRadioGroupStyleVariant> getVariants() {
    return super.getVariants();
  }

  @Override
  public String getAdditionalCssClasses() {
    return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
  }

  @Override
  public RadioButtonShape getShape() {
    return getProperty(PDFRadioGroupProperties.SHAPE);
  }

  /**
   * SHAPE and INTERACTIVE_SHAPE share the RadioButtonShape type but are separate keys, so each can
   * be set on its own.
   */
  @Override
  public RadioButtonShape getInteractiveShape() {
    return getProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE);
  }


  @Override
  protected PDFRadioGroupStyle createInstance() {
    return new PDFRadioGroupStyle();
  }

  public static class BuilderFactory
      extends AbstractStyle.BuilderFactory<PDFRadioGroupStyle, Builder, PDFRadioGroup> {

    @Override
    public Builder builder() {
      return new Builder();
    }
  }

  public static final BuilderFactory FACTORY = new BuilderFactory();



  private PDFRadioGroupStyle() {
  }

  public static Builder builder() {
    return new PDFRadioGroupStyle.Builder();
  }


  /**
   * The builder needs no parent. Each setter writes one key onto getBuiltInstance() and returns
   * this for chaining.
   */
  public static class Builder
extends AbstractStyle.Builder<PDFRadioGroupStyle, Builder, PDFRadioGroup> {

    @Override
    protected PDFRadioGroupStyle createInstance() {
      return new PDFRadioGroupStyle();
    }

    public Builder setAdditionalCssClasses(String value) {
      getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
      return this;
    }

    public Builder setShape(RadioButtonShape value) {
      getBuiltInstance().setProperty(PDFRadioGroupProperties.SHAPE, value);
      return this;
    }

    /**
     * Writes INTERACTIVE_SHAPE, not SHAPE, so this leaves the value that getShape returns
     * unchanged.
     */
    public Builder setInteractiveShape(RadioButtonShape value) {
      getBuiltInstance().setProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE, value);
      return this;
    }
  }
}
