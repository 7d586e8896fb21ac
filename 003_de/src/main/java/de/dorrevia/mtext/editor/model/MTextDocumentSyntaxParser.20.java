package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses the property list of a section command, or of a section layout when the layout flag is
 * set, from the parameters already loaded into mParamParser.
 */
public class MTextDocumentSyntaxParser {

    /**
     * Every name is stored lowercased because it is compared against the lowercased parameter
     * name. This makes property names case-insensitive, so "MarginLeft" and "marginleft" match the
     * same entry.
     */
    private static final String SECTION_DEFAULT_TABSTOP_LOWERCASE = "defaultTabStop".toLowerCase();
    private static final String SECTION_PAGE_NUMBER_START_LOWERCASE = "pageNumberStart".toLowerCase();
    private static final String SECTION_FOOTNOTE_NUMBER_START_LOWERCASE = "footnoteNumberStart".toLowerCase();
    private static final String SECTION_PAR_STYLE_LOWERCASE = "parStyle".toLowerCase();
    public static final String SECTION_FOOTER_HEIGHT_LOWERCASE = "footerHeight".toLowerCase();
    public static final String SECTION_HEADER_HEIGHT_LOWERCASE = "headerHeight".toLowerCase();
    private static final String SECTION_PAGEPOS_LEFT_LOWERCASE = "pagePosLeft".toLowerCase();
    private static final String SECTION_PAGEPOS_TOP_LOWERCASE = "pagePosTop".toLowerCase();
    private static final String SECTION_COLUMNSMARGINRIGHT_LOWERCASE = "columnsMarginRight".toLowerCase();
    private static final String SECTION_WATERMARK_LOWERCASE = "watermark".toLowerCase();
    private static final String SECTION_PAPERSOURCE_LOWERCASE = "paperSource".toLowerCase();
    private static final String SECTION_PAPERSIZE_LOWERCASE = "paperSize".toLowerCase();
    private static final String SECTION_PAGESIDE_LOWERCASE = "pageSide".toLowerCase();
    private static final String SECTION_OUTPUTTRAY_LOWERCASE = "outputTray".toLowerCase();
    private static final String SECTION_OUTPUT_CONTROL_VALIDITY_LOWERCASE = "outputControlValidity".toLowerCase();
    private static final String SECTION_MEDIUMMAP_LOWERCASE = "mediumMap".toLowerCase();
    private static final String SECTION_MARGINBOTTOM_LOWERCASE = "marginBottom".toLowerCase();
    private static final String SECTION_MARGINTOP_LOWERCASE = "marginTop".toLowerCase();
    private static final String SECTION_MARGINRIGHT_LOWERCASE = "marginRight".toLowerCase();
    private static final String SECTION_MARGINLEFT_LOWERCASE = "marginLeft".toLowerCase();
    private static final String SECTION_LANDSCAPE_LOWERCASE = "landscape".toLowerCase();
    private static final String SECTION_LAYOUT_PROPERTY_LOWERCASE = "layout".toLowerCase();
    private static final String SECTION_EMPTY_BACK_PAGE_LAYOUT_PROPERTY_LOWERCASE = "emptyBackPageLayout".toLowerCase();
    private static final String SECTION_HEADER_LOWERCASE = "header".toLowerCase();
    private static final String SECTION_KEEP_LOWERCASE = "keep".toLowerCase();
    private static final String SECTION_MINSPACE_LOWERCASE = "minSpace".toLowerCase();
    private static final String SECTION_FOOTER_LOWERCASE = "footer".toLowerCase();
    private static final String SECTION_FOOTER_ON_LAST_PAGE_PROPERTY_LOWERCASE = "footerOnLastPage".toLowerCase();
    private static final String SECTION_DESCRIPTION_LOWERCASE = "description".toLowerCase();
    private static final String SECTION_DUPLEXMODE_LOWERCASE = "duplexMode".toLowerCase();
    private static final String SECTION_COLLATE_LOWERCASE = "collate".toLowerCase();
    private static final String SECTION_COPIES_LOWERCASE = "copies".toLowerCase();
    private static final String SECTION_COLUMNLEFTS_LOWERCASE = "columnLefts".toLowerCase();
    private static final String SECTION_COLUMNGAP_LOWERCASE = "columnGap".toLowerCase();
    private static final String SECTION_COLUMNCOUNT_LOWERCASE = "columnCount".toLowerCase();
    private static final String SECTION_CONTENTHEIGHT_LOWERCASE = "contentHeight".toLowerCase();
    private static final String SECTION_BREAKBEFORE_LOWERCASE = "breakBefore".toLowerCase();
    private static final String SECTION_BREAKAFTER_LOWERCASE = "breakAfter".toLowerCase();
    private static final String SECTION_ATTACHMENT_PAGE_RANGE_LOWERCASE = "attachmentPageRange".toLowerCase();
    private static final String SECTION_ATTACHMENT_URL_LOWERCASE = "attachmentUrl".toLowerCase();
    private static final String SECTION_USE_ATTACHMENT_PAGE_SIZES_LOWERCASE = "useAttachmentPageSizes".toLowerCase();
    private static final String SECTION_OPTIONAL_LOWERCASE = "optional".toLowerCase();
    private static final String SECTION_OPTIONAL_GROUP_ID_LOWERCASE = "optionalGroupId".toLowerCase();
    private static final Object SECTION_ID_LOWERCASE = "id".toLowerCase();

