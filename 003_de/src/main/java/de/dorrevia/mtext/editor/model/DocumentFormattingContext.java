/*
 * Connects a script's formatting calls to a DocumentContentBuilder and the builder state taken
 * from it once, at construction. Fonts are converted both ways between java.awt.Font attributes
 * and the builder's FontData. Variables are read with resolveVariable and written by inserting SET
 * commands. Each paragraph start goes through autoStartParagraph and is then flagged with
 * setNewStyleParagraph. Embedded images, embedded objects and data providers are passed to the
 * state. Most builder calls that can throw MTextFormatException have it rethrown as
 * ScriptExecutionException, carrying the message, the localized message and the cause.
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

/**
 * Each instance serves one builder and keeps its own custom-data map and resource provider wrapper
 * for as long as it lives.
 */
class DocumentFormattingContext implements IDocumentFormattingContext
{
    private final DocumentContentBuilder mBuilder;
    /**
     * Captured from the builder in the constructor, so every later call works on this same state
     * object.
     */
    private final AbstractDocumentBuilderState mBuilderState;
    /**
     * Passed to insertString on each insertText call, so all text inserted through this context is
     * handled the same way.
     */
    private final boolean mUndoable;
    private final ResourceProviderImpl mResourceProvider;
    /**
     * A raw HashMap that starts empty; getCustomData hands it out by reference, so scripts share
     * and change this one instance.
     */
    private final Map mCustomMap;
    
    /**
     * The tab-less paragraph overloads pass this so the tab loop adds nothing, and the paragraph
     * ends up with no tab stops at all after removeAllTabStops.
     */
    private static final Tab[] EMPTY_TABS = new Tab[0];
    
    private static final AffineTransform IDENTITY = new AffineTransform();
    /**
     * One shared identity transform attribute, put into every Font that getCurrentFont builds.
     */
    private static final TransformAttribute IDENT_TX_ATTRIBUTE = new TransformAttribute(IDENTITY);
    
    DocumentFormattingContext(DocumentContentBuilder builder, IResourceProvider resProvider,
        boolean undoable)
    {
        mBuilder = builder;
        mBuilderState = builder.getState();
        mUndoable = undoable;
        // The raw document-store provider is wrapped once here and the same wrapper is returned by
        // every getResourceProvider call.
        mResourceProvider = new ResourceProviderImpl(resProvider);
        mCustomMap = new HashMap();
    }
    
    /**
     * Builds a new Font on each call from the state's current FontData, so changes made to the
     * returned Font do not reach the document; use setCurrentFont for that.
     */
    public Font getCurrentFont()
    {
        FontData font = mBuilderState.getCurrentFont();
        
        // create a new font object with attributes set
        Hashtable fontAttrs = new Hashtable(5, 0.9f);

        fontAttrs.put (TextAttribute.TRANSFORM, IDENT_TX_ATTRIBUTE);
        fontAttrs.put(TextAttribute.FAMILY, font.getFontName());
        // The point size is boxed as a Float, which is the value type TextAttribute.SIZE expects.
        fontAttrs.put(TextAttribute.SIZE, (float) font.getPointSize());

        fontAttrs.put(TextAttribute.WEIGHT, font.isBold()
            ? TextAttribute.WEIGHT_BOLD
            : TextAttribute.WEIGHT_REGULAR);
        fontAttrs.put(TextAttribute.POSTURE, font.isItalic()
            ? TextAttribute.POSTURE_OBLIQUE
            : TextAttribute.POSTURE_REGULAR);

        // Underline, sub/superscript, strikeout and reverse are only added when set, so a plain
        // font carries no entries for them.
        if (font.isUnderlined()) fontAttrs.put(TextAttribute.UNDERLINE,
            TextAttribute.UNDERLINE_ON);

        if (font.isSubscript()) fontAttrs.put(TextAttribute.SUPERSCRIPT,
            TextAttribute.SUPERSCRIPT_SUB);

        // This check runs after the subscript check, so a FontData flagged both ways yields
        // SUPERSCRIPT_SUPER because the second put replaces the first.
        if (font.isSuperscript()) fontAttrs.put(TextAttribute.SUPERSCRIPT,
                TextAttribute.SUPERSCRIPT_SUPER);

        if (font.isStrikeout()) fontAttrs.put(TextAttribute.STRIKETHROUGH,
            TextAttribute.STRIKETHROUGH_ON);

        // Reversed text is expressed as SWAP_COLORS = TRUE, the same key setCurrentFont reads
        // back.
        if (font.isReversed()) fontAttrs.put(TextAttribute.SWAP_COLORS, Boolean.TRUE);

        return new Font(fontAttrs);    
    }
    
