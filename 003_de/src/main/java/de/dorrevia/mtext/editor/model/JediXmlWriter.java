/*
 * Serializes a whole document, or a set of offset ranges within it, as nested tags written through
 * a ClipboardObjectWriter under a "jx" root, and can also write a plain list of model resources.
 * storeDocument walks the top-level sections and hands each to writeSection. writeSectionContent
 * then dispatches children to nested sections, tables, paragraphs and images, and table cells
 * recurse back into writeSectionContent. One HeaderInfo per storeDocument call collects fonts,
 * writing each "fd" tag the first time a font is used and referring to it later by index. The
 * mInsideModel field carries state across paragraphs, so a "mo" tag opened in one paragraph is
 * closed when a later model mark is reached.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.prop.Property;
import de.dorrevia.mtext.editor.model.prop.PropertyValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValueFormatter;
import de.dorrevia.mtext.editor.model.prop.PropertyValueFormatters;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.model.prop.PropertyValuesWriter;
import de.dorrevia.mtext.editor.view.MultiSelectionMetadata;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * Writes the document model in a JediXML format to another stream.
 * This class is used to copy a section of the model to the clipboard.
 */
public class JediXmlWriter {
	
	/**
	 * True from a model start mark until the next MODEL_MARK element closes its "mo" tag; while
	 * set, variables are written as their letters and commands are dropped. It is instance state,
	 * so it survives between writeParagraph calls and between store calls on the same writer.
	 */
	private boolean mInsideModel;

	
    /** 
     * Constructor. 
     */
    public JediXmlWriter() {        
    }

    /**
     * Writes the given document to the xml stream.
     * @param document the document
     * @param out where the JediXml should be written
     * @throws IOException if streaming fails
     */
    public void storeDocument(Document document, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        // The one-element arrays form a single range covering the whole document: new int[1] gives
        // start 0, and the end is the document length.
        storeDocument(document, new int[1], new int[] {document.getLength()}, out, selMetadata);
    }
        
    /**
     * Writes the given document (from start to end) to the xml stream.
     * @param document the document
     * @param startOffsets first absolute offsets where writing starts
     * @param endOffsets last absolute offsets where writing stops (exclusive)
     * @param out where the JediXml should be written
     * @throws IOException if streaming fails
     */
    public void storeDocument(Document document, int[] startOffsets, int[] endOffsets, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        // A fresh font table per call, so font indexes written here refer only to "fd" tags within
        // this output.
        HeaderInfo header = new HeaderInfo();
        out.writeHeader("UTF-8");
        out.openTag("jx");
        // The try/finally closes the "jx" root and flushes even when writing a section throws.
        try {
	        out.writeAttribute("v", "2.0");
	        int cnt = document.getChildCount();
	        for (int i = 0; i < cnt; i++) {
	            AbstractDocumentSection section = document.getSection(i);
	            // Only endOffsets[last] is used as the overall upper bound, so the ranges are
	            // treated as ascending; sections that start beyond it end the walk.
	            if (section.getStartOffset() > endOffsets[endOffsets.length - 1]) {
	                break;
	            }
	            // Top-level children that are not DocumentSection instances are not written.
	            if (section instanceof DocumentSection) {
	                writeSection((DocumentSection)section, startOffsets, endOffsets, header, out, selMetadata);
	            }
	        }
        } finally {
	        // Closing and flushing in finally keeps the root tag balanced on the output even after
	        // a failure.
	        out.closeTag();
	        out.flush();
        }
    }

    /**
     * Writes the given model info list to the xml stream.
     * @param modelInfoList the model info list
     * @param out where to write the model info list
     * @throws IOException if streaming fails
     */
    public void storeModelList(IResourceInfoList modelInfoList, ClipboardObjectWriter out) throws IOException {
        // Same root and version attribute as storeDocument, but the body is one "mo" tag per
        // resource and no fonts.
        out.writeHeader("UTF-8");
        out.openTag("jx");
        try {
	        out.writeAttribute("v", "2.0");
	        int cnt = modelInfoList.getCount();
	        for (int i = 0; i < cnt; i++) {
	            IResourceInfo model = modelInfoList.getInfo(i);
	            out.openTag("mo");
	            // The resource's project-relative name is the only attribute written for each
	            // entry.
	            out.writeAttribute("l", model.getProjectRelativeName());
	            out.closeTag();
	        }
        } finally {
	        out.closeTag();
	        out.flush();
        }
    }
    
    /**
     * Adapts property iteration to tag writing: each formattable property value of an inline image
     * becomes one attribute on the currently open tag.
     */
    private static class InlineImagePropertyWriter implements PropertyValues.PropertyValueAction {

        private final ClipboardObjectWriter mWriter;
        /**
         * run declares no checked exception, so the first IOException is kept here and later ones
         * are dropped; the caller rethrows it after the iteration.
         */
        private IOException mException;
        
        InlineImagePropertyWriter(ClipboardObjectWriter writer) {
        	mWriter = writer;
        }
        
