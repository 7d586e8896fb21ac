/*
 * Declares the formatter's localized message texts as a GWT Messages interface. Each method pairs
 * a lookup key with an English default text, and the default's {0}, {1}, … placeholders are filled
 * from the method arguments in declaration order. GWT generates the implementation per locale: it
 * takes the text stored under the key in a translated properties file and falls back to the
 * default message when that file has no entry. The texts cover layout and page errors, short
 * lowercase phrases naming line elements and styles, and validation errors for PDF form field
 * values. Every argument is a String, so callers format sizes, counts and limits before passing
 * them.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.Messages;

/**
 * The keys must stay equal to the keys in any translated properties files, because a changed key
 * makes that locale fall back to the English default. Texts follow MessageFormat quoting rules, so
 * a literal apostrophe in a default or translated text has to be written twice.
 */
public interface FormatterMessages extends Messages
{
	/**
	 * Takes no placeholder and returns the bare style word, as italic does.
	 */
	@Key("bold")
	@DefaultMessage("bold")
	String bold();

	/**
	 * The single argument lands inside quotes, so callers pass the bare element name. The text
	 * speaks only of height, not width.
	 */
	@Key("borderTooBig")
	@DefaultMessage("The height of the element \"{0}\" exceeds the height of the target region")
	String borderTooBig(String element);

	/**
	 * {0} is the quoted region name and {1} an extra detail appended in parentheses. For example,
	 * ("footer", "12mm") yields: Container does not fit into the region "footer". (12mm).
	 */
	@Key("containerDoesNotFit")
	@DefaultMessage("Container does not fit into the region \"{0}\". ({1})")
	String containerDoesNotFit(String regionName, String message);

	@Key("containerInAttachmentSection")
	@DefaultMessage("Container definition is not allowed in attachment sections.")
	String containerInAttachmentSection();

	@Key("contentTooBig")
	@DefaultMessage("The content configured to stay together on one page does not fit into the region \"{0}\".")
	String contentTooBig(String regionName);

	/**
	 * The reason is shown in parentheses after the sentence, so it should be a short fragment
	 * rather than a full sentence.
	 */
	@Key("contentTooBigForFixedSizeContainer")
	@DefaultMessage("The content of a fixed height container does not fit ({0})")
	String contentTooBigForFixedSizeContainer(String reason);

	@Key("footnoteTooBig")
	@DefaultMessage("The content of the footnote \"{0}\" exceeds available region size. Spreading note body across multiple pages is not supported.")
	String footnoteTooBig(String footnoteName);

	/**
	 * Wraps another message. For example, formatterException("x") yields: Formatter exception.
	 * Caused by: "x".
	 */
	@Key("formatterException")
	@DefaultMessage("Formatter exception. Caused by: \"{0}\"")
	String formatterException(String message);

	/**
	 * The four arguments map in order to {0}–{3}. For example, ("a.png", "main", "200x300",
	 * "150x300") ends with: The image size is 200x300, the target region size is 150x300.
	 */
	@Key("imageTooBig")
	@DefaultMessage("Configured size of the image \"{0}\" exceeds the available size of the target region \"{1}\". The image size is {2}, the target region size is {3}.")
	String imageTooBig(String imageResourceName, String regionName, String imageSize, String regionSize);

	/**
	 * A variant without a region name: {1} is the image size and {2} the space that is actually
	 * left.
	 */
	@Key("imageTooBig2")
	@DefaultMessage("Configured size of the image \"{0}\" exceeds the available size. The image size is {1}, but only {2} is available.")
	String imageTooBig2(String imageResourceName, String imageSize, String availableSize);

	/**
	 * Follows the same four-argument pattern as imageTooBig, with the field name in {0} and the
	 * region name in {1}.
	 */
	@Key("inlineFieldTooBig")
	@DefaultMessage("Configured size of the inline field \"{0}\" exceeds the available size of the target region \"{1}\". The inline field size is {2}, the target region size is {3}.")
	String inlineFieldTooBig(String inlineFieldName, String regionName, String inlineFieldSize, String regionSize);

	@Key("inlineFieldTooBig2")
	@DefaultMessage("Configured size of the inline field \"{0}\" exceeds the available size. The inline field size is {1}, but only {2} space is available.")
	String inlineFieldTooBig2(String inlineFieldName, String inlineFieldSize, String availableSize);

	@Key("invalidIndents")
	@DefaultMessage("The defined paragraph indentations are too big. There is no more space left for the paragraph text.")
	String invalidIndents();

	/**
	 * This and the next three parameterless texts cover next-page and previous-page numbers, each
	 * for the document and for the section.
	 */
	@Key("invalidNextPageUsageDocument")
	@DefaultMessage("The next page number of the document can not be printed on the last page of the document.")
	String invalidNextPageUsageDocument();

	@Key("invalidNextPageUsageSection")
	@DefaultMessage("The next page number of the current section can not be printed on the last page of this section.")
	String invalidNextPageUsageSection();