    public Map getCustomData()
    {
        return mCustomMap;
    }

    /**
     * The numbered, named and named-plus-index overloads all build a VariableName and delegate
     * here to the VariableName overload; an index such as 3 is passed as the string "3".
     */
    public String getVariableValue(int variableNumber) throws ScriptExecutionException
    {
        return getVariableValue(VariableName.newVariableName(variableNumber));
    }

    public String getVariableValue(String variableName) throws ScriptExecutionException
    {
        return getVariableValue(VariableName.newVariableName(variableName, null));
    }

    public String getVariableValue(String variableName, int variableIndex)
        throws ScriptExecutionException
    {
        return getVariableValue(VariableName.newVariableName(variableName, Integer
            .toString(variableIndex)));
    }
    
    /**
     * Resolution is left to the builder state; a format failure reaches the script as
     * ScriptExecutionException.
     */
    public String getVariableValue(VariableName variableName) throws ScriptExecutionException
    {
        try
        {
            return mBuilderState.resolveVariable(variableName);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    /**
     * The text goes through the builder's line parser, whereas insertText hands the string
     * directly to the state's insertString.
     */
    public void insertAttributedText(String text) throws ScriptExecutionException
    {
        try
        {
            mBuilder.parseTextLine(text, null);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    public void insertParagraph() throws ScriptExecutionException
    {
        try
        {
            // Passes no alignment, KeepIndents.ALL and Integer.MIN_VALUE for both indents, unlike
            // the indent overload, which passes KeepIndents.NONE and the converted indents.
            mBuilderState.autoStartParagraph(null, true, KeepIndents.ALL, Integer.MIN_VALUE, 
                Integer.MIN_VALUE);
            // Every insertParagraph variant sets this flag after starting its paragraph.
            mBuilderState.setNewStyleParagraph(true);
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }        
    }

    public void insertParagraph(Alignment alignment) throws ScriptExecutionException
    {
        try
        {
            // Delegates with an empty tab array, so the new paragraph keeps its alignment but
            // loses all tab stops.
            insertParagraph(alignment, EMPTY_TABS);
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    public void insertParagraph(Alignment alignment, double leftIndent, double rightIndent,
        double firstIndent) throws ScriptExecutionException
    {
        try
        {
            insertParagraph(alignment, leftIndent, rightIndent, firstIndent, EMPTY_TABS);
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    /**
     * Any constant not listed falls back to ALIGN_LEFT; a null argument makes the enum switch
     * throw NullPointerException.
     */
    private ParagraphAlign convertAlignment(Alignment align)
    {
        switch(align)
        {
            case LEFT: return ParagraphAlign.ALIGN_LEFT;
            case JUSTIFY: return ParagraphAlign.ALIGN_JUSTIFY;
            case CENTER: return ParagraphAlign.ALIGN_CENTER;
            case RIGHT: return ParagraphAlign.ALIGN_RIGHT;
        }
        return ParagraphAlign.ALIGN_LEFT;
    }

    /**
     * The position is converted with Constants.mmToTwipsI. DECIMAL and the other listed alignments
     * map one-to-one, and an unlisted alignment falls back to a left tab.
     */
    private TabStop convertTab(Tab tab)
    {
        int modelPos = Constants.mmToTwipsI(tab.getPosition());
        switch(tab.getAlignment())
        {
            case LEFT: return new TabStop(modelPos, TabStop.LEFT);
            case RIGHT: return new TabStop(modelPos, TabStop.RIGHT);
            case CENTER: return new TabStop(modelPos, TabStop.CENTERED);
            case DECIMAL: return new TabStop(modelPos, TabStop.DECIMAL);        
        }
        return new TabStop(modelPos, TabStop.LEFT);
    }
    
    public void insertParagraph(Alignment alignment, double leftIndent, double rightIndent,
        double firstIndent, Tab[] tabs) throws ScriptExecutionException
    {
        try
        {
            int leftIndentI = Constants.mmToTwipsI(leftIndent);
            int rightIndentI = Constants.mmToTwipsI(rightIndent);
            
            // The converted left and right indents are passed to autoStartParagraph here and are
            // set again on the returned paragraph below; the first-line indent is only applied
            // afterwards.
            Paragraph newPara = mBuilderState.autoStartParagraph(convertAlignment(alignment), 
                true, KeepIndents.NONE, 
                leftIndentI, rightIndentI);

            newPara.setLeftIndent(leftIndentI);
            newPara.setRightIndent(rightIndentI);
            newPara.setFirstLineIndent(Constants.mmToTwipsI(firstIndent));

            // The given tabs replace any tab stops already on the paragraph rather than being
            // added to them, and they are added in array order; a null array throws
            // NullPointerException at tabs.length.
            newPara.removeAllTabStops();
            for (int i = 0; i < tabs.length; i++) newPara.addTabStop(convertTab(tabs[i]));

            mBuilderState.setNewStyleParagraph(true);

        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }        
    }

    public void insertParagraph(Alignment alignment, Tab[] tabs) throws ScriptExecutionException
    {
        try
        {
            // Keeps the indents as in the plain insertParagraph, while alignment and tabs come
            // from the arguments.
            Paragraph newPara = mBuilderState.autoStartParagraph(convertAlignment(alignment), 
                true, KeepIndents.ALL, Integer.MIN_VALUE, Integer.MIN_VALUE);
            
            newPara.removeAllTabStops();
            for (int i = 0; i < tabs.length; i++) newPara.addTabStop(convertTab(tabs[i]));
            mBuilderState.setNewStyleParagraph(true);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }        
    }

    public void insertText(String text) throws ScriptExecutionException
    {
        try
        {
            mBuilderState.insertString(text, mUndoable);

        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    public void insertVariable(String variableName) throws ScriptExecutionException
    {
        try
        {
            // The variable is inserted as a reference with a null second argument, rather than its
            // resolved value being written as text.
            mBuilderState.insertVariable(VariableName.newVariableName(variableName, null), null);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    /**
     * Turns the Font into a set mask and a clear mask and applies them to a copy of the current
     * FontData, so any style this Font lacks is switched off rather than kept.
     */
    public void setCurrentFont(Font font) throws ScriptExecutionException
    {
        try
        {
            // convert to FontData
            FontData currentFont = mBuilderState.getCurrentFont();

            // Bits used: 1 bold, 2 italic, 4 underline, 8 reversed, 0x20 subscript, 0x40
            // superscript, 0x100 strikeout; these match the flags getCurrentFont reads.
            int attrset = 0;
            if (font.isBold())
                attrset |= 1;
            if (font.isItalic())
                attrset |= 2;
            Map attributes = font.getAttributes();
            // Any UNDERLINE entry counts, whatever its value, while strikeout and reverse must
            // hold exactly STRIKETHROUGH_ON or TRUE.
            if (attributes.containsKey(TextAttribute.UNDERLINE))
                attrset |= 4;
            Object superAttr = attributes.get(TextAttribute.SUPERSCRIPT);
            // Only an Integer value is compared, so a missing or differently typed SUPERSCRIPT
            // entry sets neither bit.
            if (superAttr instanceof Integer)
            {
                if (TextAttribute.SUPERSCRIPT_SUPER.equals(superAttr))
                    attrset |= 0x40;

                if (TextAttribute.SUPERSCRIPT_SUB.equals(superAttr))
                    attrset |= 0x20;
            }
            if (TextAttribute.STRIKETHROUGH_ON.equals(attributes.get(TextAttribute.STRIKETHROUGH)))
                attrset |= 0x100;
            if (Boolean.TRUE.equals(attributes.get(TextAttribute.SWAP_COLORS)))
                attrset |= 8;
            
            // clear every style bit that is not set
            int attrclr = 4095 - attrset;

            // The Font's name is passed in two argument positions and its family in another; the
            // float size comes from getSize2D.
            FontData newFont = currentFont.getModified(font.getFontName(), font.getFamily(), font
                             .getFontName(), font.getSize2D(), 0, 0, null, null, attrset, attrclr,
                null, null);

            // set the new font
            mBuilderState.setCurrentFont(mBuilderState.getCurrentFontNr(), newFont);

        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }

    public void setVariableValue(int variableNumber, String value) throws ScriptExecutionException
    {
        setVariableValue(VariableName.newVariableName(variableNumber), value);
    }

    public void setVariableValue(String variableName, int variableIndex, String value)
        throws ScriptExecutionException
    {
        setVariableValue(VariableName.newVariableName(variableName, Integer
            .toString(variableIndex)), value);
    }

    public void setVariableValue(String variableName, String value)
        throws ScriptExecutionException
    {
        setVariableValue(VariableName.newVariableName(variableName, null), value);
    }

    /**
     * The three convenience overloads build the VariableName and land here. The value is assigned
     * by inserting a SET arithmetic command through the state.
     */
    public void setVariableValue(VariableName variableName, String value)
        throws ScriptExecutionException
    {
        try
        {
            mBuilderState.insertArithmeticCommand(MTextCommand.SET, variableName, value, null);

        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex); 
        }
    }
    
    public DataProvider getDataProvider(String providerName) 
        throws ScriptExecutionException
    {
        // The name string is turned into a data-provider name, not a plain variable name, before
        // lookup.
        return getDataProvider(VariableName.newDataProviderName(providerName));
    }
    
    public DataProvider getDataProvider(VariableName providerName) 
        throws ScriptExecutionException
    {
        try
        {
            // Lookup is done at the state's current position, so the same name can give different
            // providers at different points in the document.
            return mBuilderState.getDataProvider(
              mBuilderState.getCurrentPosition(), 
              providerName.getName());
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
        }        
    }
    
    public void setDataProvider(DataProvider dataProvider) 
        throws ScriptExecutionException
    {
        try
        {
            mBuilderState.setDataProvider(dataProvider);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
        }
    }
    
    public InputStream getEmbeddedImage(String name) throws ScriptExecutionException
    {
        try
        {
            // The stream comes straight from the state; this method does not close it.
            return mBuilderState.getEmbeddedImage(name);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
        }        
    }
    
    /**
     * Unlike most other methods here, this and getDataProviderNames call the state without
     * catching MTextFormatException.
     */
    public Iterator<String> getEmbeddedImageNames()
    {
        return mBuilderState.getEmbeddedImageNames();
    }
    
    public Iterator<String> getDataProviderNames()
    {
        return mBuilderState.getDataProviderNames();
    }
    
    public void setEmbeddedImage(String name, InputStream imageData) throws
        ScriptExecutionException, IOException
    {
        try
        {
			mBuilderState.setEmbeddedImage(name, imageData);
			
		} catch (MTextFormatException ex)
		{
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
		}
    }
    
    public void removeEmbeddedImage(String name) throws ScriptExecutionException
    {
        try
        {
			// A false result means the image was not found, and is reported as a
			// ScriptExecutionException that names the image.
			if (!mBuilderState.removeEmbeddedImage(name))
            {
                throw new ScriptExecutionException(
                  MessageFormat.format("Remove embedded image failed. Image \"{0}\" not found.", name));
            }
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
        }
    }
    
    public ResourceProvider getResourceProvider()
    {
        return mResourceProvider;
    }
    
    public void setEmbeddedObject(String name, InputStream objectData) 
        throws ScriptExecutionException, IOException
    {
        try
        {
            String newName = null;
            // A name holding a slash or backslash is kept as a path; a bare name gets a prefix, so
            // "logo.png" is stored as "/targetFormatAttachments/logo.png" while "a/logo.png" is
            // stored unchanged.
            if ((name.contains("\\")) || (name.contains("/")))
            {
                newName = name;
                
            } else
            {
                newName = "/targetFormatAttachments/" + name;
            }

            mBuilderState.setEmbeddedObject(newName, objectData);
            
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
        }
    }
    
    /**
     * Lookup uses the name exactly as given, without the prefix setEmbeddedObject adds, so a bare
     * name stored earlier must be fetched by its prefixed path.
     */
    public InputStream getEmbeddedObject(String name) throws ScriptExecutionException
    {
        return mBuilderState.getEmbeddedObject(name);
    }
    
    public Iterator<String> getEmbeddedObjectNames() throws ScriptExecutionException
    {
        return mBuilderState.getEmbeddedObjectNames();
    }
    
    public void removeEmbeddedObject(String name) throws ScriptExecutionException
    {
        try
        {
            // A false result means no object had that name, and is reported as a
            // ScriptExecutionException that names it.
            if (!mBuilderState.removeEmbeddedObject(name))
            {
                throw new ScriptExecutionException(
                  MessageFormat.format("Remove embedded object failed. Object \"{0}\" not found.", name));
            }
        } catch (MTextFormatException ex)
        {
            throw new ScriptExecutionException(ex.getMessage(), ex.getLocalizedMessage(), ex);
        }        
    }    
}
