package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.fop.pcl.PCLCodepage;
import de.dorrevia.mtext.fop.pcl.command.PCLFontControl;
import de.dorrevia.mtext.fop.pcl.command.PCLFontId;
import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLCommand;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLLabel;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLSelectFontPrimary;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLSelectFontSecondary;
import de.dorrevia.mtext.fop.pcl.command.hpgl.HPGLStandardFontDefinition;
import de.dorrevia.mtext.fop.render.pcl.fonts.EmbedInfoKey;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLPrinterFont;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontAwtRaster;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontScalable;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLSoftFontTtfScalable;
import de.dorrevia.mtext.fop.render.pcl.fonts.PCLTypeface;
import de.dorrevia.mtext.fop.render.pcl.fonts.SoftFontCollectionAwtRaster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.FontUtil;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.combined.CombinedFont;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.util.CharUtilities;

/**
 * Provides basic functionality for PCL and HPGL2 font embedding.
 */
public class PCLRenderUtil
{
    private int mSoftFontIdx = 1024;
    private final Map<EmbedInfoKey, Integer> mEmbeddedFonts = new LinkedHashMap<EmbedInfoKey, Integer>();

    /**
     * Ids of embedded fonts that have been made permanent.
     */
    private final Set<Integer> mPermanentFontIDs = new LinkedHashSet<Integer>();

    /**
     * The last character code of the soft font raster that has been added to the embedded font table
     */
    private final Map<EmbedInfoKey, Integer> mEmbeddedFontsLastAddedCode = new LinkedHashMap<EmbedInfoKey, Integer>();
    private final Map<EmbedInfoKey, Integer> mEmbeddedFontsBackup = new LinkedHashMap<EmbedInfoKey, Integer>();
    private final Set<Integer> mPermanentFontIDsBackup = new LinkedHashSet<Integer>();
    private final Map<EmbedInfoKey, Integer> mEmbeddedFontsLastAddedCodeBackup = new LinkedHashMap<EmbedInfoKey, Integer>();

    public void embed(PCLTypeface pclFont, int size, OutputStream out) throws IOException
    {
        this.embed(pclFont, size, out, (Collection<PCLCodepage>)null);
    }
    
    public void embed(PCLTypeface pclFont, int size, OutputStream out
                    , PCLCodepage[] embedCodepages) throws IOException
    {
        this.embed(pclFont, size, out, Arrays.asList(embedCodepages));
    }

    /**
     * Embeds the font for the specified codepages into the specified OutputStream.
     * @param pclFont the PCL typeface to embed. 
     * @param size the size of the characters in millipoints.
     * @param out an OutputStream where the embedded font data is stored.
     * @param embedCodepages the codepages to embed or null to embed all codepages of the font.
     * @throws IOException in case of I/O errors with the PCL generator.
     */
    public void embed(PCLTypeface pclFont, int size, OutputStream out
                    , Collection<PCLCodepage> embedCodepages) throws IOException
    {
        Collection<PCLCodepage> codepages = embedCodepages == null ? pclFont.getCodepages(size) 
                        : embedCodepages;

        for (PCLCodepage codepage : codepages)
        {
            if (codepage == null) continue;

            pclFont.setCodepage(size, codepage);
            
            EmbedInfoKey key = pclFont.createEmbedInfoKey(size);
            
            if (key != null)
            {
                Integer fontId = mEmbeddedFonts.get(key);
                if (fontId == null)
                {
                    boolean isEmbedded = pclFont.embed(size, out, mSoftFontIdx);
                    
                    if (isEmbedded)
                    {
                        fontId = mSoftFontIdx;
                        mEmbeddedFonts.put(key, fontId);
                        if (pclFont instanceof PCLSoftFontAwtRaster)
                        {
                            PCLSoftFontAwtRaster sfTtfRaster = (PCLSoftFontAwtRaster)pclFont;
                            mEmbeddedFontsLastAddedCode.put(key, sfTtfRaster.getLastCode(size));
                        }

                        mSoftFontIdx++;
                    }
                }
            }
        }
    }

