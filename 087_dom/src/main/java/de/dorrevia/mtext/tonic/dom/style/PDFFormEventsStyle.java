/*
 * Holds the style for PDFFormEvents elements: extra CSS classes plus six PDF event strings for
 * load, save, close and print. Each getter reads one key through the inherited getProperty. Only
 * the nested Builder can create an instance, and its setters write the same keys. A fixed set of
 * group names answers whether a property group applies to this style.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsPropertyGroup;

import java.util.HashSet;
import java.util.Set;

public class PDFFormEventsStyle extends AbstractStyle<PDFFormEvents>
    implements CommonPropertyGroup, PDFGlobalEventsPropertyGroup {
  /**
   * Filled once in the static initializer and never changed after that. Both support checks below
   * read this one set.
   */
  private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
  static {
    PROPERTY_GROUPS.add("CommonPropertyGroup");
    PROPERTY_GROUPS.add("PDFGlobalEventsPropertyGroup");
  }


  /**
   * Checks the exact, case-sensitive name. "CommonPropertyGroup" gives true,
   * "OverflowPropertyGroup" gives false, and null gives false because HashSet.contains(null) finds
   * nothing.
   */
  public static boolean supportsPropertyGroup(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  /**
   * Gives the same answer as the static supportsPropertyGroup, made available through the instance
   * so callers that only hold the style can use it.
   */
  @Override
  public boolean isPropertyGroupSupported(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  /**
   * Matches PDFFormEvents and its subclasses only. A null element fails the instanceof test and
   * returns false.
   */
  @Override
  public <T extends ContentElement> boolean isFor(T contentElement) {
    return contentElement instanceof PDFFormEvents;
  }

  @Override
  public String getAdditionalCssClasses() {
    return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
  }

  /**
   * Each event getter returns the stored string unchanged; this class does not parse or check its
   * content.
   */
  @Override
  public String getPdfOnLoad() {
    return getProperty(PDFGlobalEventsProperties.PDF_ON_LOAD);
  }

  @Override
  public String getPdfOnBeforeSave() {
    return getProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_SAVE);
  }

  @Override
  public String getPdfOnAfterSave() {
    return getProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_SAVE);
  }

  @Override
  public String getPdfOnBeforeClose() {
    return getProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_CLOSE);
  }

  @Override
  public String getPdfOnBeforePrint() {
    return getProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_PRINT);
  }

  @Override
  public String getPdfOnAfterPrint() {
    return getProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_PRINT);
  }


  /**
   * Returns a new, empty style for the inherited machinery in AbstractStyle to use.
   */
  @Override
  protected PDFFormEventsStyle createInstance() {
    return new PDFFormEventsStyle();
  }

  /**
   * This builder takes no parent style, unlike the style variant builders, so one Builder type
   * serves every case.
   */
  public static class BuilderFactory
      extends AbstractStyle.BuilderFactory<PDFFormEventsStyle, Builder, PDFFormEvents> {

    @Override
    public Builder builder() {
      return new Builder();
    }
  }

  public static final BuilderFactory FACTORY = new BuilderFactory();



  /**
   * Because the constructor is private, only this class and its nested types can create the style.
   */
  private PDFFormEventsStyle() {
  }

  public static Builder builder() {
    return new PDFFormEventsStyle.Builder();
  }


  /**
   * Each setter writes one key onto getBuiltInstance() and returns this for chaining. Values,
   * including null, are passed through without checks.
   */
  public static class Builder
  extends AbstractStyle.Builder<PDFFormEventsStyle, Builder, PDFFormEvents> {

    @Override
    protected PDFFormEventsStyle createInstance() {
      return new PDFFormEventsStyle();
    }

    public Builder setAdditionalCssClasses(String value) {
      getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
      return this;
    }

    /**
     * Writes PDF_ON_LOAD, the key getPdfOnLoad reads. Each of the other event setters is paired
     * with its getter in the same way.
     */
    public Builder setPdfOnLoad(String value) {
      getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_LOAD, value);
      return this;
    }

    public Builder setPdfOnBeforeSave(String value) {
      getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_SAVE, value);
      return this;
    }

    public Builder setPdfOnAfterSave(String value) {
      getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_SAVE, value);
      return this;
    }

    public Builder setPdfOnBeforeClose(String value) {
      getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_CLOSE, value);
      return this;
    }

    public Builder setPdfOnBeforePrint(String value) {
      getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_PRINT, value);
      return this;
    }

    public Builder setPdfOnAfterPrint(String value) {
      getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_PRINT, value);
      return this;
    }

  }
}
