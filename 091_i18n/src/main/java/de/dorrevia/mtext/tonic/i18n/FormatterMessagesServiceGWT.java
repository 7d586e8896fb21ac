/*
 * Implements FormatterMessagesService for the GWT platform by forwarding each call, with its
 * arguments unchanged and in the same order, to one shared FormatterMessages instance generated by
 * GWT. The instance is created once, during class initialization, through GWT.create, which picks
 * the generated implementation for the compiled locale. Each method therefore returns the
 * localized text, or the English default where no translation exists. The class holds no other
 * state, so its methods can be called in any order. A new message needs a key and default declared
 * in FormatterMessages plus a forwarding method here, which is required whenever
 * FormatterMessagesService declares it.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.GWT)
public class FormatterMessagesServiceGWT implements FormatterMessagesService
{

  /**
   * Being static and final, one generated instance is shared by every object of this class.
   * GWT.create needs GWT deferred binding, so this initializer works in GWT-compiled code.
   */
  private static final FormatterMessages MESSAGES = GWT.create(FormatterMessages.class);

  @Override
  public String bold()
  {
    return MESSAGES.bold();
  }

  @Override
  public String borderTooBig(String element)
  {
    return MESSAGES.borderTooBig(element);
  }

  @Override
  public String containerDoesNotFit(String regionName, String message)
  {
    // The region name goes to {0} and the detail message to {1}. Reordering the arguments here
    // would swap them in the output.
    return MESSAGES.containerDoesNotFit(regionName, message);
  }

  @Override
  public String containerInAttachmentSection()
  {
    return MESSAGES.containerInAttachmentSection();
  }

  @Override
  public String contentTooBig(String regionName)
  {
    return MESSAGES.contentTooBig(regionName);
  }

  @Override
  public String contentTooBigForFixedSizeContainer(String reason)
  {
    return MESSAGES.contentTooBigForFixedSizeContainer(reason);
  }

  @Override
  public String footnoteTooBig(String footnoteName)
  {
    return MESSAGES.footnoteTooBig(footnoteName);
  }

  @Override
  public String formatterException(String message)
  {
    // The incoming message is shown quoted after the fixed prefix. It is not translated again
    // here.
    return MESSAGES.formatterException(message);
  }

  @Override
  public String imageTooBig(String imageResourceName, String regionName, String imageSize,
                            String regionSize)
  {
    // The arguments pass through in order: imageResourceName fills {0}, regionName {1}, imageSize
    // {2} and regionSize {3}.
    return MESSAGES.imageTooBig(imageResourceName, regionName, imageSize, regionSize);
  }

  @Override
  public String imageTooBig2(String imageResourceName, String imageSize, String availableSize)
  {
    // This overload has no region: imageSize fills {1} and availableSize {2}.
    return MESSAGES.imageTooBig2(imageResourceName, imageSize, availableSize);
  }

  @Override
  public String inlineFieldTooBig(String inlineFieldName, String regionName, String inlineFieldSize,
                                  String regionSize)
  {
    // The order matches imageTooBig: field name, region name, field size, region size.
    return MESSAGES.inlineFieldTooBig(inlineFieldName, regionName, inlineFieldSize, regionSize);
  }

  @Override
  public String inlineFieldTooBig2(String inlineFieldName, String inlineFieldSize,
                                   String availableSize)
  {
    // inlineFieldSize fills {1} and availableSize {2}, just as in imageTooBig2.
    return MESSAGES.inlineFieldTooBig2(inlineFieldName, inlineFieldSize, availableSize);
  }

  @Override
  public String invalidIndents()
  {
    return MESSAGES.invalidIndents();
  }

  @Override
  public String invalidNextPageUsageDocument()
  {
    return MESSAGES.invalidNextPageUsageDocument();
  }

  @Override
  public String invalidNextPageUsageSection()
  {
    return MESSAGES.invalidNextPageUsageSection();
  }

  @Override
  public String invalidPageRange(String pageRange, String attachmentName)
  {
    // pageRange is shown first and attachmentName second, both quoted.
    return MESSAGES.invalidPageRange(pageRange, attachmentName);
  }

  @Override
  public String invalidPreviousPageUsageDocument()
  {
    return MESSAGES.invalidPreviousPageUsageDocument();
  }

  @Override
  public String invalidPreviousPageUsageSection()
  {
    return MESSAGES.invalidPreviousPageUsageSection();
  }

  @Override
  public String invalidRegionHeight(String height, String regionName)
  {
    // Height first, region name second. invalidRegionWidth below keeps the same order for the
    // width.
    return MESSAGES.invalidRegionHeight(height, regionName);
  }

  @Override
  public String invalidRegionWidth(String width, String regionName)
  {
    return MESSAGES.invalidRegionWidth(width, regionName);
  }

  @Override
  public String italic()
  {
    return MESSAGES.italic();
  }

  @Override
  public String levelDefinitionsMissing(String styleName)
  {
    return MESSAGES.levelDefinitionsMissing(styleName);
  }

  @Override
  public String lineContentTooBig(String markerPlaceholderValue)
  {
    return MESSAGES.lineContentTooBig(markerPlaceholderValue);
  }

  @Override
  public String lineDoesNotFit(String elements)
  {
    return MESSAGES.lineDoesNotFit(elements);
  }

  @Override
  public String lineElementEndNote()
  {
    return MESSAGES.lineElementEndNote();
  }

  @Override
  public String lineElementFootnote()
  {
    return MESSAGES.lineElementFootnote();
  }

  @Override
  public String lineElementHyphen()
  {
    return MESSAGES.lineElementHyphen();
  }

  @Override
  public String lineElementInlineField(String fieldName)
  {
    return MESSAGES.lineElementInlineField(fieldName);
  }

  @Override
  public String lineElementInlineImage(String imageSize)
  {
    return MESSAGES.lineElementInlineImage(imageSize);
  }

  @Override
  public String lineElementMarker(String markerName)
  {
    return MESSAGES.lineElementMarker(markerName);
  }

  @Override
  public String lineElementMarkerRef(String markerName, String value)
  {
    // markerName fills {0} and value fills the parenthesised {1}.
    return MESSAGES.lineElementMarkerRef(markerName, value);
  }

  @Override
  public String lineElementNewLine()
  {
    return MESSAGES.lineElementNewLine();
  }

  @Override
  public String lineElementNoteReference(String noteName)
  {
    return MESSAGES.lineElementNoteReference(noteName);
  }

  @Override
  public String lineElementNumbering(String styleName, String text)
  {
    // styleName stays unquoted in {0} and text is quoted in {1}.
    return MESSAGES.lineElementNumbering(styleName, text);
  }

  @Override
  public String lineElementNumberingRef(String styleName)
  {
    return MESSAGES.lineElementNumberingRef(styleName);
  }

  @Override
  public String lineElementPageNumber()
  {
    return MESSAGES.lineElementPageNumber();
  }

  @Override
  public String lineElementTabStop()
  {
    return MESSAGES.lineElementTabStop();
  }

  @Override
  public String lineElementText(String text)
  {
    return MESSAGES.lineElementText(text);
  }

  @Override
  public String markerNotFound(String markerName)
  {
    return MESSAGES.markerNotFound(markerName);
  }

  @Override
  public String missingDataNodeReference(String nodeExpression)
  {
    return MESSAGES.missingDataNodeReference(nodeExpression);
  }

  @Override
  public String missingFont(String fontName)
  {
    return MESSAGES.missingFont(fontName);
  }

  @Override
  public String multilineFieldContentTooLong(String usedLines, String allowedLines)
  {
    // Both line counts are Strings already formatted by the caller. For example, ("5", "3") gives
    // "5 lines, but only 3".
    return MESSAGES.multilineFieldContentTooLong(usedLines, allowedLines);
  }

  @Override
  public String pageBreakInStaticContainer(String containerName)
  {
    return MESSAGES.pageBreakInStaticContainer(containerName);
  }

  @Override
  public String parEndSymbol()
  {
    return MESSAGES.parEndSymbol();
  }

  @Override
  public String pdfFieldBetweenError(String fromInclude, String toInclude)
  {
    // fromInclude becomes {0} and toInclude {1}, the same order pdfFieldNotBetweenError uses.
    return MESSAGES.pdfFieldBetweenError(fromInclude, toInclude);
  }

  @Override
  public String pdfFieldEqualError(String value)
  {
    return MESSAGES.pdfFieldEqualError(value);
  }

  @Override
  public String pdfFieldGreaterError(String value)
  {
    return MESSAGES.pdfFieldGreaterError(value);
  }

  @Override
  public String pdfFieldGreaterOrEqualError(String value)
  {
    return MESSAGES.pdfFieldGreaterOrEqualError(value);
  }

  @Override
  public String pdfFieldLengthBetweenError(String minLength, String maxLength)
  {
    // minLength fills {0} and maxLength {1}, and the text appends "characters long".
    return MESSAGES.pdfFieldLengthBetweenError(minLength, maxLength);
  }

  @Override
  public String pdfFieldLengthEqualError(String length)
  {
    return MESSAGES.pdfFieldLengthEqualError(length);
  }

  @Override
  public String pdfFieldLengthGreaterError(String length)
  {
    return MESSAGES.pdfFieldLengthGreaterError(length);
  }

  @Override
  public String pdfFieldLengthGreaterOrEqualError(String length)
  {
    return MESSAGES.pdfFieldLengthGreaterOrEqualError(length);
  }

  @Override
  public String pdfFieldLengthLessError(String length)
  {
    return MESSAGES.pdfFieldLengthLessError(length);
  }

  @Override
  public String pdfFieldLengthLessOrEqualError(String length)
  {
    return MESSAGES.pdfFieldLengthLessOrEqualError(length);
  }

  @Override
  public String pdfFieldLengthNotBetweenError(String minLength, String maxLength)
  {
    // This is the negated form of pdfFieldLengthBetweenError, with the same argument order.
    return MESSAGES.pdfFieldLengthNotBetweenError(minLength, maxLength);
  }

  @Override
  public String pdfFieldLengthNotEqualError(String length)
  {
    return MESSAGES.pdfFieldLengthNotEqualError(length);
  }

  @Override
  public String pdfFieldLessError(String value)
  {
    return MESSAGES.pdfFieldLessError(value);
  }

  @Override
  public String pdfFieldLessOrEqualError(String value)
  {
    return MESSAGES.pdfFieldLessOrEqualError(value);
  }

  @Override
  public String pdfFieldMandatoryError()
  {
    return MESSAGES.pdfFieldMandatoryError();
  }

  @Override
  public String pdfFieldNotBetweenError(String fromInclude, String toInclude)
  {
    return MESSAGES.pdfFieldNotBetweenError(fromInclude, toInclude);
  }

  @Override
  public String pdfFieldNotEqualError(String value)
  {
    return MESSAGES.pdfFieldNotEqualError(value);
  }

  @Override
  public String pdfFieldPatternMatchError(String pattern)
  {
    return MESSAGES.pdfFieldPatternMatchError(pattern);
  }

  @Override
  public String regionNotFound(String regionName)
  {
    return MESSAGES.regionNotFound(regionName);
  }

  @Override
  public String tableRowTooBig(String regionName)
  {
    return MESSAGES.tableRowTooBig(regionName);
  }

  @Override
  public String targetAlreadyExists(String mediumName, String target)
  {
    // mediumName fills {0} and target fills the instance id {1}.
    return MESSAGES.targetAlreadyExists(mediumName, target);
  }

  @Override
  public String unwrappredElementExceedingLine(String element)
  {
    // The method name is kept exactly as declared in FormatterMessages, since the override has to
    // match it.
    return MESSAGES.unwrappredElementExceedingLine(element);
  }
}