    /**
     * This tokenizer is shared state. parseSectionProperties never loads or resets it; it consumes
     * whatever parameters remain from its current position.
     */
    protected final CommandParameterParser mParamParser = new CommandParameterParser();

    /**
     * With layout set, only properties allowed in layouts are accepted. In that mode "layout" and
     * "emptyBackPageLayout" name a parent layout instead of becoming property values. Errors are
     * collected per parameter, so one bad parameter does not stop the rest from being parsed.
     */
    ParseSectionPropertiesResult parseSectionProperties(String line, boolean layout) throws MTextFormatException {
        String paramValue, paramValueLowercase;
        int offset;

        PropertyValues result = new PropertyValues();
        // Duplicate detection is requested from setValue only at the SYNTAX_CHECK relaxed level.
        // Outside that level a repeated property is passed through without the flag.
        boolean checkDuplicates = RelaxedModeLevel.SYNTAX_CHECK.equals(mRelaxed);

        // Each failed parameter adds one entry here. Parsing then continues with the next
        // parameter, so a single pass can report several faults on one line.
        List<MTextFormatException> errors = new ArrayList<>();
        // This stays null unless a "layout" or "emptyBackPageLayout" parameter appears in layout
        // mode. If both appear, the one parsed last wins.
        String layoutParent = null;
        if (mParamParser.hasMore())
            while (mParamParser.hasMore()) {
                try {
                    // This reads the property name up to the '=' delimiter. The value is read
                    // afterwards by the branch that recognizes the name.
                    paramValue = mParamParser.nextEqDelimitedParam(true, true);

                    // -- parse the command parameters
                    paramValueLowercase = paramValue.toLowerCase();

                    // The flag starts as "unknown". Every branch that accepts a name and consumes
                    // its value must clear it; otherwise the name is reported as invalid below. A
                    // known name that isAllowedProperty rejects also leaves the flag set, so in
                    // layout mode a section-only property reads as an unknown one.
                    boolean bError = true;
                    // Dispatching on the first letter narrows the comparisons to the names
                    // starting with that letter. A new property must be added under the case of
                    // its first lowercase letter, or it is never matched.
                    switch (paramValueLowercase.charAt(0)) {
                    case 'a': // a,A

                        if (SECTION_ATTACHMENT_PAGE_RANGE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_PAGE_RANGE)) {
                            // The offset of the name token is captured before the value is read,
                            // so a bad range is reported at the property name.
                            offset = mParamParser.getLastTokenOffset();
                            try {
                                // The page range is written either as a bracketed list "(...)" or
                                // as a quoted string. In the bracketed form, the two skip calls
                                // consume the opening and closing brackets around the list.
                                if (mParamParser.nextChar() == '(') {
                                    mParamParser.skip();
                                    paramValue = mParamParser.nextParamToRightBracket(true, false, false);
                                    mParamParser.skip();
                                } else
                                    paramValue = mParamParser.nextAposParam(true);

                                // The PageRange constructor rejects a malformed range with
                                // IllegalArgumentException. The catch below turns that into a
                                // format error carrying the message text.
                                result.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, new PageRange(paramValue), checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException ex) {
                                throw invalidParameter(mParamParser.getCommand(), line, ex.getMessage(), offset, ParserTokenType.WATERMARK);
                            }

                        } else if (SECTION_ATTACHMENT_URL_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_URL)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_URL, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_LEFT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_LEFT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_LEFT, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_TOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_TOP)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_TOP, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_WIDTH_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_WIDTH)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_WIDTH, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_ATTACHMENT_HEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ATTACHMENT_HEIGHT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.ATTACHMENT_HEIGHT, unitValue, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'b': // b,B

                        if (SECTION_BREAKAFTER_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.BREAK_AFTER)) {
                            BreakType value = parseBreakType(line, false, mParamParser);
                            result.setValue(DocumentSectionProperty.BREAK_AFTER, value, checkDuplicates);
                            bError = false;

                        } else if (SECTION_BREAKBEFORE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.BREAK_BEFORE)) {
                            BreakType value = parseBreakType(line, false, mParamParser);
                            result.setValue(DocumentSectionProperty.BREAK_BEFORE, value, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'c': // c, C

                        if (SECTION_CONTENTHEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.LOGICAL_PAGE_HEIGHT)) {
                            Integer _unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.LOGICAL_PAGE_HEIGHT, _unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNCOUNT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMN_COUNT)) {
                            result.setValue(DocumentSectionProperty.COLUMN_COUNT, mParamParser.nextIntParam(1, true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNGAP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMN_GAP)) {
                            result.setValue(DocumentSectionProperty.COLUMN_GAP, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNLEFTS_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMN_LEFTS)) {
                            result.setValue(DocumentSectionProperty.COLUMN_LEFTS, parseColumns(line), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLUMNSMARGINRIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLUMNS_RIGHT_MARGIN)) {
                            Integer _unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.COLUMNS_RIGHT_MARGIN, _unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_COPIES_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COPIES)) {
                            result.setValue(DocumentSectionProperty.COPIES, mParamParser.nextIntParam(1, true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_COLLATE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.COLLATE)) {
                            result.setValue(DocumentSectionProperty.COLLATE, mParamParser.nextBooleanParam(true, true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'd': // d, D

                        if (SECTION_DUPLEXMODE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.DUPLEX_MODE)) {
                            try {
                                paramValue = mParamParser.nextParam(true);
                                // The value is written in camel case in the document and converted
                                // to the enum constant name before valueOf. An unknown name makes
                                // valueOf throw IllegalArgumentException, which is reported with
                                // the list of allowed values.
                                String mode = CamelCaseUtils.fromCamelCase(paramValue);
                                DuplexMode value = DuplexMode.valueOf(mode);
                                result.setValue(DocumentSectionProperty.DUPLEX_MODE, value, checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException e) {
                                throw invalidParameter(mParamParser.getCommand(), line, paramValue, mParamParser.getLastTokenOffset(), getAllowedEnumValues(DuplexMode.class, true));
                            }

                        } else if (SECTION_DESCRIPTION_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.DESCRIPTION)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.DESCRIPTION, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_DEFAULT_TABSTOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.DEFAULT_TABSTOP)) {
                            Integer _unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.DEFAULT_TABSTOP, _unitValue, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'e': // e, E

                        // These two checks are separate ifs rather than else-if. They cannot both
                        // match, because the names differ.
                        if (SECTION_ENDNOTE_SEPARATOR_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ENDNOTE_SEPARATOR)) {
                            result.setValue(DocumentSectionProperty.ENDNOTE_SEPARATOR, parseNoteSeparator(line), checkDuplicates);
                            bError = false;
                        }

                        // Unlike the other properties, this one is not filtered by
                        // isAllowedProperty. In layout mode its value names the parent layout;
                        // otherwise it is parsed as a layout property with the flag true, where
                        // "layout" below passes false.
                        if (SECTION_EMPTY_BACK_PAGE_LAYOUT_PROPERTY_LOWERCASE.equals(paramValueLowercase)) {
                            if (!layout) {
                                SectionLayoutProperty layoutPropertyValue = parseSectionLayoutsProperty(line, true);
                                result.setValue(DocumentSectionProperty.EMPTY_BACK_PAGE_LAYOUT, layoutPropertyValue, checkDuplicates);
                            } else
                                layoutParent = mParamParser.nextAposParam(true);
                            bError = false;
                        }
                        break;

                    case 'f': // f, F

                        if (SECTION_FOOTER_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTER)) {
                            paramValue = mParamParser.nextAposParam(true);
                            // The value "none", in any letter case, selects the PageFooter.NONE
                            // marker instead of a footer named "none".
                            result.setValue(DocumentSectionProperty.FOOTER, "none".equalsIgnoreCase(paramValue) ? PageFooter.NONE : new PageFooter(paramValue), checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTER_HEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTER_HEIGHT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.FOOTER_HEIGHT, unitValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTER_ON_LAST_PAGE_PROPERTY_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTER_ON_LAST_PAGE)) {
                            result.setValue(DocumentSectionProperty.FOOTER_ON_LAST_PAGE, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTNOTE_SEPARATOR_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTNOTE_SEPARATOR)) {
                            result.setValue(DocumentSectionProperty.FOOTNOTE_SEPARATOR, parseNoteSeparator(line), checkDuplicates);
                            bError = false;

                        } else if (SECTION_FOOTNOTE_NUMBER_START_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.FOOTNOTE_NUMBER_START)) {
                            // Here success comes from setSectionPropertyValue instead of being set
                            // unconditionally. A false return leaves the flag set, so the
                            // parameter is reported as invalid. This path does not pass
                            // checkDuplicates.
                            bError = !setSectionPropertyValue(result, DocumentSectionProperty.FOOTNOTE_NUMBER_START, mParamParser.nextIntParam(0, false), layout);
                        }
                        break;

                    case 'h': // h, H

                        if (SECTION_HEADER_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.HEADER)) {
                            paramValue = mParamParser.nextAposParam(true);
                            // As with the footer, "none" in any letter case selects the
                            // PageHeader.NONE marker.
                            result.setValue(DocumentSectionProperty.HEADER, "none".equalsIgnoreCase(paramValue) ? PageHeader.NONE : new PageHeader(paramValue), checkDuplicates);
                            bError = false;

                        } else if (SECTION_HEADER_HEIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.HEADER_HEIGHT)) {
                            Integer unitValue = mParamParser.parseUnitValue(line, paramValueLowercase);
                            result.setValue(DocumentSectionProperty.HEADER_HEIGHT, unitValue, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'i': // i, I

                        if (SECTION_ID_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ID)) {
                            result.setValue(DocumentSectionProperty.ID, mParamParser.nextAposParam(true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'k': // k, K

                        if (SECTION_KEEP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.KEEP)) {
                            result.setValue(DocumentSectionProperty.KEEP, mParamParser.nextBooleanParam(false, true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'l': // l, L

                        if (SECTION_LANDSCAPE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.LANDSCAPE)) {
                            result.setValue(DocumentSectionProperty.LANDSCAPE, mParamParser.nextBooleanParam(false, true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_LAYOUT_PROPERTY_LOWERCASE.equals(paramValueLowercase)) {
                            if (!layout) {
                                SectionLayoutProperty layoutPropertyValue = parseSectionLayoutsProperty(line, false);
                                result.setValue(DocumentSectionProperty.LAYOUT, layoutPropertyValue, checkDuplicates);
                            } else
                                layoutParent = mParamParser.nextAposParam(true);
                            bError = false;
                        }
                        break;

                    case 'm': // m, M

                        if (SECTION_MARGINLEFT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.LEFT_INSET)) {
                            result.setValue(DocumentSectionProperty.LEFT_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_MARGINRIGHT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.RIGHT_INSET)) {
                            result.setValue(DocumentSectionProperty.RIGHT_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_MARGINTOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.TOP_INSET)) {
                            result.setValue(DocumentSectionProperty.TOP_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_MARGINBOTTOM_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.BOTTOM_INSET)) {
                            result.setValue(DocumentSectionProperty.BOTTOM_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;
                        } else if (SECTION_MEDIUMMAP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.MEDIUM_MAP)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.MEDIUM_MAP, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_MINSPACE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.MIN_SPACE)) {
                            result.setValue(DocumentSectionProperty.MIN_SPACE, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'o': // o, O

                        if (SECTION_OUTPUTTRAY_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OUTPUT_TRAY)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.OUTPUT_TRAY, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_OUTPUT_CONTROL_VALIDITY_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY)) {
                            paramValue = mParamParser.nextParam(true);

                            // The camel-case value is mapped to the enum constant name outside the
                            // try. Only a failing valueOf is turned into the allowed-values error.
                            String enumName = CamelCaseUtils.fromCamelCase(paramValue);

                            try {
                                OutputControlValidity value = OutputControlValidity.valueOf(enumName);
                                result.setValue(DocumentSectionProperty.OUTPUT_CONTROL_VALIDITY, value, checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException e) {
                                throw invalidParameter(mParamParser.getCommand(), line, paramValue, mParamParser.getLastTokenOffset(), getAllowedEnumValues(OutputControlValidity.class, true));
                            }

                        } else if (SECTION_OPTIONAL_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OPTIONAL)) {
                            result.setValue(DocumentSectionProperty.OPTIONAL, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;

                        } else if (SECTION_OPTIONAL_GROUP_ID_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.OPTIONAL_GROUP_ID)) {
                            result.setValue(DocumentSectionProperty.OPTIONAL_GROUP_ID, mParamParser.nextAposParam(true), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'p': // p, P

                        if (SECTION_PAGESIDE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_SIDE)) {
                            try {
                                paramValue = mParamParser.nextParam(true);
                                String side = CamelCaseUtils.fromCamelCase(paramValue);
                                PageSide value = PageSide.valueOf(side);
                                result.setValue(DocumentSectionProperty.PAGE_SIDE, value, checkDuplicates);
                                bError = false;
                            } catch (IllegalArgumentException e) {
                                throw invalidParameter(mParamParser.getCommand(), line, paramValue, mParamParser.getLastTokenOffset(), getAllowedEnumValues(PageSide.class, true));
                            }

                        } else if (SECTION_PAPERSIZE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_SIZE)) {
                            StringBuilder parsedValue = new StringBuilder();
                            // parsePageSize returns null for an unrecognized paper size and writes
                            // the text it consumed into parsedValue. That text is quoted in the
                            // error.
                            PageSize pageSize = parsePageSize(line, parsedValue);
                            if (pageSize == null)
                                throw invalidParameter(mParamParser.getCommand(), line, parsedValue.toString(), mParamParser.getLastTokenOffset(), ParserTokenType.PAPER_SIZE_NAME);
                            result.setValue(DocumentSectionProperty.PAGE_SIZE, pageSize, checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAPERSOURCE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAPER_SOURCE)) {
                            paramValue = mParamParser.nextAposParam(true);
                            result.setValue(DocumentSectionProperty.PAPER_SOURCE, paramValue, checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAGEPOS_LEFT_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_LEFT_INSET)) {
                            result.setValue(DocumentSectionProperty.PAGE_LEFT_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAGEPOS_TOP_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_TOP_INSET)) {
                            result.setValue(DocumentSectionProperty.PAGE_TOP_INSET, mParamParser.parseUnitValue(line, paramValueLowercase), checkDuplicates);
                            bError = false;

                        } else if (SECTION_PAGE_NUMBER_START_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PAGE_NUMBER_START)) {
                            // Same handling as the footnote number start: a false return from
                            // setSectionPropertyValue marks the parameter as invalid.
                            bError = !setSectionPropertyValue(result, DocumentSectionProperty.PAGE_NUMBER_START, mParamParser.nextIntParam(0, false), layout);

                        } else if (SECTION_PAR_STYLE_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PARAGRAPH_STYLE)) {
                            result.setValue(DocumentSectionProperty.PARAGRAPH_STYLE, mParamParser.nextAposParam(true), checkDuplicates);
                            bError = false;

                        } else if (SECTION_PRODUCE_ENDNOTES_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.PRODUCE_ENDNOTES)) {
                            result.setValue(DocumentSectionProperty.PRODUCE_ENDNOTES, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'r': // r,R

                        // This name is lowercased inline instead of through a constant, so the
                        // comparison stays case-insensitive like the others.
                        if ("Role".toLowerCase().equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.ROLE)) {
                            ElementRoleType elementRole = getElementRoleParam(line, mParamParser);
                            result.setValue(DocumentSectionProperty.ROLE, elementRole, checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'u': // u,U

                        if (SECTION_USE_ATTACHMENT_PAGE_SIZES_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES)) {
                            result.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, mParamParser.nextBooleanParam(false, false), checkDuplicates);
                            bError = false;
                        }
                        break;

                    case 'w': // w,W

                        if (SECTION_WATERMARK_LOWERCASE.equals(paramValueLowercase) && isAllowedProperty(layout, DocumentSectionProperty.WATERMARK)) {
                            result.setValue(DocumentSectionProperty.WATERMARK, parseWatermarkProp(line), checkDuplicates);
                            bError = false;
                        }
                        break;
                    }

                    // This point is reached for names that are unknown, not allowed in the current
                    // mode, or rejected by setSectionPropertyValue.
                    if (bError) {
                        // The offset is taken before the value is skipped, so the error points at
                        // the property name.
                        offset = mParamParser.getLastTokenOffset();
                        // The unparsed value is skipped so that the next loop iteration starts at
                        // the following parameter rather than inside this value.
                        mParamParser.skipRightEqPart();
                        // The error lists the names a user could have written here: every
                        // parseable property, restricted in layout mode to those allowed in
                        // layouts.
                        DocumentSectionProperty[] allProperties = DocumentSectionProperty.listAllProperties();
                        final List<String> parseableProperties = new ArrayList<>();
                        for (DocumentSectionProperty name: allProperties) {
                            if (name.isParseable() && (layout == false || name.isAllowedInLayout()))
                                parseableProperties.add(name.getName());
                        }
                        throw invalidParameter(mParamParser.getCommand(), line, paramValueLowercase, offset, parseableProperties.toArray(new String[parseableProperties.size()]));
                    }
                }
                catch (MTextFormatException e) {
                    errors.add(e);
                }
            }

        // In relaxed syntax-check mode the caller gets the partial result together with the
        // collected errors. This lets the editor show every fault while still using the properties
        // that parsed.
        if (isRelaxed(RelaxedModeLevel.SYNTAX_CHECK))
            // -- in relaxed mode the errors are returned instead of thrown
            return new ParseSectionPropertiesResult(result, layoutParent, buildMultiException(errors));

        // Outside relaxed syntax-check mode the collected errors are handed to checkExceptions,
        // and the returned result carries no error object.
        checkExceptions(errors);

        return new ParseSectionPropertiesResult(result, layoutParent, null);
    }
}
