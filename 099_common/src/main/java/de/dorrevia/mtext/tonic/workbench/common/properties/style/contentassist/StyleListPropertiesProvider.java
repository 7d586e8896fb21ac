/*
 * Maps a style element to every style property it can carry, for the content-assist proposals in
 * this package. The single static method tests the element against each property-group interface
 * in turn and appends that group's ALL array to one result list. The proposal providers in this
 * package call it and then drop the properties already set on the style or variant. The order of
 * the checks decides the order of the returned list, and one removal step depends on an earlier
 * group having been added.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.contentassist;

import de.dorrevia.mtext.tonic.charts.style.propgroup.ChartProperties;
import de.dorrevia.mtext.tonic.charts.style.propgroup.ChartPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStyleProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStylePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.InlineLabelContainerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.InlineLabelContainerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NoteProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NotePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ResponsiveSectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless holder for the property lookup: everything is done in the static method, so an
 * instance holds nothing and is never needed to get a result.
 */
public class StyleListPropertiesProvider
{
  /**
   * Has no fields to set up, because all callers use the static method.
   */
  public StyleListPropertiesProvider()
  {
  }

  /**
   * Builds the list by running one independent instanceof check per property group and appending
   * that group's ALL entries for each group the element implements. The list is not de-duplicated,
   * so a Property present in two matched groups would appear twice. A null element fails every
   * instanceof test and yields an empty list, as does an element that implements no listed group.
   */
  public static List<Property> getAllPossibleProperties(IStyleElement styleElement)
  {
    // A new list is made on every call, so callers may filter or change it without touching the
    // shared ALL arrays.
    List<Property> propList = new ArrayList<Property>();

    // Plain if blocks rather than else-if, because one style element can implement several group
    // interfaces and must collect the properties of each of them.
    if (styleElement instanceof AccessibilityPropertyGroup)
    {
      // Arrays.asList only wraps the constant array; addAll then copies its entries into propList,
      // so the ALL array itself is never changed.
      propList.addAll(Arrays.asList(AccessibilityProperties.ALL));
    }

    if (styleElement instanceof AlignIndentPropertyGroup)
    {
      propList.addAll(Arrays.asList(AlignIndentProperties.ALL));
    }

    if (styleElement instanceof AttachmentPropertyGroup)
    {
      propList.addAll(Arrays.asList(AttachmentProperties.ALL));
    }

    if (styleElement instanceof BackgroundBorderPropertyGroup)
    {
      propList.addAll(Arrays.asList(BackgroundBorderProperties.ALL));
    }

    // The position of each block sets where its properties land in the result; the variant
    // provider keeps this order unsorted, so moving a block changes the order its proposals are
    // shown in.
    if (styleElement instanceof PageBreakBorderPropertyGroup)
    {
      propList.addAll(Arrays.asList(PageBreakBorderProperties.ALL));
    }

    if (styleElement instanceof BidiPropertyGroup)
    {
      propList.addAll(Arrays.asList(BidiProperties.ALL));
    }

    if (styleElement instanceof ColumnPropertyGroup)
    {
      propList.addAll(Arrays.asList(ColumnProperties.ALL));
    }

    if (styleElement instanceof ContentFlowPropertyGroup)
    {
      propList.addAll(Arrays.asList(ContentFlowProperties.ALL));
    }

    if (styleElement instanceof HorizontalPositionPropertyGroup)
    {
      propList.addAll(Arrays.asList(HorizontalPositionProperties.ALL));
    }

    if (styleElement instanceof HyperlinkStylePropertyGroup)
    {
      propList.addAll(Arrays.asList(HyperlinkStyleProperties.ALL));
    }

    if (styleElement instanceof HyphenationSpellcheckingPropertyGroup)
    {
      propList.addAll(Arrays.asList(HyphenationSpellcheckingProperties.ALL));
    }

    if (styleElement instanceof NotePropertyGroup)
    {
      propList.addAll(Arrays.asList(NoteProperties.ALL));
    }

    if (styleElement instanceof NumberingPropertyGroup)
    {
      propList.addAll(Arrays.asList(NumberingProperties.ALL));
    }

    if (styleElement instanceof OrphanWidowPropertyGroup)
    {
      propList.addAll(Arrays.asList(OrphanWidowProperties.ALL));
    }

    if (styleElement instanceof PDFEventsPropertyGroup)
    {
      propList.addAll(Arrays.asList(PDFEventsProperties.ALL));
    }

    // The PDF field group is added before the push-button block further down, which the removal
    // there relies on.
    if (styleElement instanceof PDFFieldPropertyGroup)
    {
      propList.addAll(Arrays.asList(PDFFieldProperties.ALL));
    }

    if (styleElement instanceof PDFGlobalEventsPropertyGroup)
    {
      propList.addAll(Arrays.asList(PDFGlobalEventsProperties.ALL));
    }

    // A push button takes its group's properties but must not be offered the REQUIRED field
    // property.
    if (styleElement instanceof PDFPushButtonPropertyGroup)
    {
      propList.addAll(Arrays.asList(PDFPushButtonProperties.ALL));
      // List.remove(Object) drops only the first element equal to REQUIRED and does nothing if
      // none is present, so this works only because the PDF field entries were appended earlier.
      // If this block came before the PDF field block, REQUIRED would be added again afterwards
      // and stay in the list.
      propList.remove(PDFFieldProperties.REQUIRED);
    }

    if (styleElement instanceof PDFRadioGroupPropertyGroup)
    {
      propList.addAll(Arrays.asList(PDFRadioGroupProperties.ALL));
    }

    if (styleElement instanceof PDFTextFieldPropertyGroup)
    {
      propList.addAll(Arrays.asList(PDFTextFieldProperties.ALL));
    }

    if (styleElement instanceof RegionPropertyGroup)
    {
      propList.addAll(Arrays.asList(RegionProperties.ALL));
    }

    if (styleElement instanceof ResponsiveSectionPropertyGroup)
    {
      propList.addAll(Arrays.asList(ResponsiveSectionProperties.ALL));
    }

    if (styleElement instanceof SectionPropertyGroup)
    {
      propList.addAll(Arrays.asList(SectionProperties.ALL));
    }

    if (styleElement instanceof StretchPropertyGroup)
    {
      propList.addAll(Arrays.asList(StretchProperties.ALL));
    }

    if (styleElement instanceof TableColumnPropertyGroup)
    {
      propList.addAll(Arrays.asList(TableColumnProperties.ALL));
    }

    if (styleElement instanceof TextCorrectionPropertyGroup)
    {
      propList.addAll(Arrays.asList(TextCorrectionProperties.ALL));
    }

    if (styleElement instanceof TextFontPropertyGroup)
    {
      propList.addAll(Arrays.asList(TextFontProperties.ALL));
    }

    if (styleElement instanceof SpanWrapPropertyGroup)
    {
      propList.addAll(Arrays.asList(SpanWrapProperties.ALL));
    }
    
    if (styleElement instanceof OverflowPropertyGroup)
    {
      propList.addAll(Arrays.asList(OverflowProperties.ALL));
    }
    
    if (styleElement instanceof VerticalAlignmentPropertyGroup)
    {
      propList.addAll(Arrays.asList(VerticalAlignmentProperties.ALL));
    }
    
    // Chart properties come from the charts package but are matched by the same instanceof rule as
    // the style groups.
    if (styleElement instanceof ChartPropertyGroup)
    {
      propList.addAll(Arrays.asList(ChartProperties.ALL));
    }
    
    if (styleElement instanceof MarkerPropertyGroup)
    {
      propList.addAll(Arrays.asList(MarkerProperties.ALL));
    }
    
    if (styleElement instanceof HTMLEventsPropertyGroup)
    {
      propList.addAll(Arrays.asList(HTMLEventsProperties.ALL));
    }
    
    if (styleElement instanceof HiddenPropertyGroup)
    {
      propList.addAll(Arrays.asList(HiddenProperties.ALL));
    }
    
    if (styleElement instanceof ContentWrappingPropertyGroup)
    {
      propList.addAll(Arrays.asList(ContentWrappingProperties.ALL));
    }
    
    if (styleElement instanceof InlineLabelContainerPropertyGroup)
    {
      propList.addAll(Arrays.asList(InlineLabelContainerProperties.ALL));
    }
    
    // Checked last, so the common properties always follow every more specific group in the
    // returned list.
    if (styleElement instanceof CommonPropertyGroup)
    {
      propList.addAll(Arrays.asList(CommonProperties.ALL));
    }
    
    // The caller receives the mutable list with insertion order intact; no sorting is done here.
    return propList;
  }
}
