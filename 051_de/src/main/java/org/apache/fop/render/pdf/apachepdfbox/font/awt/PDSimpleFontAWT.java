package org.apache.fop.render.pdf.apachepdfbox.font.awt;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.Map;

import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * PDSimpleFont wrapper extending AWTFontEmulation
 */
public abstract class PDSimpleFontAWT extends PDFontAWT implements FontUtils.EncodingEntryHandler
{
    public static final char SPACE_CHARACTER = ' ';
    public static final String GLYPH_NAME_UNKNOWN = ".notdef";

    // Instance variables....
    protected GlyphNameMapping mNameMapping = null;




    /**
     * Creates an emulation of the specified PDFont
     *
     * @param pdFont PDFont to create emulation for
     */
    public PDSimpleFontAWT(PDSimpleFont pdFont)
    {
        // The parent constructor has already created mCharMapping, which processFontEncodingEntry
        // writes to.
        super(pdFont);

        mNameMapping = new GlyphNameMapping();
        // Must follow the creation of mNameMapping, because each encoding entry adds to it.
        buildGlyphsMapping();
    }

    @Override
    public void dispose()
    {
        super.dispose();

        mNameMapping = null;
    }

    protected PDSimpleFontAWT(PDSimpleFontAWT original, float sizeValue)
    {
        super(original, sizeValue);

        // The mapping is not rebuilt for a derived size. Names added at any size are visible to
        // all of them.
        mNameMapping = original.mNameMapping; //share mapping
    }

    private void buildGlyphsMapping()
    {
        FontUtils.processFontEncoding((PDSimpleFont)mPDFont, this);
    }

    @Override
    public void processFontEncodingEntry(int code, Character character, String encodingGlyphName) throws IOException
    {
        //first add unicode mapping determined by encoding
        if(character != null)
        {
            // The Unicode mapping is added even when the font turns out to have no glyph for the
            // code.
            addMapping(code, character.charValue());
        }

        //test if glyph name is known
        final PDSimpleFont simpleFont = (PDSimpleFont)mPDFont;
        String glyphName = encodingGlyphName;
        if(simpleFont.hasGlyph(glyphName)) ; //OK glyph name is known, use it
        else
        {
            //name is not known, try alternative approaches

            //This MAY be a symbol font, lets try 0xF000|code with unicode scheme "uni[1][2][3][4]"
            glyphName = simpleFont.isSymbolic() ? tryRemappedSymbol(simpleFont, code) : null;

            //If the glyph name is still not known, generate name from character code
            if(glyphName == null)
            {
                // codeToName stores its result in mNameMapping itself, so that name stays cached
                // even when the check below rejects it.
                glyphName = codeToName(code);
                if(!simpleFont.hasGlyph(glyphName)) glyphName = null; //if string has been generated, test it again ...
            }
        }

        //try to add recognized name
        if(glyphName != null) addMapping(code, glyphName); // if here and still not known, this glyph is probably unusable
    }

    /**
     * Remaps 'code' to names of the form "uniXXXX" for the offsets 0xF000 to 0xF300 (step 0x100).
     * Returns the first name the font has a glyph for, or null if none is known.
     */
    private String tryRemappedSymbol(PDSimpleFont simpleFont, int code) throws IOException
    {
        // For example, code 0x41 tries uniF041, uniF141, uniF241 and uniF341, in that order.
        if(code > 0xFF) return null; //only single-byte codes are remapped
        for(int offset = 0xF000 ; offset <= 0xF300 ; offset += 0x100)
        {
            final String charName = String.format("uni%04X", offset | code); //OK we have sort of uniXXXX glyph name now ...
            if(simpleFont.hasGlyph(charName)) return charName;
        }

        return null;
    }

    @Override
    public String getPSName()
    {
        try {
            String nameValue = ((PDSimpleFont)mPDFont).getFontBoxFont().getName();
            // A null name from the embedded program falls back to the PDF font name.
            if(nameValue == null) nameValue = ((PDSimpleFont)mPDFont).getName(); //try use name assigned to the font from PD hierarchy

            return stringToPSName(nameValue);

        } catch (IOException e) {
            throw new RuntimeException("Failed to obtain postscript font name.", e);
        }
    }

    protected int nameToCode(String glyphName)
    {
        //try from cache
        Integer code = mNameMapping.get(glyphName);
        if(code == null)
        {
            //not found, try to obtain from font
            final Map<String, Integer> nameToCode = ((PDSimpleFont)mPDFont).getEncoding().getNameToCodeMap();
            code = nameToCode.get(glyphName);
            // Throws when the encoding has no code for the name. Nothing is cached in that case.
            if(code == null) throw new FontRuntimeException("Unable to determine a code for character '" + glyphName + "'.");

            //store cache
            addMapping(code, glyphName);
        }

        return code;
    }

    protected char nameToChar(String glyphName)
    {
        final int code = nameToCode(glyphName);
        return codeToChar(code);
    }

    protected String codeToNameInternal(int code)
    {
        final Encoding encoding = ((PDSimpleFont)mPDFont).getEncoding();
        return encoding.getName(code);
    }

    protected String charToNameInternal(char character)
    {
        String glyphName = null;

        final char[] source = {character};
        glyphName = getGlyphList().sequenceToName(new String(source));

        //if name is not known, then more likely to be from undefined area
        if(glyphName == null) glyphName = String.format("uni%04X", (int)(character)); //unknown glyph name will be generated with unicode prefix as a result of this call

        return glyphName;
    }

    protected String charToName(char character)
    {
        final int code = charToCode(character);

        return codeToName(code);
    }

    protected String codeToName(int code)
    {
        //try from cache
        String glyphName = mNameMapping.get(code);
        if(glyphName == null)
        {
            //not found, try to obtain from font
            glyphName = codeToNameInternal(code);
            // A null name or ".notdef" falls back through the character. This may allocate a
            // private-use character for the code.
            if(isUnknownGlyph(glyphName))
            {
                //not known name, determine character to name
                final char character = codeToChar(code);
                glyphName = charToNameInternal(character);
            }

            //store to cache
            addMapping(code, glyphName);
        }

        return glyphName;
    }

    protected boolean isUnknownGlyph(String glyphName)
    {
        return glyphName == null ? true : glyphName.equals(GLYPH_NAME_UNKNOWN);
    }

    protected GlyphList getGlyphList()
    {
        return ((PDSimpleFont)mPDFont).getGlyphList();
    }

    @Override
    public boolean canDisplay(int code)
    {
        try {
            final String charName = codeToName(code);
            return canDisplay(charName);

        } catch (FontRuntimeException e) {
            //codeToName might fail if a code cannot be mapped
            return false;
        }
    }

    public boolean canDisplay(String charName)
    {
        try {
            return charName == null ? false : ((PDSimpleFont)mPDFont).hasGlyph(charName);

        } catch (IOException e)
        {
            return false;
        }
    }

    @Override
    protected GeneralPath getGlyphPath(int code)
    {
        try {
            final String charName = codeToName(code);
            // A code with no name yields an empty path instead of failing.
            final GeneralPath path = charName == null ? new GeneralPath() : (GeneralPath)((PDSimpleFont)mPDFont).getPath(charName).clone();
            path.transform(mPathTransform);
            return path;

        } catch (IOException e) {
            throw new RuntimeException("Failed to obtain glyph path.", e);
        }
    }

    public void addMapping(int code, String glyphName)
    {
        mNameMapping.addMapping(code, glyphName);
    }
}