	@Key("invalidPageRange")
	@DefaultMessage("Page range \"{0}\" is invalid in attachment \"{1}\".")
	String invalidPageRange(String pageRange, String attachmentName);

	@Key("invalidPreviousPageUsageDocument")
	@DefaultMessage("The previous page number of the document can not be printed on the first page of the document.")
	String invalidPreviousPageUsageDocument();

	@Key("invalidPreviousPageUsageSection")
	@DefaultMessage("The previous page number of the current section can not be printed on the first page of this section.")
	String invalidPreviousPageUsageSection();

	/**
	 * The height comes first and the region name second, matching {0} and {1}. Swapping them at a
	 * call site puts the region name where the height belongs, as it would in invalidRegionWidth.
	 */
	@Key("invalidRegionHeight")
	@DefaultMessage("The region height \"{0}\" for region \"{1}\" is not valid")
	String invalidRegionHeight(String height, String regionName);

	@Key("invalidRegionWidth")
	@DefaultMessage("The region width \"{0}\" for region \"{1}\" is not valid")
	String invalidRegionWidth(String width, String regionName);

	@Key("italic")
	@DefaultMessage("italic")
	String italic();

	@Key("levelDefinitionsMissing")
	@DefaultMessage("Style configured for the numbering \"{0}\" does not define any numbering levels.")
	String levelDefinitionsMissing(String styleName);

	/**
	 * {0} is the marker placeholder value that made the line too wide after it was resolved.
	 */
	@Key("lineContentTooBig")
	@DefaultMessage("Textline width exceeds available paragraph width after resolving of the marker placeholder \"{0}\". Please try to define a longer placeholder value for the marker reference.")
	String lineContentTooBig(String markerPlaceholderValue);

	/**
	 * {0} takes an already built description of the elements. The lineElement* texts below are
	 * lowercase fragments without end punctuation, such as text "abc" or marker m1.
	 */
	@Key("lineDoesNotFit")
	@DefaultMessage("The following elements do not fit into a single line and cannot be split into multiple lines: {0}")
	String lineDoesNotFit(String elements);

	@Key("lineElementEndNote")
	@DefaultMessage("end note")
	String lineElementEndNote();

	@Key("lineElementFootnote")
	@DefaultMessage("footnote")
	String lineElementFootnote();

	@Key("lineElementHyphen")
	@DefaultMessage("hyphenation hint")
	String lineElementHyphen();

	@Key("lineElementInlineField")
	@DefaultMessage("interactive form field {0}")
	String lineElementInlineField(String fieldName);

	@Key("lineElementInlineImage")
	@DefaultMessage("inline image ({0})")
	String lineElementInlineImage(String imageSize);

	@Key("lineElementMarker")
	@DefaultMessage("marker {0}")
	String lineElementMarker(String markerName);

	/**
	 * {0} is the marker name and {1} its value, shown in parentheses.
	 */
	@Key("lineElementMarkerRef")
	@DefaultMessage("marker reference {0} ({1})")
	String lineElementMarkerRef(String markerName, String value);

	@Key("lineElementNewLine")
	@DefaultMessage("new line character")
	String lineElementNewLine();

	@Key("lineElementNoteReference")
	@DefaultMessage("note reference {0}")
	String lineElementNoteReference(String noteName);

	/**
	 * The style name stays unquoted and the numbering text is quoted. For example, ("list", "1.")
	 * yields: numbering list "1.".
	 */
	@Key("lineElementNumbering")
	@DefaultMessage("numbering {0} \"{1}\"")
	String lineElementNumbering(String styleName, String text);

	@Key("lineElementNumberingRef")
	@DefaultMessage("numbering reference {0}")
	String lineElementNumberingRef(String styleName);

	@Key("lineElementPageNumber")
	@DefaultMessage("page number")
	String lineElementPageNumber();

	@Key("lineElementTabStop")
	@DefaultMessage("tab stop character")
	String lineElementTabStop();

	@Key("lineElementText")
	@DefaultMessage("text \"{0}\"")
	String lineElementText(String text);

	@Key("markerNotFound")
	@DefaultMessage("The referenced marker \"{0}\" could not be found.")
	String markerNotFound(String markerName);

	@Key("missingDataNodeReference")
	@DefaultMessage("The referenced data model node \"{0}\" could not be found.")
	String missingDataNodeReference(String nodeExpression);

	@Key("missingFont")
	@DefaultMessage("The font \"{0}\" could not be found in the configured font set")
	String missingFont(String fontName);

	/**
	 * Both counts arrive as Strings. For example, ("5", "3") yields: You have entered 5 lines, but
	 * only 3 lines are allowed.
	 */
	@Key("multilineFieldContentTooLong")
	@DefaultMessage("The text does not fit in the input field. You have entered {0} lines, but only {1} lines are allowed.")
	String multilineFieldContentTooLong(String usedLines, String allowedLines);