    /**
     * Returns the soft font ID for the specified PCL typeface.
     * <p>
     * If the typeface provides no embed information key, its built-in font ID is returned.
     * <p>
     * NOTE: It is assumed that embed(PCLTypeface, int, OutputStream, ...) was called before for the
     * specified typeface.
     * @param pclFont the PCL typeface for which the soft font ID should be returned
     * @param size the size of the soft font 
     * @param codepage the soft font current code page
     * @return the soft font ID
     * @throws FontRuntimeException if the soft font ID is not found in the current table
     * @throws IOException in case of I/O errors
     */
    public int getSoftFontID(PCLTypeface pclFont, int size, PCLCodepage codepage) throws IOException
    {
        pclFont.setCodepage(size, codepage);
        
        EmbedInfoKey key = pclFont.createEmbedInfoKey(size);
        Integer fontID = key == null ? Integer.valueOf(pclFont.getFontId(size))
                        : mEmbeddedFonts.get(key);
        if (fontID == null)
        {
            throw new FontRuntimeException("Failed to find font ID for PCL font '" + key
                            + "' with size " + size);
        }
        
        return fontID.intValue();
    }
    
    public ArrayList<PCLCodepage> detectCodepages(PCLDocumentHandler documentHandler, Typeface typeface
                    , String fontName, final int fontSize, StringBuilder text
                    , boolean[] newCharsWritten, Character replacement) throws IOException
    {
        ArrayList<PCLCodepage> charactersCodepages = new ArrayList<PCLCodepage>();

        if (text.length() > 0)
        {
            PCLGenerator gen = documentHandler.getGeneratorToEmbedFonts();
            boolean newCharsAdded = false;

            Typeface mainFont = CombinedFont.extractMainFont(typeface);
            if (!(mainFont instanceof PCLTypeface))
            {
                throw new FontRuntimeException("Font '" + fontName 
                                + "' is not properly configured! Assigned font '" 
                                + mainFont.getFontName() + "' (" 
                                + mainFont.getClass().getName()
                                + ") cannot be use as a pcl font.");
            }
            final PCLTypeface mainPCLFont = (PCLTypeface)mainFont;
            PCLSoftFontAwtRaster alternateFont
                            = (PCLSoftFontAwtRaster)CombinedFont.extractAlternateFont(typeface);
            
            PCLCodepage[] codepages = null;
            codepages = addMissingCharsAndReturnCodepages(mainPCLFont, alternateFont, text, fontSize
                            , mainPCLFont.getCodepage(fontSize), mainPCLFont.getCodepages(fontSize)
                            , fontName, replacement);

            if (mainPCLFont.embeddable())
            {
                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                this.embed(mainPCLFont, fontSize, temp, codepages);
                newCharsAdded |= this.writeNewlyAddedSoftFontCharacters(mainPCLFont, fontSize
                                                                      , temp, codepages);
                writeTempStreamToGenerator(temp, gen);
            }

            Collections.addAll(charactersCodepages, codepages);

            if (alternateFont != null && alternateFont.getFirstCode(fontSize)
                                                    <= alternateFont.getLastCode(fontSize))
            {
                ByteArrayOutputStream temp = new ByteArrayOutputStream();
                this.embed(alternateFont, fontSize, temp);
                newCharsAdded |= this.writeNewlyAddedSoftFontCharacters(alternateFont
                                                                      , fontSize, temp, null);
                writeTempStreamToGenerator(temp, gen);
            }

            if (newCharsAdded && newCharsWritten != null && newCharsWritten.length > 0)
            {
                newCharsWritten[0] = true;
            }
        }
        
        return charactersCodepages;
    }

    private void writeTempStreamToGenerator(ByteArrayOutputStream temp, PCLGenerator gen)
                    throws IOException
    {
        temp.flush();

        if (temp.size() > 0)
        {
            boolean genHpglMode = gen.mHpglMode;
            if (genHpglMode) gen.enterPCLMode(false);

            temp.writeTo(gen.getOutputStream());
            
            if (genHpglMode) gen.enterHPGL2Mode(false);
        }
    }
    
