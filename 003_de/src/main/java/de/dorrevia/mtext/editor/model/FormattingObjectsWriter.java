/*
 * Serializes a document model as XSL-FO by walking it twice with one visitor. The first walk opens
 * fo:root and the layout master set and writes one simple-page-master per section. The second walk
 * writes one page-sequence per section, with a block for each paragraph and each bitmap image.
 * Section masters are named section1, section2 and so on, and the counter is reset between walks
 * so each page-sequence refers to the master built for the same section. The read lock is held,
 * and the output flushed, around both walks.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class FormattingObjectsWriter extends AbstractXmlWriter
{
	/**
	 * Set by write before the walks and read by paragraph output to get the tab stops a paragraph
	 * uses.
	 */
	private IParagraphFormatter mFormatter;

	/**
	 * Keeps the walk phase and the section counter between the two visits; every handler returns
	 * CONTINUE except a first-pass section start.
	 */
	private class Visitor implements ModelVisitor
	{
		private static final String FO_LEADER = "fo:leader";
		private static final String FO_EXTERNAL_GRAPHIC = "fo:external-graphic";
		private static final String ATTR_ALIGN_RIGHT = "end";
		private static final String ATTR_ALIGN_JUSTIFY = "justify";
		private static final String ATTR_ALIGN_CENTER = "center";
		private static final String ATTR_ALIGN_LEFT = "start";
		private static final String FO_REGION_BODY = "fo:region-body";
		private static final String FO_SIMPLE_PAGE_MASTER = "fo:simple-page-master";
		private static final String XMLNS_FO = "xmlns:fo";
		private static final String FO_LAYOUT_MASTER_SET = "fo:layout-master-set";
		private static final String FO_ROOT = "fo:root";
		private static final String FO_BLOCK = "fo:block";
		private static final String FO_INLINE = "fo:inline";

		private boolean mFirstPass = true;
		/**
		 * Incremented at each section start in both passes, so the n-th section is named section n
		 * both in its master and in its page-sequence reference.
		 */
		private int mSectionCounter;

		Visitor()
		{
		}

		/**
		 * Must be called between the two visits; without the reset, a two-section document would
		 * refer to section3 and section4 in pass two, which were never defined.
		 */
		void secondPass()
		{
			mFirstPass = false;
			mSectionCounter = 0;
		}
		
		/**
		 * Opened by a second-pass section start and closed by closePage at that section's end;
		 * xsl-region-body is the default region name of fo:region-body in XSL-FO.
		 */
		void startPage() throws ModelVisitorException
		{
			openTag("fo:page-sequence");
			writeAttribute("master-reference", "section" + mSectionCounter);
			openTag("fo:flow");
			writeAttribute("flow-name", "xsl-region-body");
			writeAttribute("text-align", ATTR_ALIGN_JUSTIFY);
		}
		
		void closePage() throws ModelVisitorException
		{
			closeTag("fo:flow");
			closeTag("fo:page-sequence");			
		}

		public ModelVisitorResult handleDocumentEnd(Document element, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			// The same end event closes the master set after pass one and the root after pass two,
			// so fo:root stays open across both visits.
			if(mFirstPass)
				closeTag(FO_LAYOUT_MASTER_SET);
			else
				closeTag(FO_ROOT);
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			if(!mFirstPass)
				closePage();
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleDocumentSectionStart(DocumentSection element) throws ModelVisitorException
		{
			mSectionCounter++;
			if (mFirstPass)
			{
				openTag(FO_SIMPLE_PAGE_MASTER);
				try
				{
					writeAttribute("master-name", "section" + mSectionCounter);
					writeAttribute("page-height", "29.7cm");
					writeAttribute("page-width", "21cm");
					writeAttribute("margin-top", "1cm");
					writeAttribute("margin-bottom", "2cm");
					writeAttribute("margin-left", "1.0cm");
					writeAttribute("margin-right", "1.0cm");
					openTag(FO_REGION_BODY);
					try
					{
						writeAttribute("margin-top", "2cm");
					}
					finally
					{
						closeTag(FO_REGION_BODY);
					}
				}
				finally
				{
					closeTag(FO_SIMPLE_PAGE_MASTER);
				}
				// Pass one needs only the page master, so the walker is asked to skip the
				// section's children; paragraph handling writes nothing in pass one anyway.
				return ModelVisitorResult.SKIP_CHILDREN;
			}
			else
				startPage();
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleDocumentStart(Document element) throws ModelVisitorException
		{
			if (mFirstPass)
			{
				openTag(FO_ROOT);
				writeAttribute(XMLNS_FO, "http://www.w3.org/1999/XSL/Format");
				openTag(FO_LAYOUT_MASTER_SET);				
			}
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleImageEnd(Image element, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleImageStart(Image image) throws ModelVisitorException
		{
			ImageData imageData = image.getImageData();
			// Only bitmap data yields output; other image data writes nothing. A fixed image gets
			// only its src, while a non-fixed one also gets its size as content-width and
			// content-height.
			if (imageData instanceof BitmapImageData)
			{
				openTag(FO_BLOCK);
				try
				{
					openTag(FO_EXTERNAL_GRAPHIC);
					try
					{
						BitmapImageData bmp = (BitmapImageData) imageData;
						writeAttribute("src", bmp.getResolvedName());
						if (!image.isFix())
						{
							Point size = image.getImageSize();
							writePointSizeAttribute("content-width", size.getX());
							writePointSizeAttribute("content-height", size.getY());
						}
					}
					finally
					{
						closeTag(FO_EXTERNAL_GRAPHIC);
					}
				}
				finally
				{
					closeTag(FO_BLOCK);
				}
			}

			return ModelVisitorResult.CONTINUE;

		}

		public ModelVisitorResult handleParagraphEnd(Paragraph paragraph, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		/**
		 * Returns whether an fo:inline is open after the call. An unchanged font keeps the current
		 * state. A changed font first closes any open inline, and a switch back to the paragraph
		 * default returns false with no new inline, so that text uses the block's own font.
		 * Otherwise family and size are written only when they differ from the default, and style
		 * flags only when set.
		 */
		private boolean writeFontAttributes(FontData font, FontData previousFont, FontData defaultFont, boolean inline, boolean inlineOpened) throws ModelVisitorException
		{
			if (!font.equals(previousFont))
			{
				if (inlineOpened)
					closeTag(FO_INLINE);
				if (font.equals(defaultFont))
					return false;
				if (inline)
					openTag(FO_INLINE);
				String fontFamily = font.getFontFamily();
				if (defaultFont == null || !defaultFont.getFontFamily().equals(fontFamily))
					writeAttribute("font-family", fontFamily);
				if (defaultFont == null || defaultFont.getPointSize() != font.getPointSize())
					writeAttribute("font-size", font.getPointSize() + "pt");
				if (font.isBold())
					writeAttribute("font-weight", "bold");
				if (font.isItalic())
					writeAttribute("font-style", "italic");
				if (font.isUnderlined())
					writeAttribute("text-decoration", "underline");
				if (font.isHidden())
					writeAttribute("font-hidden", "true");
				return true;
			}
			return inlineOpened;
		}

		public ModelVisitorResult handleParagraphStart(Paragraph paragraph) throws ModelVisitorException
		{
			if (!mFirstPass)
			{
				int childCount = paragraph.getChildCount();
	
				openTag(FO_BLOCK);
				try
				{
					String align = ATTR_ALIGN_LEFT;
					// Values 0 and 1 both map to start, and any value outside 0 to 4 keeps start.
					switch (paragraph.getAlign().value())
					{
						case 0:
							align = ATTR_ALIGN_LEFT;
							break;
						case 1:
							align = ATTR_ALIGN_LEFT;
							break;
						case 2:
							align = ATTR_ALIGN_JUSTIFY;
							break;
						case 3:
							align = ATTR_ALIGN_RIGHT;
							break;
						case 4:
							align = ATTR_ALIGN_CENTER;
							break;
					}
					writeAttribute("text-align", align);
					FontData defaultFont = paragraph.getElementFont().getModifiedDefault();
					FontData previousFont = defaultFont;
					int leftIndent = paragraph.getLeftIndent();
					writePointSizeAttribute("start-indent", leftIndent);
					writePointSizeAttribute("end-indent", paragraph.getRightIndent());
					// The text indent is relative to the start indent: a left indent of 720 and a
					// first indent of 360 give -360, a hanging first line.
					writePointSizeAttribute("text-indent", paragraph.getFirstIndent().intValue() - leftIndent);
					// With null previous and default fonts every equals check fails, so the
					// paragraph's default font is written straight onto the block, family and size
					// included, without an inline.
					writeFontAttributes(defaultFont, null, null, false, false);
					writeAttribute("linefeed-treatment", "preserve");
					
					boolean inlineOpened = false;
					Iterator tabs = null;
					TabStop prevTab = null;
					for (int i = 0; i < childCount; i++)
					{
						Element child = paragraph.getChild(i);
						// Children other than letters write nothing.
						if (child instanceof Letter)
						{
							Letter letter = (Letter) child;
							char character = letter.getCharacter();
							switch (character)
							{
								case '\t':
								{
									// The paragraph's tab stops are fetched once, at its first
									// tab, and each later tab takes the next stop in order.
									if (tabs == null)
									{
										ArrayList tabList = new ArrayList();
										mFormatter.getUsedTabstops(paragraph.getStartOffset(), tabList);
										tabs = tabList.iterator();
									}

									int tabStopPos = -1;
									if (tabs != null)
									{
										if (tabs.hasNext())
										{
											TabStop nextTab = (TabStop)tabs.next();
											// A stop equal to the previous one, or no stop left,
											// leaves the position at -1, so the leader gets no
											// margin-left.
											if (prevTab == null || !prevTab.equals(nextTab))
												tabStopPos = nextTab.getPosition();
											prevTab = nextTab;
										}
									}

									openTag(FO_LEADER);
									try
									{
										if (tabStopPos > 0)
											writePointSizeAttribute("margin-left", tabStopPos);
									}
									finally
									{
										closeTag(FO_LEADER);
									}

									break;
								}
								case '\r':
								{
									// A carriage return becomes a line feed, which
									// linefeed-treatment preserve keeps as a line break.
									writeHexData('\n');
									break;
								}
								default:
								{
									// Tabs and line breaks leave previousFont and any open inline
									// untouched, so they are written inside the current inline.
									FontData font = letter.getFont();
									inlineOpened = writeFontAttributes(font, previousFont, defaultFont, true, inlineOpened);
									writeData(letter.getCharacter());
									previousFont = font;
									break;
								}
							}
							
						}
	
					}
					
					// Closes the inline left open by the last run so that it nests inside the
					// block.
					if(inlineOpened)
						closeTag(FO_INLINE);
				}
				finally
				{
					closeTag(FO_BLOCK);
				}
				
			}
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleTableCellEnd(TableCell element, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleTableCellStart(TableCell element) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleTableEnd(Table element, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleTableRowEnd(TableRow element, ModelVisitorResult currentResult) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleTableRowStart(TableRow element) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}

		public ModelVisitorResult handleTableStart(Table element) throws ModelVisitorException
		{
			return ModelVisitorResult.CONTINUE;
		}


	}

	/**
	 * Both visits run under one read lock. An IOException wrapped in a ModelVisitorException is
	 * rethrown as itself, and the output is flushed even when a walk fails.
	 */
	public void write(Document document, IParagraphFormatter formatter, OutputStream out) throws IOException, ModelVisitorException
	{

		document.readLock();
		try
		{
			mFormatter = formatter;
			init(out);
			try
			{
				Visitor visitor = new Visitor();
				try
				{
					document.visit(visitor);
					visitor.secondPass();
					document.visit(visitor);
				}
				catch (ModelVisitorException e)
				{
					if (e.getCause() instanceof IOException)
						throw (IOException) e.getCause();
					else
						throw e;
				}
			}
			finally
			{
				flush();
			}
		}
		finally
		{
			document.readUnlock();
		}
	}
}
