/*
 * Enum of handlers that turn inline WordprocessingML nodes (runs, text, symbols, breaks, note
 * references, drawings, VML images) into Tonic XML. makeRules maps XPath patterns to these
 * handlers, and an XMLProcessor calls handle() for each matched node, recursing through
 * processChildren where a handler asks for it. All handlers share one DocxConverterContext.
 * mDOMHelper.needElement finds or creates the output element under mSearchRoot, and adding an
 * element to mDOMHelper.mBlacklist is how the code ends a Style, Span or Note before the next
 * needElement call. HYPERLINK sets mCurrentHyperlinkURI only while its children run, and
 * appendText reads it. mIsTonicParBreakOnly is set by page/column breaks and cleared by any
 * appended text.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.inline;

import de.dorrevia.mtext.tonic.docx.docx2tonic.ConverterDocxToTonic;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared.XMLNodeHandlerSectionProperties;
import de.dorrevia.mtext.tonic.docx.docx2tonic.nodehandlers.shared.XMLNodeHandlersCommon;
import de.dorrevia.mtext.tonic.docx.docx2tonic.styles.PropertiesToStyleConverter;
import de.dorrevia.mtext.tonic.docx.utils.DocxNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.OpenXMLUtils;
import de.dorrevia.mtext.tonic.docx.utils.TonicNamespaceContext;
import de.dorrevia.mtext.tonic.docx.utils.UnitUtils;
import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;
import de.dorrevia.mtext.tonic.migration.utils.TonicDOMHelper;
import de.dorrevia.mtext.tonic.migration.utils.XMLManipulator;
import de.dorrevia.mtext.tonic.migration.utils.XMLProcessor;
import de.dorrevia.mtext.tonic.migration.utils.XMLUtils;
import de.dorrevia.mtext.tonic.migration.utils.XPathHelper;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * XML node handlers for XML subtrees in inline mode.
 * </p>
 */
public enum XMLNodeHandlersInlineMode implements XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>
{
    /**
     * Resolves the hyperlink's r:id through the relationships of the current package part to a
     * target URI and exposes it in the context while the hyperlink's children run, so every text
     * appended inside picks it up via handlePossibleHyperlink.
     */
    HYPERLINK
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final XPathHelper inNodeXPathHelper = new XPathHelper(inNode, DocxNamespaceContext.INSTANCE);

            // An empty string means the element has no r:id; the children are then processed with
            // whatever URI the context already holds.
            final String relationshipID = inNodeXPathHelper.evaluateString("@r:id");
            if (!relationshipID.isEmpty())
            {
                final PackageRelationship packageRelationship = inOutContext.mPackagePart.getRelationship(relationshipID);
                final URI targetURI = packageRelationship.getTargetURI();
                inOutContext.mCurrentHyperlinkURI = targetURI;
            }
            else ;