    /**
     * Add all characters missing in PCL font to a font collection and returns applicable codepages.
     * @param mainFont the main PCL font collection object.
     * @param alternateFont the alternate PCL font collection object.
     * @param text a StringBuilder instance with text. The method may change some characters using
     *            replacement chars. This param is introduced to support character replacement
     *            without having to change the font functionality.
     * @param intSize the size of raster characters.
     * @param currentCodepage currently selected codepage.
     * @param availableCodepages collection value with available codepages.
     * @param fontName font name for which a codepage is need.
     * @param replacementChar the replacement character.
     * @return array with character codepages; an entry is null if the character is taken from the
     *         alternate font.
     */
    public static PCLCodepage[] addMissingCharsAndReturnCodepages(PCLTypeface mainFont
                    , PCLSoftFontAwtRaster alternateFont, StringBuilder text, int intSize
                    , PCLCodepage currentCodepage, Collection<PCLCodepage> availableCodepages
                    , String fontName, Character replacementChar)
    {
        if (mainFont instanceof PCLSoftFontAwtRaster)
        {
            PCLSoftFontAwtRaster softFont = (PCLSoftFontAwtRaster)mainFont;
            
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (softFont.hasChar(c, intSize))
                {
                    softFont.addChar(c, intSize);
                }
            }
        }

        PCLCodepage[] codepages = getCodepage(text.toString(), currentCodepage, availableCodepages);
        
