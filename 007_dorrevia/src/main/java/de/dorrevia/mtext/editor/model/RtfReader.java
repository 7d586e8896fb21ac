/*
 * Imports RTF into a document model. The Swing RTF kit first parses the stream into a Swing
 * document, then a depth-first walk over its element tree drives an EditorKitDocumentBuilder.
 * Paragraph elements become appendParagraph calls with alignment, indents, spacing and tabs.
 * Content elements are turned into styled text runs, in which text between « and » becomes a field
 * and a few special characters are replaced. Parse failures reach the caller as IOException. read
 * returns how far the builder's document index moved past the insert position.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.ManifestUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.rtf.RTFEditorKit;

public class RtfReader {

	private static final boolean DEBUG_ATTRIBUTES = true;
	
	private void debug(String message) {
	}

	/**
	 * Flag indicating that normal text is parsed. 
	 */
	private static final int PARSE_TEXT = 0;
	
	/**
	 * Flag indicating that we are within a field. All text 
	 * is added to the current field text.
	 */
	private static final int PARSE_FIELD = 1;
	
	/**
	 * The RTF is always read into a fresh Swing document at offset 0. The target position is used
	 * only later, by the builder.
	 */
	public int read(InputStream in, Document document, int position, RtfReaderConfiguration configuration, boolean undoable) throws IOException {
		RTFEditorKit kit = new RTFEditorKit();
		javax.swing.text.Document rtfDoc = kit.createDefaultDocument();
		
		try {
			kit.read(in, rtfDoc, 0);
		}
		catch(BadLocationException ex) {
			Debug.reportException(ex.getMessage(), ex);
			throw new IOException(ex.getMessage(), ex);
		}
        catch(RuntimeException ex) {
            Debug.reportException(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }

		return build(document, position, configuration, kit, rtfDoc, undoable);
	}
	
	
	private int build(Document document, int position, RtfReaderConfiguration configuration, RTFEditorKit kit, javax.swing.text.Document rtfDoc, boolean undoable) {
		EditorKitDocumentBuilder builder = new EditorKitDocumentBuilder(document, position, configuration);
		// The builder is switched into body mode before any element is walked.
		builder.setInBody(true);
        		
		walk(rtfDoc, builder, 0, rtfDoc.getDefaultRootElement(), undoable);
		
		// The result is the builder's index after the walk minus the start position, i.e. the
		// amount inserted.
		return  builder.getDocumentIndex() - position;	
	}
	
    @SuppressWarnings("unchecked")
	private void printAttributes(AttributeSet attrs) {
    	// Passes each attribute as name=value to debug, whose body is empty, so nothing is
    	// written.
    	Enumeration names = attrs.getAttributeNames();
    	while (names.hasMoreElements()) {
    		Object next = names.nextElement();
    		debug("     " + next + "="+attrs.getAttribute(next));
    	}
    }
	
	/**
	 * Splits one content run at newlines, NBSP, «, » and the euro marker. Plain text goes to
	 * appendText and text between the guillemets goes to appendField, all with the same run
	 * attributes. Example: "Dear «Name»,\n" gives the text "Dear ", the field "Name", and then the
	 * text ",".
	 */
	private void parseText(EditorKitDocumentBuilder builder, String text, String fontFamily, int fontSize, int fontStyle, Color color, Color bgColor, boolean undoable) {
		int len = text.length();
		int prev = 0;
		// The state starts as text on every call, so field tracking never carries over from one
		// content element to the next.
		int state = PARSE_TEXT;
		
		char c;
		for (int i = 0; i < len; i++) {
			c = text.charAt(i);
			
			switch(c) {
			case '\n':
			case '\r':
                if (state == PARSE_TEXT) {
                    if (i > prev) {
                        builder.appendText(
                            text.substring(prev, i),
                            fontFamily,
                            fontSize,
                            fontStyle,
                            color,
                            bgColor,
                            undoable);
                    }
                }				

                // The line break itself is only added when the builder is in preformatted mode.
                // Otherwise the newline only ends the pending text.
                if (builder.isInPreformatted()) {
                    builder.appendLineBreak(
                            fontFamily,
                            fontSize,
                            fontStyle,
                            color,
                            bgColor,
                            undoable);
                }
                
 	            prev = i + 1;
			
			    break;
				
			// Outside a field an NBSP flushes the pending text and is written as "^". Inside a
			// field it stays part of the field text.
			case 160: // NBSP
				if (state == PARSE_TEXT) {
					if (i > prev) {
						builder.appendText(
								text.substring(prev, i),
								fontFamily,
								fontSize,
								fontStyle,
								color,
								bgColor,
								undoable);
					}
					builder.appendText(
							"^",
							fontFamily,
							fontSize,
							fontStyle,
							color,
							bgColor,
							undoable);
					prev = i + 1;
				}
				break;
				
			// Text before « is flushed only in text state. The field text then starts right after
			// the guillemet.
			case 171: // «
				if (state == PARSE_TEXT) {
					if (i > prev) {
						builder.appendText(
							text.substring(prev, i),
							fontFamily,
							fontSize,
							fontStyle,
							color,
							bgColor,
							undoable);
					}
				}				
				prev = i + 1;
				state = PARSE_FIELD;
				break;

			case 187: // »
				// An empty field such as «» leaves i equal to prev, so appendField is not called.
				if (state == PARSE_FIELD) {
					if (i > prev) {
							builder.appendField(
									text.substring(prev, i),
									fontFamily,
									fontSize,
									fontStyle,
									color,
									bgColor,
									undoable);
					}
				}				
				prev = i + 1;
				state = PARSE_TEXT;
				break;
				
				
			// Handled like the NBSP case: it is replaced only in text state and left inside field
			// text.
			case (char)1026: // appended as euro sign
                if (state == PARSE_TEXT) {
                    if (i > prev) {
                        builder.appendText(
                                text.substring(prev, i),
                                fontFamily,
                                fontSize,
                                fontStyle,
                                color,
                                bgColor,
                                undoable);
                    }
                    builder.appendText(
                            "\u20AC",
                            fontFamily,
                            fontSize,
                            fontStyle,
                            color,
                            bgColor,
                            undoable);
                    prev = i + 1;
                }
                break;				
			default:
				// do nothing
			}
		}
		
			
		// Text after an unclosed « is not appended, because nothing is flushed in field state.
		if (state == PARSE_TEXT) {
			if (len > prev) {
				builder.appendText(text.substring(prev), fontFamily,
					fontSize, fontStyle, color,
					bgColor, undoable);
			}
		}
	}
	
	
	/**
	 * Pre-order walk: a paragraph's appendParagraph is issued before its child content runs are
	 * appended. The element names match Swing's paragraph and content element names, and off is
	 * passed down unchanged.
	 */
	private void walk(javax.swing.text.Document rtfDoc, EditorKitDocumentBuilder builder, int off, javax.swing.text.Element e, boolean undoable) {
		debug("----------> " + e.getName() + " : " + e.getClass());
		if ("paragraph".equals(e.getName())) {
			handleParagraph(builder, e, undoable);
		}
		else if ("content".equals(e.getName())) {
			handleContent(rtfDoc, builder, e, undoable);
		}
		printAttributes(e.getAttributes());
	
		int cnt = e.getElementCount();
		for (int i = 0; i < cnt; i++) {
			walk(rtfDoc, builder, off, e.getElement(i), undoable);
		}
	}
	
	private void handleParagraph(EditorKitDocumentBuilder builder, javax.swing.text.Element e, boolean undoable) {
		AttributeSet attrs = e.getAttributes();
		
		// Always passed empty, so no bullet properties reach the builder.
		HashMap bulletProps = new HashMap();
		
		ParagraphAlign align = ParagraphAlign.ALIGN_LEFT;
		
		// Any alignment not listed, including ALIGN_LEFT, stays left.
		switch(StyleConstants.getAlignment(attrs)) {
			case StyleConstants.ALIGN_CENTER:
				align = ParagraphAlign.ALIGN_CENTER;
				break;
			case StyleConstants.ALIGN_RIGHT:
				align = ParagraphAlign.ALIGN_RIGHT;
				break;
			case StyleConstants.ALIGN_JUSTIFIED:
				align = ParagraphAlign.ALIGN_JUSTIFY;
				break;
				
			default:
				// nothing
		}
		
		// Point values from the Swing attributes are converted with pointToTwipsI before they go
		// to the builder.
		int left = Constants.pointToTwipsI(StyleConstants.getLeftIndent(attrs));
		int first = Constants.pointToTwipsI(StyleConstants.getFirstLineIndent(attrs));
		int right = Constants.pointToTwipsI(StyleConstants.getRightIndent(attrs));	
		
		int top = Constants.pointToTwipsI(StyleConstants.getSpaceAbove(attrs));
		int bottom = Constants.pointToTwipsI(StyleConstants.getSpaceBelow(attrs));
		
		List<ParagraphIndents.TabValue> tabValues = null;
		
		TabSet tabs = StyleConstants.getTabSet(attrs);
		if (tabs != null) {
			int cnt = tabs.getTabCount();
			tabValues = new ArrayList<ParagraphIndents.TabValue>();
			
			for (int i = 0; i < cnt; i++) {
				javax.swing.text.TabStop tab = tabs.getTab(i);
				
				TabStop.Type type = getTabType(tab);
				
				tabValues.add(new ParagraphIndents.TabValue(
						Constants.pointToTwipsI(tab.getPosition()), type));
			}
		}
        
        // When a "tabs" array attribute is present it replaces the list built from the TabSet. If
        // neither is present, tabValues stays null.
        javax.swing.text.TabStop[] tabArray = (javax.swing.text.TabStop[])attrs.getAttribute("tabs");  
        if (tabArray != null) {
            
            tabValues = new ArrayList<ParagraphIndents.TabValue>();
            
            for (int i = 0; i < tabArray.length; i++) {
                javax.swing.text.TabStop tab = tabArray[i];
                
                TabStop.Type type = getTabType(tab);
                
                tabValues.add(new ParagraphIndents.TabValue(
                        Constants.pointToTwipsI(tab.getPosition()), type));
            }
        }
	
		builder.appendParagraph(bulletProps, align, left, right, first, top, bottom, tabValues, undoable);
	}

	private TabStop.Type getTabType(javax.swing.text.TabStop tab) {		
		TabStop.Type type = TabStop.LEFT;
		
		// The switch has no default, so any other alignment, such as ALIGN_BAR, keeps LEFT.
		switch(tab.getAlignment()) {
					
		case javax.swing.text.TabStop.ALIGN_DECIMAL:
			type = TabStop.DECIMAL;
			break;
		
		case javax.swing.text.TabStop.ALIGN_CENTER:
			type = TabStop.CENTERED;
			break;
				
		case javax.swing.text.TabStop.ALIGN_LEFT: 
			type = TabStop.LEFT;
			break;
		
		case javax.swing.text.TabStop.ALIGN_RIGHT:
			type = TabStop.RIGHT;
			break;			
		}	
        
        return type;
	}

	private void handleContent(javax.swing.text.Document rtfDoc, EditorKitDocumentBuilder builder, javax.swing.text.Element e, boolean undoable) {
		try {
			// The text covers the element's full offset range, which can include the trailing
			// newline that parseText handles.
			String text = rtfDoc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
			
			AttributeSet attrs = e.getAttributes();
			
			int fontSize = StyleConstants.getFontSize(attrs);
			String fontName = StyleConstants.getFontFamily(attrs);			
			// The style is a sum of distinct powers of two that works as bit flags: bold 1, italic
			// 2, underline 4, subscript 32, superscript 64, strike-through 256. Bold with
			// underline gives 5.
			int fontStyle = 0; 
			
			if (StyleConstants.isBold(attrs)) {
				fontStyle ++;
			}
			if (StyleConstants.isItalic(attrs)) {
				fontStyle += 2;
			}		
			if (StyleConstants.isStrikeThrough(attrs)) {
				fontStyle += 256;
			}
			if (StyleConstants.isSubscript(attrs)) {
				fontStyle += 32;
			}	
			if (StyleConstants.isSuperscript(attrs)) {
				fontStyle += 64;
			}
			if (StyleConstants.isUnderline(attrs)) {
				fontStyle += 4;
			}
			
			Color color = StyleConstants.getForeground(attrs);
			// Read directly instead of through StyleConstants, so it is null when the run sets no
			// background.
			Color bgColor = (Color) attrs.getAttribute(StyleConstants.Background);
			
			parseText(builder, text, fontName, fontSize, fontStyle, color, bgColor, undoable);
		}
		catch (BadLocationException ex) {
			// ignore
		}
	}
	
	/**
	 * Formats the header of the document (the document description).
	 */
	public String formatDocumentDescription() {
		// Placeholder 0 is the current date and time, 1 the implementation version from the
		// manifest, and 2 the Java version, which is empty if that property is not set.
		return MessageFormat.format("Created by M/TEXT RTF Converter {1} java {2} on {0,date} {0,time}",
				new Date(),
                ManifestUtilities.getImplementationVersion(this.getClass()),
				System.getProperty("java.version", ""));
	}	
}