        /**
         * Formats the value into a buffer and writes it as an attribute named after the property.
         */
        public void run(PropertyValue value) {
        	StringBuilder convertedValue = new StringBuilder();
            Property property = value.getProperty();
            PropertyValueFormatter valueFormatter = property.getValueFormatter();
            boolean attrConverted = false;
            // A value is written when it is set or its formatter accepts null, but never when the
            // formatter is PropertyValueFormatters.NULL.
            if ((value.isSet() || valueFormatter.supportsNull()) && PropertyValueFormatters.NULL != valueFormatter) {
                valueFormatter.format(convertedValue, value.getValue());
                attrConverted = true;
            }                
            if (attrConverted) {
                try {
					mWriter.writeAttribute(value.getProperty().getName(), convertedValue.toString());
				} catch (IOException e) {
					// Only the first failure is remembered, so the rethrown exception is the
					// earliest one.
					if (mException == null) {
						mException = e;
					}
				}
            }
        }

		/**
		 * Null when every attribute write succeeded.
		 */
		public IOException getException() {
			return mException;
		}        
    } 
    
    /**
     * Font table for one output: fonts are numbered in order of first use, and each gets its "fd"
     * tag written at that moment.
     */
    private static class HeaderInfo {
        /**
         * Maps a font to its position in mFontList; that position is the index written in "f" and
         * "i" attributes.
         */
        private final HashMap mFonts;
        private final ArrayList mFontList;
        private FontData mCurrentFont;
        
        HeaderInfo() {
            mFonts = new HashMap();
            mFontList = new ArrayList();
            mCurrentFont = null;
        }

        void addFont(FontData font, ClipboardObjectWriter out) throws IOException {
            // Null fonts and fonts equal to mCurrentFont are ignored; an already known font writes
            // nothing more.
            if (font != null && !font.equals(mCurrentFont)) {
                if (!mFonts.containsKey(font)) {
                    mFontList.add(font);
                    // The index is the list position. For example, font A first gets 0 and B then
                    // gets 1; adding A again writes nothing and A keeps 0.
                    mFonts.put(font, Integer.valueOf(mFontList.size()-1));
                    writeFont(font, out);
                }
            }
        }
        
        /**
         * Writes one "fd" tag with the font's name, family, MText name, point size, style, fill
         * density and line spacing; finally keeps the tag closed on failure.
         */
        private void writeFont(FontData font, ClipboardObjectWriter out) throws IOException {
        	out.openTag("fd");
        	try {
	            out.writeAttribute("n", font.getFontName());
	            out.writeAttribute("f", font.getFontFamily());
	            out.writeAttribute("m", font.getMTextName());
	            out.writeAttribute("p", font.getPointSize());
	            out.writeAttribute("a", font.getStyle());
	            out.writeAttribute("d", font.getFillDensity());
	            out.writeAttribute("l", font.getLineSpacing());
	            // The color, background and hyperlink attributes are written only when present.
	            if (font.getColor() != null) {
	                out.writeAttribute("c", font.getColor().toString());
	            }
	            if (font.getBackgroundColor() != null) {
	                out.writeAttribute("h", font.getBackgroundColor().toString());
	            }
	            if (font.getHyperlink() != null) {
	                out.writeAttribute("x", font.getHyperlink());
	            }
        	} finally {
        		out.closeTag();
        	}
        }
        
        /**
         * Returns -1 for a font that was never added, for example when addFont got null.
         */
        public int getFontIndex(FontData font) {
        	Integer result = (Integer)mFonts.get(font);
        	return result == null ? -1 : result.intValue();
        }
    } 

    /**
     * Writes an empty "yb" tag and flushes.
     */
    private void writePageBreak(ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        out.openTag("yb");
        out.closeTag();
        out.flush();
    }
    
    /**
     * Writes an optional page break, then the section's content, then its properties as an "io"
     * tag. The properties tag follows the content.
     */
    private void writeSection(DocumentSection section, int[] startOffsets, int[] endOffsets, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        int startOffset = section.getStartOffset();
        // Decided before the content is written, because the same answer controls both the page
        // break and the trailing "io" tag.
        boolean writeSectionProperties = checkWriteSectionProperties(section, startOffsets, endOffsets);
        // A page break is written only when the properties are not written, the selection starts
        // at or before the section, and the section's break-before is a page break.
        if  (!writeSectionProperties && startOffsets[0] <= startOffset && BreakType.isPageBreak(section.getBreakBefore())) {
            writePageBreak(out, selMetadata);
        }
        // Nested sections, tables, paragraphs and images are written here with all selection
        // ranges.
        writeSectionContent(section, startOffsets, endOffsets, header, out, selMetadata);
        // The full property set is serialized into one string and stored as the single
        // "properties" attribute of "io".
        if (writeSectionProperties) {
            PropertyValues sectionProperties = section.getProperties();
            PropertyValuesWriter propertyWriter = new PropertyValuesWriter(true);
            StringBuilder builder = new StringBuilder();
            propertyWriter.write(builder, sectionProperties);
            out.openTag("io");
            out.writeAttribute("properties", builder.toString());
            out.closeTag();
        }
    }
    