        if (mainFont instanceof PCLPrinterFont || mainFont instanceof PCLSoftFontTtfScalable) 
        {
            // mark the characters the main font does not have
            boolean missingChars = false;
            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (!mainFont.hasChar(c, intSize))
                {
                    if (!missingChars && codepages.length == 1 && text.length() > 1)
                    {
                        PCLCodepage textCodePage = codepages[0];
                        codepages = new PCLCodepage[text.length()];
                        Arrays.fill(codepages, textCodePage);
                        missingChars = true;
                    }
                    codepages[i] = null;
                }
            }
        }
        
        for (int i = 0; i < codepages.length; i++)
        {
            if (codepages[i] == null)
            {
                // check if alternate font has the character
                char c = text.charAt(i);
                if (alternateFont != null && alternateFont.hasChar(c, intSize))
                {
                    alternateFont.addChar(c, intSize);
                }
                else
                {
                    Character replacement = FontUtil.getReplacementCharacter(c, replacementChar
                                    , intSize, new FontUtil.CharProvider[] { mainFont, alternateFont });
                    if (replacement == null)
                    {
                        // no appropriate replacement found
                        if (mainFont instanceof PCLPrinterFont)
                        {
                            // printer's font has fixed code pages -> proper code page NOT found
                            throw new FontRuntimeException("The suitable code page for character '"
                                            + c + "' (0x" + Integer.toHexString(c)
                                            + ") of the font '" + fontName
                                            + "' not found and a replacement"
                                            + " character is not configured."
                                            + " Cannot render the text '" + text.toString() + "'");
                        }
                        throw FontRuntimeException.missingCharacter(fontName, c, text.toString());
                    }
                    
                    // check if the main font has the replacement
                    boolean hasChar = mainFont.hasChar(replacement, intSize);
                    if (hasChar)
                    {
                        // suitable replacement found
                        if (mainFont instanceof PCLPrinterFont)
                        {
                            // printer fonts: check codepage for proper support
                            codepages[i] = getCodepage(replacement.toString(), currentCodepage
                                            , availableCodepages)[0];
                            
                            if (codepages[i] == null)
                            {
                                // printer's font has fixed code pages
                                // and proper code page NOT found
                                throw new FontRuntimeException(
                                                "The suitable code page for"
                                                + " replacement character '" + replacement + "' (0x"
                                                + Integer.toHexString(replacement.charValue())
                                                + ") of the font '" + fontName + "' not found.");
                            }
                        }
                        else
                        {
                            // other fonts: use the current codepage of the main font
                            codepages[i] = mainFont.getCodepage(intSize);
                            if (mainFont instanceof PCLSoftFontAwtRaster)
                            {
                                // an appropriate font character should be added the main font
                                ((PCLSoftFontAwtRaster)mainFont)
                                                .addChar(replacement.charValue(), intSize);
                            }
                        }
                    }
                    else if (alternateFont != null)
                    {
                        hasChar = alternateFont.hasChar(replacement, intSize);
                        if (hasChar)
                        {
                            // an appropriate font character should be added the alternate font
                            alternateFont.addChar(replacement.charValue(), intSize);
                        }
                    }

                    if (!hasChar)
                    {
                        // no appropriate replacement found
                        throw FontRuntimeException.missingReplacementCharacter(fontName, c
                                        , replacement, text.toString());
                    }

                    // replace char
                    text.setCharAt(i, replacement);
                }
            }
        }

        return codepages;
    }

    /**
     * Checks which characters of the string cannot be encoded with the specified codepage.
     * @param text string with text.
     * @param cp tested codepage.
     * @return positions of all chars for which a character substitution is made, or null if the
     *         text cannot be encoded with the codepage.
     */
    private static ArrayList<Integer> checkCodepage(String text, PCLCodepage cp)
    {
        java.util.ArrayList<Integer> result = new java.util.ArrayList<Integer>();
        try
        {
            byte[] encoded = cp.encodeString(text);
            if (cp.toString().startsWith("kwDynamicCharset"))
            {
                for (int i = 0, c = encoded.length; i < c; i++)
                {
                    if (encoded[i] == '\u0000')
                    {
                        result.add(i);
                    }
                }
            }
            else
            {
                for (int i = 0, c = encoded.length; i < c; i++)
                {
                    if (encoded[i] == '?' && text.charAt(i) != '?')
                    {
                        result.add(i);
                    }
                }
            }
            return result;
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    public static PCLCodepage[] getCodepage(String text, PCLCodepage codepage
                    , Collection<PCLCodepage> available)
    {
        Iterator<PCLCodepage> iter = available.iterator();
        if (codepage == null)
        {
            if (iter.hasNext())
            {
                codepage = iter.next();
            } else
            {
                // Set default codepage if none was used before
                codepage = PCLCodepage.ISO8859_1;
            }
        }
        ArrayList<Integer> lastUknownCharsPosition = checkCodepage(text, codepage);
        if (!(available.contains(codepage) && lastUknownCharsPosition != null
                        && lastUknownCharsPosition.isEmpty()))
        {
            boolean cpFound = false;

            while (iter.hasNext())
            {
                PCLCodepage cp = iter.next();
                if (cp == codepage)
                {
                    continue;
                }
                ArrayList<Integer> currentUknownChars = checkCodepage(text, cp);
                if (currentUknownChars == null)
                {
                    continue;
                }

                if (currentUknownChars.isEmpty())
                {
                    codepage = cp;
                    cpFound = true;
                    break;
                }

                if (lastUknownCharsPosition == null
                                || lastUknownCharsPosition.size() > currentUknownChars.size())
                {
                    lastUknownCharsPosition = currentUknownChars;
                    codepage = cp;
                }
            }
            if (!cpFound)
            {
                if (text.length() == 1)
                {
                    return new PCLCodepage[] { null };
                }

                PCLCodepage[] charactersCodepages = new PCLCodepage[text.length()];
                Arrays.fill(charactersCodepages, codepage);
                if (lastUknownCharsPosition != null)
                {
                    for (Integer charPos : lastUknownCharsPosition)
                    {
                        PCLCodepage[] unknownCharCodepage = getCodepage(
                                        text.substring(charPos, charPos + 1), codepage, available);

                        if (unknownCharCodepage[0] == null)
                        {
                            charactersCodepages[charPos] = null;
                        } else
                        {
                            charactersCodepages[charPos] = unknownCharCodepage[0];
                        }
                    }
                }

                return charactersCodepages;
            }
        }

        return new PCLCodepage[] { codepage };
    }

    /**
     * Returns a map with information on the last font characters that has been added to the font
     * table. The table key is an identification object for the font, the table value is the code
     * of the last added character.
     * <p>
     * The results from this method have influence only for soft font raster instances.
     * @return a map that maintains information on last font embedded characters.
     */
    public Map<EmbedInfoKey, Integer> getEmbeddedFontsLastAddedCode()
    {
        return mEmbeddedFontsLastAddedCode;
    }

    /**
     * Writes all new characters added to the specified soft font raster to the specified
     * OutputStream.
     * @param pclTypeface a PCL typeface with new character definitions.
     * @param size the font size in millipoints for witch characters information are written to the
     *            destination OutputStream.
     * @param out the destination OutputStream.
     * @param embedCodepages the codepages to check or null to check all codepages of the font.
     * @return true if at least one character is written out of the specified OutputStream else
     *         false.
     * @throws IOException in case of I/O errors with the PCL generator.
     */
    public boolean writeNewlyAddedSoftFontCharacters(PCLTypeface pclTypeface, int size
                    , OutputStream out, PCLCodepage[] embedCodepages) throws IOException
    {
        if (!(pclTypeface instanceof PCLSoftFontAwtRaster)) return false;
        
        PCLSoftFontAwtRaster softFont = (PCLSoftFontAwtRaster)pclTypeface;
        boolean hasWrittenSomething = false;

        Collection<PCLCodepage> codepages = embedCodepages == null ? pclTypeface.getCodepages(size)
                        : Arrays.asList(embedCodepages);

        for (PCLCodepage codepage : codepages)
        {
            if (codepage == null) continue;
            
            pclTypeface.setCodepage(size, codepage);
            
            int firstCode = softFont.getFirstCode(size);
            int lastCode = softFont.getLastCode(size);
            EmbedInfoKey key = softFont.createEmbedInfoKey(size);
            int lastAddedCode = mEmbeddedFontsLastAddedCode.containsKey(key) ? mEmbeddedFontsLastAddedCode.get(key) : 0;
            
            if (lastAddedCode < lastCode)
            {
                // soft font raster with new characters
                out.write(0x1B);
                
                String cmd = "*c" + getSoftFontID(softFont, size, codepage) + "D";
                out.write(cmd.getBytes("US-ASCII"));

                lastAddedCode++;

                for (int i = lastAddedCode; i <= lastCode; i++)
                {
                    PCLSoftFont softFontCommand = softFont.getSoftFont(size).getSoftFontCommand();
                    PCLSoftFont.PCLCharacter pclChar = softFontCommand.getCharacters()[i - firstCode];
                    pclChar.save(out);
                }

                mEmbeddedFontsLastAddedCode.put(key, lastCode);

                hasWrittenSomething = true;
            }
        }

        return hasWrittenSomething;
    }
    
    /**
     * Selects either the primary or the secondary font and codepage to the specified generator.
     * @param gen the generator to which the font and codepage selection command are written.
     * @param codepage the codepage for the selected font.
     * @param alternateFont false if the current font is the first one or true if if is the second
     *            one.
     * @throws IOException in case of I/O errors with the PCL generator.
     */
    public void selectFontAndCodePage(PCLGenerator gen, PCLCodepage codepage, boolean alternateFont
                    , PCLTypeface pclFont, int size, boolean hpglMode, FontTriplet triplet)
                    throws IOException
    {
        if (alternateFont)
        {
            int fontID = getSoftFontID(pclFont, size, codepage);

            if (hpglMode)
            {
                HPGLCommand command = new HPGLSelectFontSecondary(fontID);
                gen.setSecondaryHpglFont(command.getCommandAsString());
            }
            else
            {
                gen.setSecondaryPclFont(")" + fontID + "X");
            }
            selectAlternateFont(hpglMode, gen);
        }
        else
        {
            if (hpglMode)
            {
                if (pclFont.embeddable())
                {
                    StringBuilder sb = new StringBuilder();

                    if (pclFont instanceof PCLSoftFontScalable)
                    {
                        HPGLCommand fontAttr;
                        if (pclFont.isProportional())
                        {
                            double pointSize = size / 1000.0;
                            fontAttr = new HPGLStandardFontDefinition(
                                    EnumSet.of(HPGLStandardFontDefinition.Characteristic.HEIGHT),
                                    new Object[] {pointSize});
                        }
                        else
                        {
                            double pitch = pclFont.getPitch(size);
                            fontAttr = new HPGLStandardFontDefinition(
                                            EnumSet.of(HPGLStandardFontDefinition.Characteristic.PITCH),
                                            new Object[] {pitch});
                        }
                        sb.append(fontAttr.getCommandAsString() + PCLGenerator.HPGL_COMMAND_TERMINATOR);
                    }

                    int fontID = getSoftFontID(pclFont, size, codepage);
                    HPGLCommand command = new HPGLSelectFontPrimary(fontID);
                    sb.append(command.getCommandAsString());

                    gen.setPrimaryHpglFont(sb.toString());
                }
                else
                {
                    HPGLCommand command = new HPGLStandardFontDefinition(pclFont, size, codepage,
                                    triplet);
                    gen.setPrimaryHpglFont(command.getCommandAsString());
                }
            }
            else
            {
                if (pclFont.embeddable())
                {
                    StringBuilder sb = new StringBuilder();

                    if (pclFont instanceof PCLSoftFontScalable)
                    {
                        if (pclFont.isProportional())
                        {
                            sb.append("(s" + gen.formatDouble2(size / 1000.0) + "V\u001b");
                        }
                        else
                        {
                            sb.append("(s" + gen.formatDouble2(pclFont.getPitch(size)) + "H\u001b");
                        }
                    }
                    int fontID = getSoftFontID(pclFont, size, codepage);
                    sb.append("(" + fontID + "X");

                    gen.setPrimaryPclFontSymbolSet("(" + codepage.getPclSymbolSet().getId(), false);
                    gen.setPrimaryPclFont(sb.toString());
                }
                else
                {
                    int weight = triplet.getWeight() > 500 ? 3 : 0;
                    int style = ((triplet.getStyle().equalsIgnoreCase("italic")) ? 1 : 0);

                    gen.setPrimaryPclFontSymbolSet("(" + codepage.getPclSymbolSet().getId(), true);

                    StringBuilder sb = new StringBuilder("(s" + (pclFont.isProportional() ? 1 : 0)
                                    + "p" + gen.formatDouble2((size / 1000.0)) + "v" + style + "s"
                                    + weight + "b" + pclFont.getFontId(size) + "T");

                    if (!pclFont.isProportional())
                    {
                        double pitch = pclFont.getPitch(size);
                        sb.append("\33(s" + gen.formatDouble2(pitch) + "H");
                    }

                    gen.setPrimaryPclFont(sb.toString());
                }
            }
            selectPrimaryFont(hpglMode, gen);
        }
    }

    /**
     * Returns the text specified by a CharacterIterator.
     * @param iterator a CharacterIterator.
     * @return the text represented by the specified CharacterIterator.
     */
    public static String iteratorToString(AttributedCharacterIterator iterator)
    {
        StringBuilder sb = new StringBuilder();
        for (char ch = iterator.first(); ch != CharacterIterator.DONE; ch = iterator.next())
        {
            sb.append(iterator.current());
        }
        return sb.toString();
    }

    public static void selectAlternateFont(boolean hpglMode, PCLGenerator gen) throws IOException
    {
        if (hpglMode)
        {
            gen.selectHpglSecondaryFont();
        }
        else
        {
            gen.selectPclSecondaryFont();
        }
    }

    public static void selectPrimaryFont(boolean hpglMode, PCLGenerator gen) throws IOException
    {
        if (hpglMode)
        {
            gen.selectHpglPrimaryFont();
        }
        else
        {
            gen.selectPclPrimaryFont();
        }
    }

    /**
     * Selects the specified font and codepage and writes the specified text to the PCL generator.
     * Nothing is written if the text is empty or the codepage is null.
     * @param gen the generator to which the text is written.
     * @param text the text to be written.
     * @param font the font to use
     * @param textCodepage the codepage to use
     * @param alternateFont alternate font
     * @param fontSize the font size
     * @param hpglMode the hpglMode indicator
     * @param triplet the font triplet
     * @throws IOException in case of I/O errors with the PCL generator.
     */
    private void flushText(PCLGenerator gen, String text, PCLTypeface font, PCLCodepage textCodepage
                    , boolean alternateFont, int fontSize, boolean hpglMode, FontTriplet triplet)
                    throws IOException, UnsupportedEncodingException
    {
        if (text.length() > 0 && textCodepage != null)
        {
            selectFontAndCodePage(gen, textCodepage, alternateFont, font, fontSize, hpglMode
                            , triplet);
            
            if (hpglMode)
            {
                gen.writeHPGLLabelCommand(new HPGLLabel(text), textCodepage);
            }
            else
            {
                gen.getOutputStream().write(textCodepage.encodeString(text));
            }
        }
    }

    /**
     * Render text on a PCL generator. The font to be used is selected automatically. The font may
     * be different from the font specified as an input parameter.
     * @param charactersCodepages A list with codepages for all text characters. 
     * @param gen the generator to which the text is written.
     * @param text the text to be written.
     * @param mainFont the font to use
     * @param alternateFont alternate font
     * @param fontSize the font size
     * @param triplet the font triplet
     * @param letterSpacing letter spacing
     * @param wordSpacing word spacing
     * @param dx additional horizontal adjustments per character, may be null
     * @param hpglMode the hpglMode indicator
     * @throws IOException in case of I/O errors with the PCL generator.
     */
    public void renderText(ArrayList<PCLCodepage> charactersCodepages, PCLGenerator gen, String text
                    , PCLTypeface mainFont, PCLSoftFontAwtRaster alternateFont, int fontSize
                    , FontTriplet triplet, int letterSpacing, int wordSpacing, int[] dx
                    , boolean hpglMode)
                    throws UnsupportedEncodingException, IOException
    {
        // The fastest code path for the normal case
        if (letterSpacing == 0 && wordSpacing == 0 && dx == null && charactersCodepages.size() == 1
                        && charactersCodepages.get(0) != null)
        {
            this.flushText(gen, text, mainFont, charactersCodepages.get(0), false, fontSize, hpglMode
                      , triplet);
            return;
        }

        StringBuilder chunk = new StringBuilder(text.length());
        PCLCodepage chunkCodepage = null;
        boolean chunkAlternateFont = false;
        float chunkGlyphAdjust = 0f;
        int dxl = dx != null ? dx.length : 0;

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            float glyphAdjust = 0f; // Glyph adjustment for this char

            PCLCodepage charCodepage = charactersCodepages.size() == 1 ? charactersCodepages.get(0)
                            : charactersCodepages.get(i);
            boolean alternateFontChar = charCodepage == null;

            if (charCodepage == null)
            {
                SoftFontCollectionAwtRaster sftcol = alternateFont.getSoftFont(fontSize);
                charCodepage = sftcol.getCodepage(ch);
            }

            if (wordSpacing != 0 && CharUtilities.isAdjustableSpace(ch))
            {
                glyphAdjust += wordSpacing;
            }

            glyphAdjust += letterSpacing;

            if (dx != null && i < dxl - 1) glyphAdjust += dx[i + 1];

            if (chunkCodepage != null && !chunkCodepage.equals(charCodepage)
                            || chunkGlyphAdjust != 0f)
            {
                // Flush chunk
                this.flushText(gen, chunk.toString(), chunkAlternateFont ? alternateFont
                                : mainFont, chunkCodepage, chunkAlternateFont, fontSize
                              , hpglMode, triplet);
                chunk.setLength(0); // Get ready for next chunk

                if (chunkGlyphAdjust != 0f)
                {
                    gen.writeCommand("&a" + ((chunkGlyphAdjust > 0) ? "+" : "")
                                    + gen.formatDouble2(chunkGlyphAdjust / 100.0) + "H"); //Use decipoints
                }
            }
            chunk.append(ch);
            chunkCodepage = charCodepage;
            chunkAlternateFont = alternateFontChar;
            chunkGlyphAdjust = glyphAdjust;
        }

        // Flush chunk
        this.flushText(gen, chunk.toString(), chunkAlternateFont ? alternateFont
                        : mainFont, chunkCodepage, chunkAlternateFont, fontSize
                      , hpglMode, triplet);
    }
    
    public void dropFontBackup()
    {
        mEmbeddedFontsBackup.clear();
        mPermanentFontIDsBackup.clear();
        mEmbeddedFontsLastAddedCodeBackup.clear();
    }
    
    public void restoreFonts()
    {
        mEmbeddedFonts.clear();
        mEmbeddedFonts.putAll(mEmbeddedFontsBackup);

        mPermanentFontIDs.clear();
        mPermanentFontIDs.addAll(mPermanentFontIDsBackup);

        mEmbeddedFontsLastAddedCode.clear();
        mEmbeddedFontsLastAddedCode.putAll(mEmbeddedFontsLastAddedCodeBackup);
    }

    public void backupFonts()
    {
        mEmbeddedFontsBackup.clear();
        mEmbeddedFontsBackup.putAll(mEmbeddedFonts);

        mPermanentFontIDsBackup.clear();
        mPermanentFontIDsBackup.addAll(mPermanentFontIDs);

        mEmbeddedFontsLastAddedCodeBackup.clear();
        mEmbeddedFontsLastAddedCodeBackup.putAll(mEmbeddedFontsLastAddedCode);
    }

    public void makeAllFontsPermanent(PCLGenerator gen) throws IOException
    {
        Set<Integer> temporaryFontIDs = new LinkedHashSet<Integer>(mEmbeddedFonts.values());
        temporaryFontIDs.removeAll(mPermanentFontIDs);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for (Integer id : temporaryFontIDs)
        {
            new PCLFontId(id).save(baos);
            new PCLFontControl(5).save(baos);
        }
        writeTempStreamToGenerator(baos, gen);
        
        mPermanentFontIDs.addAll(temporaryFontIDs);
    }

    public void makeAllFontsTemporary(PCLGenerator gen) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        for (Integer id : mPermanentFontIDs)
        {
            new PCLFontId(id).save(baos);
            new PCLFontControl(4).save(baos);
        }
        writeTempStreamToGenerator(baos, gen);

        mPermanentFontIDs.clear();
    }
}