            // The finally block clears the URI even when child processing throws, so text after
            // the hyperlink is never linked to it.
            try
            {
                xmlProcessor.processChildren(inNode, inOutContext);
            }
            finally
            {
                inOutContext.mCurrentHyperlinkURI = null;
            }
        }
    },
    /**
     * Maps one w:r to a Tonic Span: the span's Style is filled from the run properties before the
     * children (w:t, w:tab, w:sym, ...) append their content. Afterwards the span is blacklisted,
     * so the next run starts a fresh Span.
     */
    RUN
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final Element outTonicSpan = inOutContext.mDOMHelper.needElement(Collections.singletonList("Span"), inOutContext.mSearchRoot);

            // Style is moved to be the first child so it precedes any Text that the children add
            // later.
            final Element outTonicSpanStyle = new XMLManipulator(outTonicSpan)
                .addElementIfMissing("Style")
                .makeItFirstChild()
                .enterIt()
                .getAs(Element.class);
            new PropertiesToStyleConverter.Span((Element) inNode, outTonicSpanStyle, inOutContext.mStyleContext).convertInlineProperties();
            // A run without formatting would leave an empty Style; it is removed here rather than
            // kept.
            XMLUtils.removeIfEmpty(outTonicSpanStyle);

            // Blacklisting the style keeps later needElement lookups from handing it out as a
            // target during child processing.
            inOutContext.mDOMHelper.mBlacklist.add(outTonicSpanStyle);

            xmlProcessor.processChildren(inNode, inOutContext);

            // Make sure that <Span> element contains at least one <Text> child element.
            new XMLManipulator(outTonicSpan).addElementIfMissing("Text");
            // Closing the span here is what separates consecutive runs. Without it, the next run's
            // needElement would reuse this span and mix two styles.
            inOutContext.mDOMHelper.mBlacklist.add(outTonicSpan);
        }
    },
    /**
     * Appends the text of a w:t to the current Text element, trimming it unless spaces are
     * preserved and upper-casing it when the enclosing run is capitalized.
     */
    TEXT
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final Element inElement = (Element) inNode;

            // getAttribute returns "" when the attribute is absent, so only an explicit
            // xml:space="preserve" counts. For example, " a b " becomes "a b" without it.
            final boolean areSpacesPreserved = Objects.equals(inElement.getAttribute("xml:space"), "preserve");

            String inText = inNode.getTextContent();
            if (!areSpacesPreserved)
                inText = inText.trim();

            inText = handleCaps(inNode, inOutContext, inText);
            appendText(inOutContext, inText);
        }

        // Walks up to the enclosing w:r and asks PropertiesToStyleConverter.Span for auxiliary
        // properties only. The null target style means nothing is written; only mIsCapitalized is
        // read.
        private String handleCaps(Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext, String inText) throws TonicMigrationException, IOException
        {
            final Element inOuterRun = new XMLManipulator(inNode)
                .moveToAncestor(Collections.singletonList("w:r"))
                .getAs(Element.class);
            final PropertiesToStyleConverter.Span.SpanAuxProperties spanAuxProperties =
                new PropertiesToStyleConverter.Span(inOuterRun, null, inOutContext.mStyleContext).calculateAuxProperties();
            if (spanAuxProperties.mIsCapitalized)
            {
                // Locale.ROOT keeps the upper-casing independent of the JVM's default locale, so
                // language-specific case rules do not change the output.
                inText = inText.toUpperCase(Locale.ROOT);
            }
            else ;

            return inText;
        }
    },
    /**
     * Converts a w:sym into one character from its four-hex-digit w:char. If a w:font is given,
     * the symbol gets its own Span whose style is a copy of the current span's style with
     * FontFamily replaced, and a new Span with the old style follows. Without a font, the
     * character simply goes into the current span.
     */
    SYMBOL
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final XPathHelper xPathHelper = new XPathHelper(inNode, DocxNamespaceContext.INSTANCE);

            final String hexCodepoint = xPathHelper.evaluateString("@w:char");
            if (hexCodepoint != null)
            {
                if (XMLNodeHandlersInlineMode.PATTERN_HEX_UNICODE.matcher(hexCodepoint).matches())
                {
                    // Four hex digits are at most 0xFFFF, so the cast to char cannot lose bits.
                    // For example, "0041" parses to 65.
                    final char inCodepoint = (char) Integer.parseInt(hexCodepoint, 16);

                    final String fontName = xPathHelper.evaluateString("@w:font");
                    // With a font name, the current span is closed first and its Style is kept as
                    // the template for the symbol span and the span that follows. With no font
                    // name, the template stays null and no span is closed.
                    final Element outCurrentTonicSpanStyle = !fontName.isEmpty() ? endCurrentSpanAndReturnStyle(inOutContext) : null;

                    // NOTE: The font name (if specified) and the symbol text are put into the
                    //       SAME span element.
                    final Element outTonicSymbolSpan = makeSymbolSpan(inOutContext, outCurrentTonicSpanStyle, fontName);

                    // DON'T append codepoint directly, handlePossibleHyperlink() must be called.
                    appendText(inOutContext, new String(new char[] {inCodepoint}));

                    if (!fontName.isEmpty())
                    {
                        endSymbolSpanAndStartNewIfNeeded(inOutContext, outTonicSymbolSpan, outCurrentTonicSpanStyle);
                    }
                    else ;
                }
                else
                {
                    throw new TonicMigrationException("Wrong codepoint hex format.");
                }
            }
            else
            {
                throw new TonicMigrationException("Missing <w:sym> attribute w:char.");
            }
        }

        // Uses findElement rather than needElement, so no span is created just to be closed. The
        // open span, if any, is blacklisted, and its Style child is returned, or null when there
        // is no span or no Style.
        private Element endCurrentSpanAndReturnStyle(ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final Element currentTonicSpan = inOutContext.mDOMHelper.findElement(Collections.singletonList("Span"), inOutContext.mSearchRoot);
            if (currentTonicSpan != null)
            {
                inOutContext.mDOMHelper.mBlacklist.add(currentTonicSpan);

                final XMLManipulator currentTonicSpanManipulator = new XMLManipulator(currentTonicSpan);
                final Element currentTonicSpanStyle = currentTonicSpanManipulator.hasChild("Style") ? currentTonicSpanManipulator.enterIt().getAs(Element.class) : null;

                return currentTonicSpanStyle;
            }
            else
            {
                return null;
            }
        }

        // Because the previous span may have just been blacklisted, needElement yields a new span
        // here when a font was given. The Style is deep-cloned so the closed span keeps its own
        // copy, and replaceElement leaves exactly one FontFamily holding the symbol font. With a
        // null template, the span is returned unchanged.
        private Element makeSymbolSpan(ConverterDocxToTonic.DocxConverterContext inOutContext, Element inOutCurrentSpanStyle, String fontName) throws IOException, TonicMigrationException
        {
            final Element outNewSymbolSpan = inOutContext.mDOMHelper.needElement(Collections.singletonList("Span"), inOutContext.mSearchRoot);
            if (inOutCurrentSpanStyle != null)
            {
                outNewSymbolSpan.appendChild(inOutCurrentSpanStyle.cloneNode(true));
                new XMLManipulator(outNewSymbolSpan).enter("Style").replaceElement("FontFamily").enterIt().addRawText(fontName);
            }
            else ;

            return outNewSymbolSpan;
        }

        // Closes the symbol span so following text cannot land in it with the symbol font. When a
        // template style exists, a fresh span with a clone of it is opened, so text after the
        // symbol keeps the formatting it had before the symbol. Otherwise the next needElement
        // call builds an unstyled span.
        private void endSymbolSpanAndStartNewIfNeeded(ConverterDocxToTonic.DocxConverterContext inOutContext, Element inOutOldSymbolSpan, Element inOutCurrentSpanStyle) throws IOException
        {
            inOutContext.mDOMHelper.mBlacklist.add(inOutOldSymbolSpan);

            if (inOutCurrentSpanStyle != null)
            {
                // Start a new <Span> with a copy of the style of the span before the symbol.
                final Element newTonicSpan = inOutContext.mDOMHelper.needElement(Collections.singletonList("Span"), inOutContext.mSearchRoot);
                newTonicSpan.appendChild(inOutCurrentSpanStyle.cloneNode(true));
            }
            else ;
        }
    },
    /**
     * Goes through appendText rather than adding the tab directly, so the hyperlink and
     * paragraph-break-flag handling apply to it as well.
     */
    TAB
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            appendText(inOutContext, "\t");
        }
    },
    /**
     * Emitted as a plain hyphen-minus in the current text.
     */
    NO_BREAK_HYPHEN
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            appendText(inOutContext, "-");
        }
    },
    /**
     * Chooses by w:type. "page" and "column" start a new paragraph whose BreakBefore carries that
     * same word. "textWrapping", or no attribute at all (getAttribute gives ""), appends a newline
     * to the current text. Any other value, such as "foo", throws a TonicMigrationException.
     */
    BREAK
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final Element inElement = (Element) inNode;
            
            final String breakType = inElement.getAttribute("w:type");
            switch (breakType)
            {
                case "page":
                case "column":
                {
                    final String outBreakBefore = breakType;
                    addParBreak(inOutContext, outBreakBefore);
                    break;
                }
                case "textWrapping":
                case "":
                {
                    appendText(inOutContext, "\n");
                    break;
                }
                default:
                    throw new TonicMigrationException(String.format("Unknown break type: %s", breakType));
            }
        }

        // Finishes the current paragraph first, so the break lands on a new Par appended to the
        // container. The builder chain ends inside Style (leave() steps back out of BreakBefore),
        // and that Style is blacklisted. The flag records that the new paragraph holds only the
        // break until appendText clears it.
        private void addParBreak(ConverterDocxToTonic.DocxConverterContext inOutContext, String outBreakBefore) throws IOException
        {
            inOutContext.finishPar(true);

            final Element outTonicContainer = inOutContext.mDOMHelper.needElement(TonicDOMHelper.CONTAINER_ELEMENTS, inOutContext.mSearchRoot);

            final Element outTonicStyle = new XMLManipulator(outTonicContainer)
                .addElement("Par")
                .enterIt()
                .addElement("Style")
                .enterIt()
                .addElement("BreakBefore")
                .enterIt()
                .addRawText(outBreakBefore)
                .leave()
                .getAs(Element.class);
            inOutContext.mDOMHelper.mBlacklist.add(outTonicStyle);

            inOutContext.mIsTonicParBreakOnly = true;
        }
    },
    /**
     * The w:id is parsed as a decimal int (non-numeric ids raise NumberFormatException) to find
     * the footnote in the POI document. Its package part holds the XML that handleNote reads the
     * note body from. For example, w:id="2" yields the Tonic id "Footnote_2".
     */
    FOOTNOTE_REFERENCE
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final String inFootnoteIDString = ((Element)inNode).getAttribute("w:id");
            final int inFootNoteID = Integer.parseInt(inFootnoteIDString, 10);

            final PackagePart inPackagePart = inOutContext.mXWPFDocument.getFootnoteByID(inFootNoteID).getPart().getPackagePart();

            handleNote("footnote", inFootnoteIDString, inPackagePart, inOutContext);
        }
    },
    /**
     * Same flow as FOOTNOTE_REFERENCE, but for endnotes: lookup via getEndnoteByID and the
     * "endnote" tag, giving ids such as "Endnote_2".
     */
    ENDNOTE_REFERENCE
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final String inEndNoteIDString = ((Element)inNode).getAttribute("w:id");
            final int inEndNoteID = Integer.parseInt(inEndNoteIDString, 10);

            final PackagePart inPackagePart = inOutContext.mXWPFDocument.getEndnoteByID(inEndNoteID).getPart().getPackagePart();

            handleNote("endnote", inEndNoteIDString, inPackagePart, inOutContext);
        }
    },
    /**
     * Turns a w:drawing holding a picture blip into a Tonic Image placed in the container after
     * the current paragraph, which finishPar closes. Drawings without a blip add nothing but the
     * optional warning comment.
     */
    DRAWING
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final XPathHelper xPathHelper = new XPathHelper(inNode, DocxNamespaceContext.INSTANCE);

            final boolean isAnchorDrawing = xPathHelper.evaluateElement("wp:anchor") != null;

            final Element outTonicContainer = inOutContext.mDOMHelper.needElement(TonicDOMHelper.CONTAINER_ELEMENTS, inOutContext.mSearchRoot);
            // The warning is written only for anchored drawings and only when bit value 2 of
            // mFlags is clear.
            if (isAnchorDrawing && (inOutContext.mFlags & 2) == 0)
            {
                new XMLManipulator(outTonicContainer).addComment("Warning: Absolute positioning of images is not supported.");
            }
            else ;

            final boolean isBehindDoc = OpenXMLUtils.parseBoolean(xPathHelper.evaluateString("wp:anchor/@behindDoc"));
            // "through" when behindDoc parses as true, otherwise "after". This WrapText is written
            // before handleImageSize runs, so the Style element that handleImageSize enters
            // already exists.
            final String wrapText = isBehindDoc ? "through" : "after";

            final Element docxBlip = xPathHelper.evaluateElement(".//a:graphic/a:graphicData/pic:pic/pic:blipFill/a:blip");
            if (docxBlip != null)
            {
                inOutContext.finishPar(true);

                // The blip may embed the image or link to it, and the helper resolves either form
                // to the string stored in the uri attribute.
                final String dataURI = OpenXMLUtils.extractReferenceEmbeddedOrLinked(docxBlip, inOutContext);

                final Element outTonicImage = new XMLManipulator(outTonicContainer)
                    .addElement("Image")
                    .enterIt()
                    .setAttribute("uri", dataURI)
                    .getAs(Element.class);
                new XMLManipulator(outTonicImage)
                    .addElement("Style")
                    .enterIt()
                    .addElement("WrapText")
                    .enterIt()
                    .addRawText(wrapText);

                handleImageSize(xPathHelper, outTonicImage);

                // An image behind the text is followed by a paragraph created right away, so
                // content after the drawing has a Par to go into.
                if (isBehindDoc)
                {
                    // Make sure that a paragraph exists for the following content.
                    inOutContext.mDOMHelper.needElement(TonicDOMHelper.PAR_ELEMENTS, inOutContext.mSearchRoot);
                }
                else ;
            }
            else
            {
                // No image => ignored.
            }
        }

        /**
         * Handle image size properties.
         * Docx has extent in EMUs (English Metric Units), where 914400 EMU = 1 inch = 72 Pt, so
         * 914400 / 72 = 12700. To convert from EMU to Pt we divide by 12700.
         * @param xPathHelper Root as parameter for XPath expressions.
         * @param outTonicImage Target <Image> element.
         * @throws TonicMigrationException XPath evaluation failed.
         */
        private void handleImageSize(XPathHelper xPathHelper, Element outTonicImage) throws TonicMigrationException
        {
            // Only the extent under wp:anchor is read, and a NaN result is treated as not
            // specified by the checks below. For example, cx="1270000" gives 1270000 / 12700 = 100
            // pt.
            final double widthPt = xPathHelper.evaluateDouble("wp:anchor/wp:extent/@cx") * (1d / 12700);
            final double heightPt = xPathHelper.evaluateDouble("wp:anchor/wp:extent/@cy") * (1d / 12700);

            final XMLManipulator tonicImageStyleManipulator = new XMLManipulator(outTonicImage).enter("Style");

            // Stretch is written when at least one dimension is known: "scale_to_fill" if the blip
            // has a stretch/fillRect, otherwise "keep_aspect_ratio".
            if (!Double.isNaN(widthPt) || !Double.isNaN(heightPt))
            {
                // The stretch mode is only set if width or height is specified.
                final boolean isAnchorGraphicScaleToFill = xPathHelper.evaluateElement(".//a:graphic/a:graphicData/pic:pic/pic:blipFill/a:stretch/a:fillRect") != null;

                tonicImageStyleManipulator.addElement("Stretch")
                    .enterIt()
                    .addRawText(isAnchorGraphicScaleToFill ? "scale_to_fill" : "keep_aspect_ratio")
                    .leave();
            }
            else ;

            if (!Double.isNaN(widthPt))
            {
                tonicImageStyleManipulator.addElement("Width").enterIt().addRawText(UnitUtils.formatPt(widthPt)).leave();
            }
            else ;

            if (!Double.isNaN(heightPt))
            {
                tonicImageStyleManipulator.addElement("Height").enterIt().addRawText(UnitUtils.formatPt(heightPt)).leave();
            }
            else ;
        }
    },
    /**
     * Turns a VML v:shape that has v:imagedata into a Tonic Image. The r:id is resolved to the
     * uri, the current paragraph is finished first, size is taken from the shape's CSS-like style
     * attribute, and the image is blacklisted when done.
     */
    SHAPE_WITH_IMAGEDATA
    {
        // Both patterns need a number followed by letters, optionally separated by whitespace. In
        // "position:absolute;width:120pt;height:3.5in", group 1 is "120pt" for width and "3.5in"
        // for height. A value without a unit, such as "width:100", does not match.
        private static final Pattern PATTERN_WIDTH = makePropertyPattern("width", "-?[0-9]++\\.?[0-9]*+\\s*+[a-z]++");
        private static final Pattern PATTERN_HEIGHT = makePropertyPattern("height", "-?[0-9]++\\.?[0-9]*+\\s*+[a-z]++");

        private static Pattern makePropertyPattern(String propertyKey, String valueRegex)
        {
            // Builds "key, optional spaces, colon, optional spaces, value" and captures the value
            // in group 1, which findStyleProperty returns.
            return Pattern.compile(propertyKey + "\\s*+:\\s*+(" + valueRegex + ")");
        }

        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final XPathHelper xPathHelper = new XPathHelper(inNode, DocxNamespaceContext.INSTANCE);

            final String imageDataRefID = xPathHelper.evaluateString("v:imagedata/@r:id");
            final String dataURI = OpenXMLUtils.extractReferenceByID(imageDataRefID, inOutContext);

            final Element outTonicContainer = inOutContext.mDOMHelper.needElement(TonicDOMHelper.CONTAINER_ELEMENTS, inOutContext.mSearchRoot);

            inOutContext.finishPar(true);

            final Element outTonicImage = new XMLManipulator(outTonicContainer)
                .addElement("Image")
                .enterIt()
                .setAttribute("uri", dataURI)
                .getAs(Element.class);

            handleImageSize(xPathHelper, outTonicImage);

            inOutContext.mDOMHelper.mBlacklist.add(outTonicImage);
        }

        // Unlike DRAWING, no Style exists yet, so it is created only when a dimension is present.
        // The leave().leave() calls step back out of Width and Style to the image. A NaN size
        // means the property was missing or not parsed, and its element is skipped.
        private void handleImageSize(XPathHelper xPathHelper, Element outTonicImage) throws TonicMigrationException
        {
            final String docxShapeStyle = xPathHelper.evaluateString("@style");

            final double width = UnitUtils.parseAsPt(findStyleProperty(docxShapeStyle, PATTERN_WIDTH));
            final double height = UnitUtils.parseAsPt(findStyleProperty(docxShapeStyle, PATTERN_HEIGHT));

            final XMLManipulator tonicXMLManipulator = new XMLManipulator(outTonicImage);
            if (!Double.isNaN(width))
            {
                tonicXMLManipulator
                    .addElementIfMissing("Style").enterIt()
                    .addElement("Width").enterIt()
                    .addRawText(UnitUtils.formatPt(width))
                    .leave().leave();
            }
            else ;

            if (!Double.isNaN(height))
            {
                tonicXMLManipulator
                    .addElementIfMissing("Style").enterIt()
                    .addElement("Height").enterIt()
                    .addRawText(UnitUtils.formatPt(height))
                    .leave().leave();
            }
            else ;
        }

        // Only the first match in the style string counts. Null is returned when the property is
        // absent.
        private static String findStyleProperty(String docxStyle, Pattern propertyPattern)
        {
            final Matcher widthMatcher = propertyPattern.matcher(docxStyle);
            if (widthMatcher.find())
            {
                final String propertyValueWithUnit = widthMatcher.group(1);
                return propertyValueWithUnit;
            }
            else
            {
                return null;
            }
        }
    },
    /**
     * Keeps the content of an unsupported wrapper element while noting it. When bit value 2 of
     * mFlags is clear, an info comment naming the element (for example "w:smartTag") is put at the
     * start of the current paragraph, and the method name suggests the same text is not added
     * twice. The children are then converted as usual.
     */
    UNSUPPORTED_BUT_PROCESS_CHILDREN
    {
        @Override
        public void handle(XMLProcessor xmlProcessor, Node inNode, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException
        {
            final Element outTonicPar = inOutContext.mDOMHelper.needElement(Collections.singletonList("Par"), inOutContext.mSearchRoot);
            if ((inOutContext.mFlags & 2) == 0)
            {
                new XMLManipulator(outTonicPar).addInitialUniqueComment("Info: Element <" + inNode.getNodeName() + "> is not supported.");
            }
            else ;

            xmlProcessor.processChildren(inNode, inOutContext);
        }
    };

    /**
     * matches() needs the whole string to be exactly four hex digits, so "00B7" passes while "B7"
     * or "000B7" are rejected.
     */
    private static final Pattern PATTERN_HEX_UNICODE = Pattern.compile("[0-9a-fA-F]{4}");

    /**
     * Writes a superscript Span with a NoteRef and a Note element holding the note body converted
     * in body mode. The id capitalises the tag and appends the DOCX id, e.g. ("footnote", "3")
     * gives "Footnote_3". The id is put into an XPath literal; callers have already parsed it as a
     * decimal int.
     */
    private static void handleNote(String docxNoteTag, String docxNoteID, PackagePart docxNotePackagePart, ConverterDocxToTonic.DocxConverterContext inOutContext) throws IOException, TonicMigrationException
    {
        final String tonicFootnoteID = docxNoteTag.substring(0, 1).toUpperCase(Locale.ROOT) + docxNoteTag.substring(1) + "_" + docxNoteID;

        final Element outTonicSpan = inOutContext.mDOMHelper.needElement(Collections.singletonList("Span"), inOutContext.mSearchRoot);
        final Element outTonicSpanStyle = new XMLManipulator(outTonicSpan)
            .addElement("NoteRef")
            .enterIt()
            .setAttribute("id", tonicFootnoteID)
            .leave()
            .addElementIfMissing("Style")
            .makeItFirstChild()
            .enterIt()
            .getAs(Element.class);
        new PropertiesToStyleConverter.Span(null, outTonicSpanStyle, inOutContext.mStyleContext).overrideFontStyle("superscript");

        // The Note is appended to the span's container and then swapped with the preceding child,
        // so it sits before the element that had been last in the container.
        final Element outTonicNote = new XMLManipulator(outTonicSpan)
            .moveToAncestor(TonicDOMHelper.CONTAINER_ELEMENTS)
            .addElement("Note")
            .exchangeItWithPreviousChild()
            .enterIt()
            .setAttribute("id", tonicFootnoteID)
            .setAttribute("type", docxNoteTag)
            .getAs(Element.class);

        // The child context reads the notes part instead of the main document. Setting mSearchRoot
        // to the Note makes every needElement call during body processing create paragraphs inside
        // the Note.
        final ConverterDocxToTonic.DocxConverterContext footnoteContext = inOutContext.makeChildContext(docxNotePackagePart);
        footnoteContext.mSearchRoot = outTonicNote;

        final XPathHelper xPathHelper = new XPathHelper(footnoteContext.mPackagePartAsXML, DocxNamespaceContext.INSTANCE);
        final Element docxNote = xPathHelper.evaluateElement(".//w:" + docxNoteTag + "[@w:id='" + docxNoteID + "']");

        footnoteContext.mXMLProcessors.mBodyMode.processChildren(docxNote, footnoteContext);

        // Cleanup runs before the note is blacklisted, so leading empty content produced by body
        // mode (such as an empty text or span around the discarded note marker) is gone first.
        cleanupNote(outTonicNote);

        inOutContext.mDOMHelper.mBlacklist.add(outTonicNote);
    }

    /**
     * Drops leading blank content of a note in two passes. First, Text elements in document order
     * are removed until the first non-blank one; for example, " " then "Note" removes only the
     * first. Then leading Spans that have become empty are removed the same way. Running the text
     * pass first is what lets the span pass see those spans as empty.
     */
    private static void cleanupNote(Element outTonicNote) throws TonicMigrationException
    {
        final XPathHelper xPathHelper = new XPathHelper(outTonicNote, TonicNamespaceContext.INSTANCE);

        // Remove leading blank <Text> elements.
        final List<Element> tonicTextElements = xPathHelper.evaluateListOfElements("Par/Span/Text");
        for (Element tonicTextElement : tonicTextElements)
        {
            if (!tonicTextElement.getTextContent().isBlank())
            {
                // Stop searching after first non-empty text.
                break;
            }
            else ;

            final Node tonicTextParentNode = tonicTextElement.getParentNode();
            tonicTextParentNode.removeChild(tonicTextElement);
        }

        // Remove leading empty <Span> elements.
        final List<Element> tonicSpanElements = xPathHelper.evaluateListOfElements("Par/Span");
        for (Element tonicSpanElement : tonicSpanElements)
        {
            if (!TonicDOMHelper.isParagraphContentEmpty(tonicSpanElement))
            {
                // Stop searching after first non-empty span.
                break;
            }
            else ;

            final Node tonicSpanParentNode = tonicSpanElement.getParentNode();
            tonicSpanParentNode.removeChild(tonicSpanElement);
        }
    }

    /**
     * Central text sink: needElement finds the open Text, or creates Span/Text as needed, under
     * mSearchRoot. The text is added, the span is linked if a hyperlink is active, and the
     * paragraph is marked as holding more than a break.
     */
    private static void appendText(ConverterDocxToTonic.DocxConverterContext inOutContext, String inText) throws IOException
    {
        final Element outTonicTextElement = inOutContext.mDOMHelper.needElement(Collections.singletonList("Text"), inOutContext.mSearchRoot);
        new XMLManipulator(outTonicTextElement).addRawText(inText);
        handlePossibleHyperlink(outTonicTextElement, inOutContext);

        inOutContext.mIsTonicParBreakOnly = false;
    }

    /**
     * The Hyperlink goes on the enclosing span-level element, and only if it has none yet, so the
     * first URI seen in a span is the one kept. The value is written as a quoted CDATA string,
     * using toASCIIString, which percent-encodes non-ASCII characters.
     */
    private static void handlePossibleHyperlink(Element outTonicTextElement, ConverterDocxToTonic.DocxConverterContext inOutContext) throws TonicMigrationException
    {
        if (inOutContext.mCurrentHyperlinkURI != null)
        {
            final XMLManipulator tonicHyperlinkManipulator = new XMLManipulator(outTonicTextElement).moveToAncestor(TonicDOMHelper.SPAN_ELEMENTS);
            if (!tonicHyperlinkManipulator.hasChild("Hyperlink"))
            {
                tonicHyperlinkManipulator
                    .addElement("Hyperlink")
                    .enterIt()
                    .addCDataSection("\"" + inOutContext.mCurrentHyperlinkURI.toASCIIString() + "\"");
            }
            else ;
        }
        else ;
    }

    /**
     * Builds the XPath-to-handler table for inline mode. The LinkedHashMap keeps insertion order
     * for whoever iterates it, and the shared rules from XMLNodeHandlersCommon are added last.
     */
    public static Map<String, XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>>  makeRules()
    {
        final Map<String, XMLProcessor.XMLNodeHandler<ConverterDocxToTonic.DocxConverterContext>> inlineRules = new LinkedHashMap<>();
        inlineRules.put("//w:smartTag", XMLNodeHandlersInlineMode.UNSUPPORTED_BUT_PROCESS_CHILDREN);
        // Smart-tag properties and the w:footnoteRef/w:endnoteRef markers inside note bodies are
        // dropped, since they carry no text to convert.
        inlineRules.put("//w:smartTag/w:smartTagPr", XMLProcessor.XMLNodeHandlers.DISCARD);
        inlineRules.put("//w:hyperlink", XMLNodeHandlersInlineMode.HYPERLINK);
        inlineRules.put("//w:r", XMLNodeHandlersInlineMode.RUN);
        inlineRules.put("//w:t", XMLNodeHandlersInlineMode.TEXT);
        inlineRules.put("//w:tab", XMLNodeHandlersInlineMode.TAB);
        inlineRules.put("//w:noBreakHyphen", XMLNodeHandlersInlineMode.NO_BREAK_HYPHEN);
        inlineRules.put("//w:sym", XMLNodeHandlersInlineMode.SYMBOL);
        inlineRules.put("//w:br", XMLNodeHandlersInlineMode.BREAK);
        inlineRules.put("//w:footnoteRef", XMLProcessor.XMLNodeHandlers.DISCARD);
        inlineRules.put("//w:footnoteReference", XMLNodeHandlersInlineMode.FOOTNOTE_REFERENCE);
        inlineRules.put("//w:endnoteRef", XMLProcessor.XMLNodeHandlers.DISCARD);
        inlineRules.put("//w:endnoteReference", XMLNodeHandlersInlineMode.ENDNOTE_REFERENCE);
        inlineRules.put("//w:drawing", XMLNodeHandlersInlineMode.DRAWING);
        inlineRules.put("//w:object", XMLNodeHandlersInlineMode.UNSUPPORTED_BUT_PROCESS_CHILDREN);
        // w:pict itself produces nothing. Passing through to its children is what lets the v:shape
        // rule below reach the image inside.
        inlineRules.put("//w:pict", XMLProcessor.XMLNodeHandlers.PROCESS_CHILDREN);

        // The predicate limits this handler to shapes that actually contain v:imagedata.
        inlineRules.put("//v:shape[v:imagedata]", XMLNodeHandlersInlineMode.SHAPE_WITH_IMAGEDATA);

        inlineRules.put("//w:sectPr", XMLNodeHandlerSectionProperties.SECTION_PROPERTIES);

        XMLNodeHandlersCommon.addRulesTo(inlineRules);

        return inlineRules;
    }
}