    /**
     * Decides whether a selection covers a section well enough to carry its properties. Example:
     * section 100..150 with selection 90..160 returns true. With 110..160 it is also true, because
     * the end check comes before the start check. With 100..140 it is true only if offsets 140 to
     * 149 hold just newlines or invisible elements.
     */
    private boolean checkWriteSectionProperties(DocumentSection section, int[] startOffsets, int[] endOffsets) {
        int startOffset = section.getStartOffset();
        int endOffset = startOffset + section.getLength();
        int selCount = endOffsets.length;
        // No ranges, or ranges lying wholly after or before the section, mean no properties. The
        // selCount test guards the startOffsets[0] access.
        if (selCount == 0 || startOffsets[0] >= endOffset || endOffsets[selCount - 1] < startOffset) {
            return false;
        }
        // A selection reaching the section end carries the properties, wherever it starts inside
        // the section.
        if (endOffsets[selCount - 1] >= endOffset) {
            return true;
        }
        // A selection ending early and starting after the section start never carries the
        // properties.
        if (startOffsets[0] > startOffset) {
            return false;
        }
        // The uncovered tail from the selection end to the section end may hold only newlines or
        // invisible elements; any visible non-newline element means false.
        for (int ofs = endOffsets[selCount - 1]; ofs < endOffset; ofs++) {
            Element e = section.getElementAt(ofs);
            if (e.getCharacter() != '\n' &&  e.isVisible()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Unchecked, so it passes through the IOException signatures; it is thrown for child types
     * writeSectionContent cannot handle.
     */
    public static class JediXmlWriterException extends RuntimeException {

		/**
		 * Explicit serial version uid.
		 */
		private static final long serialVersionUID = 2671638647581259384L;

		JediXmlWriterException(String message) {
            super(message);
        }
    }

    /**
     * Dispatches each child by its type ident. Nested sections and tables receive all ranges,
     * while paragraphs and images are written once per range.
     */
    private void writeSectionContent(AbstractDocumentSection section, int[] startOffsets, int[] endOffsets, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        int cnt = section.getChildCount();
        for (int i = 0; i < cnt; i++) {
            Element element = section.getChild(i);
            // Children are assumed to be AbstractDocumentPart, and the walk stops at the first
            // child starting after the last range end.
            if (((AbstractDocumentPart)element).getStartOffset() > endOffsets[endOffsets.length - 1]) {
                break;
            }
            switch (element.getType().getIdent()) {
	            case 1:
	                writeSection((DocumentSection)element, startOffsets, endOffsets, header, out, selMetadata);
	                break;
	            case 9:
	                writeTable((Table)element, startOffsets, endOffsets, header, out, selMetadata);
	                break;
	            case 2:
	            	// A paragraph is written once per range and clipped to it. With ranges 0..5
	            	// and 20..25, a paragraph spanning 0..30 produces two separate fragments.
	            	for (int j = 0; j < startOffsets.length; j++) {
	                    writeParagraph((Paragraph)element, startOffsets[j], endOffsets[j], header, out, selMetadata);
					}
	                break;
	            // An image is written only for the range that contains its start offset, so
	            // overlapping ranges can write it more than once.
	            case 14: 
	            	for (int j = 0; j < startOffsets.length; j++) {
	            		writeImage((Image)element, startOffsets[j], endOffsets[j], header, out, selMetadata);
	            	}
	                break;
	            // Any other child type aborts the whole store with JediXmlWriterException.
	            default: 
	                throw new JediXmlWriterException("Unexpected element type in section. Type=" + element.getType().toString());
            }
        }        
    }

    /**
     * Writes one image tag with its properties and type-specific data lines, but only when the
     * image's start offset lies in the half-open range [startOffset, endOffset).
     */
    private void writeImage(Image image, int startOffset, int endOffset, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        int position = image.getStartOffset();
        if (position < startOffset || position >= endOffset) {
        	return;
        }
		String tag;
        // The tag depends on the data type: type 1 gives "bm" for BitmapImageData and "bb"
        // otherwise, and every other type gives "gm".
        if (image.getImageDataType() == 1) {
            if (image.getImageData() instanceof BitmapImageData) {
                tag = "bm";
            } else {
                tag = "bb";
            }
        } else {
            tag = "gm";
        }
    	out.openTag(tag);
        // Each property in ImageProperty.ALL_PROPERTIES with a non-null value is written as an
        // attribute using its toString form.
        for (int i = 0; i < ImageProperty.ALL_PROPERTIES.length; i++) {
            Object prop = image.getProperty(ImageProperty.ALL_PROPERTIES[i]);
            if (prop != null) {
                out.writeAttribute(ImageProperty.ALL_PROPERTIES[i].getName(), prop.toString());
            }
        }

        switch (image.getImageDataType()) {
        case 1:
            // For type 1, a bitmap is written by its name only, and anything else is cast to
            // BarcodeImageData.
            if (image.getImageData() instanceof BitmapImageData) {
                BitmapImageData bitmap = (BitmapImageData)image.getImageData();
                out.writeAttribute("f", bitmap.getName());
            } else {
                BarcodeImageData data = (BarcodeImageData)image.getImageData();
                Barcode barcode = data.getOriginal();
                // The image's position is stored on the original barcode object before it is
                // serialized, so this call changes that barcode.
                barcode.setPositionTwips(image.getPosition());
                ArrayList savedLines = BarcodeLinesParserWriter.writeBarcode(barcode);
                // Each serialized barcode line becomes its own "bd" child holding the text in "v".
                for (int i = 0; i < savedLines.size(); i++) {
                    out.openTag("bd");
                    out.writeAttribute("v", (String)savedLines.get(i));
                    out.closeTag();
                }
            }
            break;
        case 2:
        	// Vector data is written one "gd" child per line, in array order; other data types get
        	// no child lines.
        	VectorImageData drawing = (VectorImageData)image.getImageData();
        	String[] lines = drawing.getGrfLines();
        	for (int i = 0; i < lines.length; i++) {
        		out.openTag("gd");
        		out.writeAttribute("v", lines[i]);
        		out.closeTag();
			}
        	break;
        default:
        }
    	out.closeTag();
    }
    
    /**
     * Writes a table's definition tags, then its paragraphs and selected rows.
     * NoTableStoreMetadata suppresses all table-level tags so that only the content is written.
     * TableSelectionMetadata restricts the written rows and columns.
     */
    private void writeTable(Table table, int[] startOffsets, int[] endOffsets, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        int startOffset = table.getStartOffset();
        int endOffset = startOffset + table.getLength();
        // A table lying wholly outside the overall selection bounds writes nothing.
        if (startOffsets[0] >= endOffset || endOffsets[endOffsets.length - 1] < startOffset) {
            return;
        }
        boolean storeTableTags = true;
        // Without the table tags the rows' content is written flat into the surrounding output.
        if (selMetadata instanceof NoTableStoreMetadata) {
        	storeTableTags = false;
        }
        
        TableHeader tableHeader = table.getHeader();
        int rowStart = 0;
        int rowCount = table.getRowCount();
        int colStart = 0;
        int colCount = tableHeader.getColumnCount();
        // A table selection replaces the defaults of all rows and all header columns starting at
        // zero.
        if (selMetadata instanceof TableSelectionMetadata) {
        	TableSelectionMetadata data = (TableSelectionMetadata) selMetadata;
        	rowStart = data.getRowStart();
        	rowCount = data.getRowCount();
        	colStart = data.getColStart();
        	colCount = data.getColCount();
        }
        
        // The "td" attributes hold the selected column count, colors, bind flags, style, spacing,
        // role and alignment.
        if (storeTableTags) {
            out.openTag("td");
            out.writeAttribute("c", colCount);   
            Color background = table.getBackgroundColor();
            if (background != null) {
            	out.writeAttribute("r", encodeColor(background));
            }
            out.writeAttribute("n", table.getBindWithNext().booleanValue());   
            out.writeAttribute("p", table.getBindWithPrevious().booleanValue());   
            out.writeAttribute("k", table.getBindLines().booleanValue());   
            ParagraphStyle parStyle = table.getParagraphStyle();
            if (parStyle != null) {
                out.writeAttribute("s", parStyle.getName());
            }
            out.writeAttribute("l", table.getOuterLeft());   
            out.writeAttribute("a", table.getSpaceAfter());   
            out.writeAttribute("b", table.getSpaceBefore());   
            ElementRoleType role = table.getRole();
            if (role != null) {
                out.writeAttribute("e", role.getAsString());   
            }
            VerticalAlignment vAlign = table.getVAlign();
            if (vAlign != null) {
                out.writeAttribute("v", vAlign.name());   
            }

            // write the column colors
            out.openTag("cc");
	            // Column colors are written for every column of the table, whatever the column
	            // selection; a null color is written as "default".
	            Color[] columnColors = table.getColumnColors();
	            if (columnColors != null) {
	                for (int i = 0; i < columnColors.length; i++) {
	                	Color columnColor = columnColors[i];
	                    out.openTag("co");
	                        if (columnColor == null) {
	                            out.writeAttribute("c", "default");   
	                        } else {
	                            out.writeAttribute("c", encodeColor(columnColor));   
	                        }
	                    out.closeTag();
	                }
	            }
            out.closeTag();

            // write the column paragraph styles
            out.openTag("ps");
	            // Every column gets a "pa" tag, and a column without a style gets one with no "n"
	            // attribute, so positions stay aligned with columns.
	            ParagraphStyle[] columnParagraphStyles = table.getColumnParagraphStyles();
	            if (columnParagraphStyles != null) {
	            	for (int i = 0; i < columnParagraphStyles.length; i++) {
	            		ParagraphStyle paragraphStyle = columnParagraphStyles[i];
	                    out.openTag("pa");
	                    if (paragraphStyle != null) {
	                    	out.writeAttribute("n", paragraphStyle.getName());
	            		}
	            		out.closeTag();
	            	}
	            }
            out.closeTag();

            // write the table header
            out.openTag("ht");
            	// Header widths start at colStart; min() limits the count, for example to 2 when
            	// the header has 5 columns and the selection has 2.
            	for (int i = 0; i < Math.min(tableHeader.getColumnCount(), colCount); i++) {
            		TableColumn clm = tableHeader.getColumn(i+colStart);
            		out.openTag("cd");
	                    out.writeAttribute("w", clm.getWidth());
            		out.closeTag();
            	}
            out.closeTag();
        }
        
        // stops as soon as all selected rows have been written
        for (int i = 0; i < table.getChildCount() && rowCount != 0; i++) {
            Element e = table.getChild(i);
            // Paragraphs directly in the table are written whole, from their own start to end, and
            // the selection ranges are ignored.
            if (e instanceof Paragraph) {
                Paragraph paragraph = (Paragraph)e;
                int paragraphFrom = paragraph.getStartOffset();
                int paragraphTo = paragraphFrom + paragraph.getLength();                
                    writeParagraph(paragraph, paragraphFrom, paragraphTo, header, out, selMetadata);
            } else if (e instanceof TableRow) {
                // The first rowStart rows are skipped and the next rowCount rows written. With
                // rowStart 1 and rowCount 2, rows 2 and 3 are written and the loop then ends, so
                // no later children are visited.
                if (rowStart == 0) {
                	TableRow row = (TableRow)e;
	                writeTableRow(row, startOffsets, endOffsets, header, out, selMetadata);
	                rowCount--;
                } else {
                	rowStart--;
                }
            }
        }
        // The "td" tag is closed only when it was opened above.
        if (storeTableTags) {
            out.closeTag();
            out.flush();
        }
    }

    /**
     * Writes a row tag with its attributes, then each cell of nonzero width, clipped to the range
     * chosen for it.
     */
    private void writeTableRow(TableRow row, int[] startOffsets, int[] endOffsets, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
    	// With several ranges, a table selection or no table tags, each cell is written with the
    	// first range that intersects it; otherwise the whole cell is copied.
    	boolean hasSelection = startOffsets.length > 1 || selMetadata instanceof TableSelectionMetadata;
        // Counts the cells held by the row, which is not necessarily the table's selected column
        // count.
        int colCount = row.getCellCount();
        boolean storeTableTags = true;
        if (selMetadata instanceof NoTableStoreMetadata) {
        	storeTableTags = false;
        }
        
        if (storeTableTags) {
            out.openTag("rt");
            Color color = row.getBackgroundColorValue();
            if (color != null) {
                out.writeAttribute("c", encodeColor(color));
            }
            out.writeAttribute("n", row.getBindWithNext().booleanValue());
            out.writeAttribute("p", row.getBindWithPrevious().booleanValue());
            ParagraphStyle parStyle = row.getParagraphStyleValue();
            if (parStyle != null) {
                out.writeAttribute("s", parStyle.getName());
            }
        }        
        
        // fromPos and toPos are not reset per cell. A cell that intersects no range reuses the
        // previous cell's range, and writeTableCell then drops the cell if that range misses it.
        int fromPos = -1;
        int toPos = -1; 
        for (int i = 0; i < colCount; i++) {
            TableCell cell = row.getCell(i);
            // Cells of zero outer width produce no output.
            if (cell.getOuterWidth() == 0) {
                continue;
            }
	            // The first intersecting range wins. With ranges 0..10 and 50..60, a cell at
	            // 55..58 is written with 50..60.
	            if (hasSelection || !storeTableTags) {
	            	int cellStart = cell.getStartOffset();
	            	int cellEnd = cell.getEndOffset();
	            	for (int j = 0; j < startOffsets.length; j++) {
						if (AbstractDocumentPart.testIntervalIntersection(cellStart, cellEnd, startOffsets[j], endOffsets[j])) {
		                    fromPos = startOffsets[j];
		                    toPos = endOffsets[j];
		                    break;
		                }
					}
	            } else {
	            	fromPos = cell.getStartOffset();
                    toPos = cell.getEndOffset();
	            }
        	// Both values remain -1 only until some cell has been given a range.
        	if (fromPos > -1 && toPos > -1) {            
            	writeTableCell(cell, fromPos, toPos, header, out, selMetadata);
        	}
        }
        // The "rt" tag is closed only when it was opened.
        if (storeTableTags) {
        	out.closeTag();
        }
    }

    /**
     * Writes a "qt" tag with attributes and borders, then the cell content, which is restricted to
     * one range.
     */
    private void writeTableCell(TableCell cell, int startOffset, int endOffset, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        int cellStart = cell.getStartOffset();
        int cellEnd = cellStart + cell.getLength();
        // A cell the range does not touch is skipped; this filters cells that reuse another cell's
        // range.
        if (startOffset >= cellEnd || endOffset < cellStart) {
            return;
        }
        
        // The cell tag and its borders are suppressed under NoTableStoreMetadata, just as the row
        // and table tags are.
        boolean storeTableTags = true;
        if (selMetadata instanceof NoTableStoreMetadata) {
        	storeTableTags = false;
        }
        
        if (storeTableTags) {        
            out.openTag("qt");
            writeTableCellAttributes(cell, out);
            TableCellBorders borders = cell.getBorders();
            writeTableCellAllBorders(borders, out);
        }
        
        // Recursion into the generic content writer lets cells hold paragraphs, nested tables,
        // sections and images.
        writeSectionContent(cell, new int[] {startOffset}, new int[] {endOffset}, header, out, selMetadata);
        if (storeTableTags) {
        	out.closeTag();
        }
    }

    /**
     * Writes exactly four "tb" children in the order top, bottom, left, right, so a reader can
     * match them by position.
     */
    private void writeTableCellAllBorders(TableCellBorders borders, ClipboardObjectWriter out) throws IOException {
        out.openTag("ot");
            writeTableCellBorder(borders.getTop(), out);
            writeTableCellBorder(borders.getBottom(), out);
            writeTableCellBorder(borders.getLeft(), out);
            writeTableCellBorder(borders.getRight(), out);
        out.closeTag();
    }

    /**
     * Border color, inset, type id and width are all written, so each must be non-null here.
     */
    private void writeTableCellBorder(Border border, ClipboardObjectWriter out) throws IOException {
        out.openTag("tb");
        out.writeAttribute("c", border.getColor().toString());
        out.writeAttribute("i", border.getInset().intValue());
        out.writeAttribute("t", border.getType().getId());
        out.writeAttribute("w", border.getWidth().intValue());
        out.closeTag();
    }

    /**
     * Maps null to an empty string, although every caller here checks for null first.
     */
    private String encodeColor(Color color) {
        return color == null ? "" : color.toString();
    }

    private void writeTableCellAttributes(TableCell cell, ClipboardObjectWriter out) throws IOException {
        out.writeAttribute("w", cell.getOuterWidth());
        Color backgroundColor = cell.getBackgroundColorValue();
        if (backgroundColor != null) {
            out.writeAttribute("c", encodeColor(backgroundColor));
        }
        ParagraphStyle parStyle = cell.getParagraphStyleValue();
        if (parStyle != null) {
            out.writeAttribute("s", parStyle.getName());
        }
    }
    
    /**
     * Collects consecutive visible characters that share one font, so that a run of text becomes a
     * single "ls" tag.
     */
    private static class LetterSequence {
        private final FontData mFont;
        private final StringBuffer mCharacters;
        
        LetterSequence(FontData font) {
            mFont = font;
            mCharacters = new StringBuffer();
        }
        
        FontData getFont() {
            return mFont;
        }
        
        void append(char c) {
            mCharacters.append(c);
        }
        
        int length() {
            return mCharacters.length();
        }
        
        /**
         * The font is added before "ls" opens, so its "fd" tag precedes, rather than nests inside,
         * the tag that refers to its index.
         */
        void write(HeaderInfo header, ClipboardObjectWriter out) throws IOException {
            header.addFont(mFont, out);
            out.openTag("ls");
            try {
	            out.writeAttribute("f", header.getFontIndex(mFont));
	            out.writeData(mCharacters.toString());
            } finally {
            	out.closeTag();
            }
        }
    }
    
    /**
     * Extends the current run while the font stays equal and otherwise writes the run and starts a
     * new one. For example, "ab" in font A then "c" in font B writes an "ls" for "ab" and returns
     * a new run holding "c".
     */
    private LetterSequence appendChar(char c, FontData font, LetterSequence currentSequence, HeaderInfo header, ClipboardObjectWriter out) throws IOException {
        if (currentSequence == null) {
            currentSequence = new LetterSequence(font);
            currentSequence.append(c);
        } else if (currentSequence.getFont().equals(font)) {
            currentSequence.append(c);
        } else {
            flushSequence(currentSequence, header, out);
            currentSequence = new LetterSequence(font);
            currentSequence.append(c);
        }
        return currentSequence;
    }

    /**
     * Always returns null so that callers can reset their run in the same assignment; empty runs
     * write nothing.
     */
    private LetterSequence flushSequence(LetterSequence currentSequence, HeaderInfo header, ClipboardObjectWriter out) throws IOException {
        if (currentSequence != null && currentSequence.length() > 0) {
            currentSequence.write(header, out);
        }
        return null;
    }
    
    /**
     * Writes the part of a paragraph inside one range, element by element, merging letters into
     * runs and writing other elements as their own tags; paragraph properties follow when the
     * range reaches the paragraph end.
     */
    private void writeParagraph(Paragraph paragraph, int startOffset, int endOffset, HeaderInfo header, ClipboardObjectWriter out, MultiSelectionMetadata selMetadata) throws IOException {
        int startOffset1 = paragraph.getStartOffset();
        int endOffset1 = startOffset1 + paragraph.getLength();
        // A range that misses the paragraph writes nothing.
        if (startOffset >= endOffset1 || endOffset < startOffset1) {
            return;
        }
        LetterSequence currentSequence = null;
        // Child index is taken as offset minus paragraph start. For a paragraph at 100 with 10
        // children and range 103..107, children 3 to 6 are written.
        int cnt = Math.min(paragraph.getChildCount(), endOffset - startOffset1);
        for (int i = Math.max(0, startOffset - startOffset1); i < cnt; i++) {
            Element element = paragraph.getChild(i);
            ElementType type = element.getType();
            // While inside a model, the next MODEL_MARK closes the "mo" tag opened by the start
            // mark, possibly in an earlier paragraph.
            if (mInsideModel && ElementType.MODEL_MARK.equals(type)) {
                currentSequence = flushSequence(currentSequence, header, out);
                // For a shifted model end, the paragraph properties go inside the "mo" tag before
                // it closes, and the normal end-of-paragraph write is skipped.
                if (endOffset >= endOffset1) {
                    if (paragraph.isShiftedModelEnd()) {
                        writeParagraphProperties(paragraph, header, out);
                    }
                }
                mInsideModel = false;
                out.closeTag();
            } else {
                // Elements of types 15, 21 and 31 produce no output and do not break the current
                // run.
                switch (type.getIdent()) {
	                case 15:
	                case 21:
	                case 31:
	                	break;
	                // Invisible letters are dropped without ending the run.
	                case 3:
	                    Letter l = (Letter)element;
	                    if (l.isVisible()) {
	                        currentSequence = appendChar(l.getCharacter(), l.getFont(), currentSequence, header, out);
	                    }
	                    break;
	                // A special character ends the run and is written as "sc" with its font index
	                // and character.
	                case 4:
	                    currentSequence = flushSequence(currentSequence, header, out);
	                    SpecialCharacter sc = (SpecialCharacter)element;
	                    header.addFont(sc.getFont(), out);
	                out.openTag("sc");
	                try {
	                    out.writeAttribute("f", header.getFontIndex(sc.getFont()));
	                    out.writeAttribute("v", sc.getCharacter());
	                } finally {
	                	out.closeTag();
	                }
	                    break;
	                // This type only ends the current run, so the text on either side lands in
	                // separate "ls" tags.
	                case 5:
	                    currentSequence = flushSequence(currentSequence, header, out);
	                    break;
	                case 6:
	                    Variable var = (Variable)element;
	                    // Inside a model, a variable is flattened into its visible letters, which
	                    // join the surrounding text run.
	                    if (mInsideModel) {
	                        Letter[] varValue = var.getLetters();
	                        for (Letter letter : varValue) {
	                        	if (letter.isVisible()) {
			                        currentSequence = appendChar(letter.getCharacter(), letter.getFont(), currentSequence, header, out);
	                        	}
							}
	                    } else {
	                        currentSequence = flushSequence(currentSequence, header, out);
	                        header.addFont(var.getFont(), out);
	                        out.openTag("va");
		                    out.writeAttribute("n", var.getName().toMTextString());
		                    out.writeAttribute("f", header.getFontIndex(var.getFont()));
	                        if (var instanceof DelayedVariable) {
	                            DelayedVariable dVar = (DelayedVariable)var;
	                            out.writeAttribute("p", dVar.getPredefinedValue());
	                        }
	                        out.closeTag();
	                    }
	                    break;
	                // Commands of types 7 and 12 are written as "cm" only outside a model. Inside
	                // one they are dropped and the run continues.
	                case 7:
	                case 12:
	                    if (!mInsideModel) {
		                    currentSequence = flushSequence(currentSequence, header, out);
		                    Command cmd = (Command)element;
		                    out.openTag("cm");
		                    out.writeAttribute("v", cmd.toMTextString("&#x0D;"));
		                    out.closeTag();
	                    }
	                    break;
	                case 8:
	                    // Only a ModelStartMark opens a "mo" tag; other type 8 elements are
	                    // ignored. The tag stays open after this case.
	                    if (element instanceof ModelStartMark) {
	                        boolean modelAligned = Boolean.TRUE.equals(paragraph.getModelAligned());
	                        currentSequence = flushSequence(currentSequence, header, out);
	                        ModelStartMark modelStart = (ModelStartMark)element;
	                        out.openTag("mo");
	                        out.writeAttribute("l", modelStart.getModelLine());
	                        AbstractDocumentPart parent = modelStart.getParent();
	                        if (parent != null) {
	                        	Document document = parent.getDocument();
	                        	// The "e" flag is set only when a matching end mark is found and
	                        	// its paragraph contains no text.
	                        	int end = document.findModelEnd(modelStart);
	                        	if (end > -1) {
	                        		ModelEndMark endMark = (ModelEndMark)document.getElementAt(end);
	                        		AbstractDocumentPart endMarkParent = endMark.getParent();
	                        		if (endMarkParent instanceof Paragraph) {
	                        			Paragraph p = (Paragraph)endMarkParent;
	                        			if (!p.containsAnyText(true)) {
	                        				out.writeAttribute("e", true);
	                        			}
	                        		}
	                        	}
	                        }
	                        // The "m" flag is written only when the paragraph's model-aligned
	                        // value is Boolean.TRUE, and null counts as false.
	                        if (modelAligned) {
	                            out.writeAttribute("m", true);
	                        }
	                        // From here until the closing mark, variables are inlined and commands
	                        // are skipped.
	                        mInsideModel = true;
	                    }
	                    break;
	                // A hint writes "nh", a forbid writes "xh", and any other hyphenation mark
	                // only ends the run.
	                case 17:
	                    currentSequence = flushSequence(currentSequence, header, out);
	                    HyphenationMark mark = (HyphenationMark)element;
	                    if (mark instanceof HyphenationHint) {
	                        out.openTag("nh");
	                        out.closeTag();
	                    }
	                    if (mark instanceof HyphenationForbid) {
	                        out.openTag("xh");
	                        out.closeTag();
	                    }
	                    break;
	                // Ends the run and writes an empty "nc" tag.
	                case 22:
	                    currentSequence = flushSequence(currentSequence, header, out);
	                    out.openTag("nc");
	                    out.closeTag();
	                    break;
	                // A named bookmark is written as an "nb" tag with its name; the tag is closed
	                // in finally.
	                case 26:
	                	currentSequence = flushSequence(currentSequence, header, out);
	                    NamedBookmark namedBookmark = (NamedBookmark)element;
	                    out.openTag("nb");
	                    try {
	                        out.writeAttribute("n", namedBookmark.getName());
	                    } finally {
	                        out.closeTag();
	                    }
	                    break;
	                // A note reference is written as "rn" with the referenced note id.
	                case 28:
	                	currentSequence = flushSequence(currentSequence, header, out);
	                    NoteReferenceMarker noteRef = (NoteReferenceMarker)element;
	                    out.openTag("rn");
	                    try {
	                        out.writeAttribute("i", noteRef.getReferencedNoteId());
	                    } finally {
	                        out.closeTag();
	                    }
	                	break;
				// An inline image's properties become attributes of "ii". The first write failure
				// is rethrown here, after the iteration ends and before the tag is closed.
				case 33:
                	currentSequence = flushSequence(currentSequence, header, out);
                    InlineImage img = (InlineImage)element;
				    out.openTag("ii");
				    try {
				    	InlineImagePropertyWriter propWriter = new InlineImagePropertyWriter(out);
				        img.getProperties().each(propWriter);
				        if (propWriter.getException() != null) {
				        	throw propWriter.getException();
				        }
				    } finally {
				        out.closeTag();
				    }
					break;
	                // Unknown element types are skipped, with a trace message when tracing is
	                // enabled.
	                default:
		                if (Debug.isTraceEnabled()) {
		                    Debug.message("Unexpected model element type found in copy to clipboard: " + type.toString() + " (will be skipped)", 5);
		                }
                }
            }
        }
        
        // The last text run must be written before the paragraph properties.
        flushSequence(currentSequence, header, out);

        // Properties belong to the paragraph end, so a range that stops earlier writes none.
        if (endOffset >= endOffset1) {
            if (!paragraph.isShiftedModelEnd() && !paragraph.isInvisibleParagraph()) {
               writeParagraphProperties(paragraph, header, out);
            }
        }
    }
    
    /**
     * Writes the paragraph's properties as one "pp" tag, referring to its bullet font and default
     * font by index.
     */
    void writeParagraphProperties(Paragraph paragraph, HeaderInfo header, ClipboardObjectWriter out) throws IOException {
        HashMap props = paragraph.toHashMap();
        // The fonts are taken out of the map so they are not written again as raw attributes, and
        // they are added before "pp" opens so their "fd" tags come first.
        FontData bulletFont = (FontData)props.remove("BULLET_FONT");
        if (bulletFont != null) {
            header.addFont(bulletFont, out);
        }
        FontData parFont = (FontData)props.remove("DEFAULT_FONT");
        if (parFont != null) {
            header.addFont(parFont, out);
        }
        out.openTag("pp");
        out.writeAttribute("a", paragraph.getAlign().value());
        ParagraphStyle style = paragraph.getStyle(false);
        // Only user-defined styles are named; automatic and built-in styles are left out.
        if (style != null && !style.isAutomatic() && !style.isBuiltIn()) {
            String styleName = style.getName(); 
            out.writeAttribute("s", styleName);
        }
        if (bulletFont != null) {
            out.writeAttribute("i", header.getFontIndex(bulletFont));
        }
        if (parFont != null) {
            out.writeAttribute("f", header.getFontIndex(parFont));
        }
    
        // The remaining map entries become attributes named by their keys, in HashMap iteration
        // order, which is unspecified.
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();            
            Object value = e.getValue();
            String key = e.getKey().toString();
            // The model-aligned flag is written on the "mo" tag by writeParagraph, so it is
            // skipped here.
            if ("MODEL_ALIGNED".equals(key)) {
            	continue;
            }
            String valueAsString = null;
            // Property values give their string form through getAsString, and other values through
            // toString.
            if (value instanceof IPropertyValue) {
                valueAsString = ((IPropertyValue)value).getAsString();
            } else {
                valueAsString = value.toString();
            }
            out.writeAttribute(key, valueAsString);
        }
        // Tab stops are joined with commas, for example two stops give their two encodings
        // separated by one comma.
        int tabCount = paragraph.getTabStopCount();
        StringBuffer tabs = new StringBuffer();
        for (int i = 0; i < tabCount; i++) {
            if (i > 0) {
                tabs.append(",");
            }
            tabs.append(paragraph.getTabStop(i).encode());
        }
        // The "t" attribute is written even when there are no tab stops, as an empty string.
        out.writeAttribute("t", tabs.toString());
        out.closeTag();
 
    }      
}