	@Key("pageBreakInStaticContainer")
	@DefaultMessage("A static container must not produce a page break ({0})")
	String pageBreakInStaticContainer(String containerName);

	@Key("parEndSymbol")
	@DefaultMessage("paragraph end symbol")
	String parEndSymbol();

	/**
	 * The bounds fill {0} and {1} in that order, as they do in pdfFieldNotBetweenError.
	 */
	@Key("pdfFieldBetweenError")
	@DefaultMessage("Invalid value, must be between {0} and {1}")
	String pdfFieldBetweenError(String fromInclude, String toInclude);

	@Key("pdfFieldEqualError")
	@DefaultMessage("Invalid value, must be equal to {0}")
	String pdfFieldEqualError(String value);

	@Key("pdfFieldGreaterError")
	@DefaultMessage("Invalid value, must be greater than {0}")
	String pdfFieldGreaterError(String value);

	@Key("pdfFieldGreaterOrEqualError")
	@DefaultMessage("Invalid value, must be greater than or equal to {0}")
	String pdfFieldGreaterOrEqualError(String value);

	/**
	 * The Length texts speak of character counts. For example, ("2", "8") yields: Invalid value,
	 * must be between 2 and 8 characters long.
	 */
	@Key("pdfFieldLengthBetweenError")
	@DefaultMessage("Invalid value, must be between {0} and {1} characters long")
	String pdfFieldLengthBetweenError(String minLength, String maxLength);

	@Key("pdfFieldLengthEqualError")
	@DefaultMessage("Invalid value, must be {0} characters long")
	String pdfFieldLengthEqualError(String length);

	@Key("pdfFieldLengthGreaterError")
	@DefaultMessage("Invalid value, must be longer than {0} characters")
	String pdfFieldLengthGreaterError(String length);

	@Key("pdfFieldLengthGreaterOrEqualError")
	@DefaultMessage("Invalid value, must be at least {0} characters long")
	String pdfFieldLengthGreaterOrEqualError(String length);

	@Key("pdfFieldLengthLessError")
	@DefaultMessage("Invalid value, must be shorter than {0} characters")
	String pdfFieldLengthLessError(String length);

	@Key("pdfFieldLengthLessOrEqualError")
	@DefaultMessage("Invalid value, must not be longer than {0} characters")
	String pdfFieldLengthLessOrEqualError(String length);

	@Key("pdfFieldLengthNotBetweenError")
	@DefaultMessage("Invalid value, must not be between {0} and {1} characters long")
	String pdfFieldLengthNotBetweenError(String minLength, String maxLength);

	@Key("pdfFieldLengthNotEqualError")
	@DefaultMessage("Invalid value, must not be {0} characters long")
	String pdfFieldLengthNotEqualError(String length);

	@Key("pdfFieldLessError")
	@DefaultMessage("Invalid value, must be less than {0}")
	String pdfFieldLessError(String value);

	@Key("pdfFieldLessOrEqualError")
	@DefaultMessage("Invalid value, must be less than or equal to {0}")
	String pdfFieldLessOrEqualError(String value);

	/**
	 * This is the only pdfField text without a placeholder.
	 */
	@Key("pdfFieldMandatoryError")
	@DefaultMessage("Invalid value, must not be empty.")
	String pdfFieldMandatoryError();

	@Key("pdfFieldNotBetweenError")
	@DefaultMessage("Invalid value, must not be between {0} and {1}")
	String pdfFieldNotBetweenError(String fromInclude, String toInclude);

	@Key("pdfFieldNotEqualError")
	@DefaultMessage("Invalid value, must not be equal to {0}")
	String pdfFieldNotEqualError(String value);

	/**
	 * The pattern is shown in quotes exactly as passed.
	 */
	@Key("pdfFieldPatternMatchError")
	@DefaultMessage("Invalid value, must be in the format \"{0}\".")
	String pdfFieldPatternMatchError(String pattern);

	@Key("regionNotFound")
	@DefaultMessage("The region \"{0}\" was neither found in the current nor in one of the subsequent page layouts.")
	String regionNotFound(String regionName);

	@Key("tableRowTooBig")
	@DefaultMessage("Table row is too high to fit into the region \"{0}\" when also considering the height of the defined table headers and footers.")
	String tableRowTooBig(String regionName);

	/**
	 * {0} is the medium name and {1} the instance id, so the argument order matters.
	 */
	@Key("targetAlreadyExists")
	@DefaultMessage("Output target with medium \"{0}\" and instance id \"{1}\" is already defined for current section.")
	String targetAlreadyExists(String mediumName, String target);

	/**
	 * The element is quoted in {0}. The key and the method name are identical, as they must be for
	 * translations to stay matched.
	 */
	@Key("unwrappredElementExceedingLine")
	@DefaultMessage("Paragraph contains too many characters. It is defined as a single-line paragraph without the possibility of line breaks. Element: \"{0}\"")
	String unwrappredElementExceedingLine(String element);
}
