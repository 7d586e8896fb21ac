/*
 * Adapts a document content builder to the scripting IDocumentFormattingContext interface, so
 * scripts can read and set variables, start paragraphs, insert text and change the current font
 * while content is built. Nearly every call is forwarded to the builder state captured at
 * construction. Any MTextFormatException thrown there is rewrapped as a ScriptExecutionException
 * carrying the same message, localized message and cause. Script-side values are translated on the
 * way: Alignment and Tab values become ParagraphAlign and TabStop, millimetre measures become
 * twips, and java.awt.Font attributes become FontData style bits. Embedded images, objects and
 * data providers are passed through to the builder state, with a path prefix added to bare object
 * names.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.ResourceProvider;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.scripting.Alignment;
import de.dorrevia.mtext.api.scripting.IDocumentFormattingContext;
import de.dorrevia.mtext.api.scripting.ScriptExecutionException;
import de.dorrevia.mtext.api.scripting.Tab;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.resource.ResourceProviderImpl;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

class DocumentFormattingContext implements IDocumentFormattingContext {
	/**
	 * Shared zero-length array passed by the overloads that take no tabs, so the tab-taking
	 * variants they delegate to clear existing stops and add none.
	 */
	private static final Tab[] EMPTY_TABS = new Tab[0];
	
    private final DocumentContentBuilder mBuilder;

    /**
     * Taken once from builder.getState() at construction; every state-related call below goes to
     * this object, not to a fresh getState() result.
     */
    private final AbstractDocumentBuilderState mBuilderState;

	/**
	 * Only insertText reads this flag, passing it on to insertString.
	 */
	private final boolean mUndoable;

	/**
	 * Wraps the customer resource provider given at construction; getResourceProvider hands out
	 * this same instance every time.
	 */
	private final ResourceProviderImpl mResourceProvider;

	/**
	 * Created empty for each context and returned live by getCustomData, so values one caller puts
	 * in it are seen by later callers of the same context.
	 */
	private final Map mCustomMap;

    DocumentFormattingContext(DocumentContentBuilder builder, IResourceProvider customerResourceProvider, boolean undoable) {
        mBuilder = builder;
		mBuilderState = builder.getState();
		mUndoable = undoable;
		mResourceProvider = new ResourceProviderImpl(customerResourceProvider);
		mCustomMap = new HashMap();
    }

    /**
     * One identity transform shared by every Font built in getCurrentFont, so returned fonts
     * always carry an explicit untransformed TRANSFORM attribute.
     */
    private static final AffineTransform IDENTITY = new AffineTransform(); 
    private static final TransformAttribute IDENT_TX_ATTRIBUTE = new TransformAttribute(IDENTITY);
    /**
     * Rebuilds an AWT Font from the current FontData by filling a TextAttribute map; family, size,
     * weight, posture and transform are always set, the other attributes only when their flag is
     * on.
     */
    public Font getCurrentFont() {
        FontData font = mBuilderState.getCurrentFont();
		Hashtable fontAttrs = new Hashtable(5, 0.9f);
        fontAttrs.put(TextAttribute.TRANSFORM, IDENT_TX_ATTRIBUTE);
		fontAttrs.put(TextAttribute.FAMILY, font.getFontName());
		// The point size is stored as a Float, e.g. a point size of 11 becomes 11.0f.
		fontAttrs.put(TextAttribute.SIZE, (float)font.getPointSize());
		fontAttrs.put(TextAttribute.WEIGHT, font.isBold() ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
        fontAttrs.put(TextAttribute.POSTURE, font.isItalic() ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
        if (font.isUnderlined()) {
            fontAttrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (font.isSubscript()) {
            fontAttrs.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB);
        }
        // Subscript and superscript share the SUPERSCRIPT key, so if FontData reports both, this
        // later put wins and the font comes out superscript.
        if (font.isSuperscript()) {
            fontAttrs.put(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER);
        }
        if (font.isStrikeout()) {
            fontAttrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        // Reversed text is expressed as swapped foreground and background colours.
        if (font.isReversed()) {
            fontAttrs.put(TextAttribute.SWAP_COLORS, Boolean.TRUE);
        }
        return new Font(fontAttrs);
    }

	public Map getCustomData() {
    	return mCustomMap;
    }

    /**
     * The variable getters all funnel into the VariableName overload; this one builds a numbered
     * variable name.
     */
    public String getVariableValue(int numberedVariable) throws ScriptExecutionException {
        return getVariableValue(VariableName.newVariableName(numberedVariable));
    }

    public String getVariableValue(String variableName) throws ScriptExecutionException {
        return getVariableValue(VariableName.newVariableName(variableName, null));
    }

    /**
     * The index is turned into a string before the name is built, e.g. ("total", 3) becomes name
     * "total" with index "3".
     */
    public String getVariableValue(String variableName, int variableIndex) throws ScriptExecutionException {
        return getVariableValue(VariableName.newVariableName(variableName, Integer.toString(variableIndex)));
    }

    /**
     * Resolution is left to the builder state; a format failure becomes a ScriptExecutionException
     * keeping the original message, localized message and cause, the same wrapping used by every
     * method here that catches MTextFormatException.
     */
    public String getVariableValue(VariableName variable) throws ScriptExecutionException {
    	try { 
        	return mBuilderState.resolveVariable(variable);
    	} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
    	}
    }

    /**
     * The text goes to the builder's line parser with null as the second argument, unlike
     * insertText, which goes to the builder state's insertString.
     */
    public void insertAttributedText(String text) throws ScriptExecutionException {
		try {
			mBuilder.parseTextLine(text, null);
		} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
    }

    /**
     * Starts a paragraph with null alignment, KeepIndents.ALL and Integer.MIN_VALUE for both
     * indents, then flags it as a new-style paragraph; the explicit overloads pass a real
     * alignment and, where indents are given, KeepIndents.NONE.
     */
    public void insertParagraph() throws ScriptExecutionException {
		try {
			mBuilderState.autoStartParagraph(null, true, KeepIndents.ALL, Integer.MIN_VALUE, Integer.MIN_VALUE);
			mBuilderState.setNewStyleParagraph(true);
		} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
    }

    /**
     * Delegates with EMPTY_TABS, so besides setting the alignment it removes every tab stop the
     * started paragraph had.
     */
    public void insertParagraph(Alignment alignment) throws ScriptExecutionException {
		try { 
			insertParagraph(alignment, EMPTY_TABS);
		} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
    }

	/**
	 * Same as the five-argument form with no tabs; indents are in millimetres and converted there.
	 */
	public void insertParagraph(
		Alignment alignment,
		double leftIndent,
		double rightIndent,
		double firstIndent)
		throws ScriptExecutionException {
		try {
			insertParagraph(alignment, leftIndent, rightIndent, firstIndent, EMPTY_TABS);
		} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Maps the four script alignments one to one; any other constant falls back to left. The
	 * alignment must not be null, since a switch on a null enum throws NullPointerException.
	 */
	private ParagraphAlign convertAlignment(Alignment alignment) {
		switch (alignment) {
			case LEFT: 
				return ParagraphAlign.ALIGN_LEFT;
			case JUSTIFY:
				return ParagraphAlign.ALIGN_JUSTIFY;
			case CENTER:
				return ParagraphAlign.ALIGN_CENTER;
			case RIGHT:
				return ParagraphAlign.ALIGN_RIGHT;
			default:
				return ParagraphAlign.ALIGN_LEFT;
		}
	}

	/**
	 * The tab position is given in millimetres and converted to twips before the TabStop is made;
	 * CENTER maps to TabStop.CENTERED and any unlisted alignment to LEFT.
	 */
	private TabStop convertTab(Tab tab) {
		int position = Constants.mmToTwipsI(tab.getPosition());
		switch (tab.getAlignment()) {
			case LEFT: 
				return new TabStop(position, TabStop.LEFT);
			case RIGHT:
				return new TabStop(position, TabStop.RIGHT);
			case CENTER:
				return new TabStop(position, TabStop.CENTERED);
			case DECIMAL:
				return new TabStop(position, TabStop.DECIMAL);
			default:
				return new TabStop(position, TabStop.LEFT);
		}
	}

	/**
	 * Left and right indents are converted once and passed both to autoStartParagraph and to the
	 * paragraph's setters, so the returned paragraph ends up with exactly these values; the
	 * first-line indent is only set afterwards.
	 */
	public void insertParagraph(
		Alignment alignment,
		double leftIndent,
		double rightIndent,
		double firstIndent,
		Tab[] tabs)
		throws ScriptExecutionException {
		try {
			int left = Constants.mmToTwipsI(leftIndent);
			int right = Constants.mmToTwipsI(rightIndent);
			Paragraph paragraph = mBuilderState.autoStartParagraph(convertAlignment(alignment), true, KeepIndents.NONE, left, right);
			paragraph.setLeftIndent(left);
			paragraph.setRightIndent(right);
			paragraph.setFirstLineIndent(Constants.mmToTwipsI(firstIndent));
			// Clearing before adding makes the tabs array replace the paragraph's stops rather
			// than extend them; tabs must not be null, and an empty array leaves no stops.
			paragraph.removeAllTabStops();
			for (int i = 0; i < tabs.length; i++) {
				paragraph.addTabStop(convertTab(tabs[i]));
			}
			mBuilderState.setNewStyleParagraph(true);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

    /**
     * Applies the alignment with KeepIndents.ALL and Integer.MIN_VALUE for both indents, as
     * insertParagraph() does, and replaces all tab stops with the given ones.
     */
    public void insertParagraph(Alignment alignment, Tab[] tabs) throws ScriptExecutionException {
		try {
			Paragraph paragraph = mBuilderState.autoStartParagraph(convertAlignment(alignment), true, KeepIndents.ALL, Integer.MIN_VALUE, Integer.MIN_VALUE);
			paragraph.removeAllTabStops();
			for (int i = 0; i < tabs.length; i++) {
				paragraph.addTabStop(convertTab(tabs[i]));
			}
			mBuilderState.setNewStyleParagraph(true);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
    }

    public void insertText(String text) throws ScriptExecutionException {
		try {
			mBuilderState.insertString(text, mUndoable);
		} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
    }
    
    /**
     * The name is always treated as unindexed, with a null index and null as the second argument
     * to insertVariable.
     */
    public void insertVariable(String variable) throws ScriptExecutionException {
		try {
			mBuilderState.insertVariable(VariableName.newVariableName(variable, null), null);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

    /**
     * Translates an AWT Font into style bits and asks the current FontData for a modified copy,
     * which is then stored under the current font number.
     */
    public void setCurrentFont(Font font) throws ScriptExecutionException {
		try {
            FontData current = mBuilderState.getCurrentFont();
            // style bit flags as understood by FontData.getModified
			int attrs = 0;
			if (font.isBold()) {
				attrs |= 1;
			}
			if (font.isItalic()) {
				attrs |= 2;
			}
            // Underline counts as set whenever the UNDERLINE key is present, whatever its value,
            // while strikethrough and reversed below need exact values.
            Map attributes = font.getAttributes();
            if (attributes.containsKey(TextAttribute.UNDERLINE)) {
                attrs |= 4;
            }
            Object sub = attributes.get(TextAttribute.SUPERSCRIPT);
            // Only Integer values are compared; SUPERSCRIPT_SUPER adds 0x40, SUPERSCRIPT_SUB adds
            // 0x20, and any other integer level adds neither.
            if (sub instanceof Integer) {
                if (TextAttribute.SUPERSCRIPT_SUPER.equals(sub)) {
                    attrs |= 0x40;
                }
                if (TextAttribute.SUPERSCRIPT_SUB.equals(sub)) {
                    attrs |= 0x20;
                }
            }
            if (TextAttribute.STRIKETHROUGH_ON.equals(attributes.get(TextAttribute.STRIKETHROUGH))) {
                attrs |= 0x100;
            }
            if (Boolean.TRUE.equals(attributes.get(TextAttribute.SWAP_COLORS))) {
                attrs |= 8;
            }
            // The two bit arguments are attrs and 4095 minus attrs, which is every other bit of
            // the low twelve; e.g. a bold italic font gives 3 and 4092, and bold strikethrough
            // gives 0x101 = 257 and 3838. The font name goes in first and third position and the
            // family second.
            FontData modified = current.getModified(
                font.getFontName(), 
                font.getFamily(), 
                font.getFontName(),
                font.getSize2D(),
                0,
                0,
                null,
                null,
                attrs,
                4095 - attrs,
                null,
                null);
            mBuilderState.setCurrentFont(mBuilderState.getCurrentFontNr(), modified);
		} catch (MTextFormatException e) {
        	throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
    }

	public void setVariableValue(int numberedVariable, String value) throws ScriptExecutionException {
		setVariableValue(VariableName.newVariableName(numberedVariable), value);		
	}

	public void setVariableValue(
		String variableName,
		int variableIndex,
		String value)
			throws ScriptExecutionException {
		setVariableValue(VariableName.newVariableName(variableName, Integer.toString(variableIndex)), value);		
	}

	public void setVariableValue(String variableName, String value) throws ScriptExecutionException {
		setVariableValue(VariableName.newVariableName(variableName, null), value);		
	}

	/**
	 * The assignment is handed to the builder state as an arithmetic command of type SET instead
	 * of being stored here; the other setVariableValue overloads build the VariableName the same
	 * way the getters do.
	 */
	public void setVariableValue(VariableName variableName, String value) throws ScriptExecutionException {
		try {
			mBuilderState.insertArithmeticCommand(MTextCommand.SET, variableName, value, null);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Builds the name through newDataProviderName rather than as an ordinary variable name.
	 */
	public DataProvider getDataProvider(String providerName) throws ScriptExecutionException {
		return getDataProvider(VariableName.newDataProviderName(providerName));
	}

	/**
	 * The lookup passes the builder's current position along with the bare name taken from the
	 * VariableName.
	 */
	public DataProvider getDataProvider(VariableName providerName)	throws ScriptExecutionException {
		try {
			return mBuilderState.getDataProvider(mBuilderState.getCurrentPosition(), providerName.getName());
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	public void setDataProvider(DataProvider provider)	throws ScriptExecutionException {
		try {
			mBuilderState.setDataProvider(provider);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	public InputStream getEmbeddedImage(String imageKey) throws ScriptExecutionException {
		try {
			return mBuilderState.getEmbeddedImage(imageKey);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	public Iterator<String> getEmbeddedImageNames() {
		return mBuilderState.getEmbeddedImageNames();
	}

    public Iterator<String> getDataProviderNames() {
		return mBuilderState.getDataProviderNames();
	}

	public void setEmbeddedImage(String imageKey, InputStream imageStream) throws ScriptExecutionException, IOException {
		try {
			mBuilderState.setEmbeddedImage(imageKey, imageStream);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A false result from the builder state becomes a ScriptExecutionException naming the key;
	 * MessageFormat treats single quotes specially, so any apostrophe added to this pattern must
	 * be doubled.
	 */
	public void removeEmbeddedImage(String imageKey) throws ScriptExecutionException {
		try {
			if (!mBuilderState.removeEmbeddedImage(imageKey)) {
				throw new ScriptExecutionException(MessageFormat.format("Remove embedded image failed. Image \"{0}\" not found.", imageKey));
			}
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	public ResourceProvider getResourceProvider() {
		return mResourceProvider;
	}

	/**
	 * Names without a forward or back slash are placed under "/targetFormatAttachments/", e.g.
	 * "logo.png" becomes "/targetFormatAttachments/logo.png", while "img/logo.png" is passed
	 * unchanged.
	 */
	public void setEmbeddedObject(String objectName, InputStream objectStream) throws ScriptExecutionException, IOException {
		try {
			String newName = null;
			if (objectName.contains("\\") || objectName.contains("/")) {
				newName = objectName;
			} else {
				newName = "/targetFormatAttachments/" + objectName;
			}
			mBuilderState.setEmbeddedObject(newName, objectStream);
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Looks the name up exactly as given, without the prefix setEmbeddedObject adds to bare names.
	 */
	public InputStream getEmbeddedObject(String objectName)	throws ScriptExecutionException {
		return mBuilderState.getEmbeddedObject(objectName);
	}

	public Iterator<String> getEmbeddedObjectNames() throws ScriptExecutionException {
		return mBuilderState.getEmbeddedObjectNames();
	}

	/**
	 * As with removeEmbeddedImage, a false result becomes a ScriptExecutionException naming the
	 * key.
	 */
	public void removeEmbeddedObject(String objectKey) throws ScriptExecutionException {
		try {
			if (!mBuilderState.removeEmbeddedObject(objectKey)) {
				throw new ScriptExecutionException(MessageFormat.format("Remove embedded object failed. Object \"{0}\" not found.", objectKey));
			}
		} catch (MTextFormatException e) {
			throw new ScriptExecutionException(e.getMessage(), e.getLocalizedMessage(), e);
		}
	}
}
