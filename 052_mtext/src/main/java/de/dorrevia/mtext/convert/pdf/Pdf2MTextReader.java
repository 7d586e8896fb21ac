/*
 * Converts PDF pages into MText command text and collects AWT fonts from PDF files, both through
 * PDFBox. read loads one document and handles each page in turn: it writes a .SECTION line, lets
 * MTextGraphics2D paint the page into the same writer, and ends with a .IMAGE line. The result is
 * either one stream for the whole document or one stream per page. readPDFonts walks the fonts of
 * pages and of their form XObjects across several files and names each font with
 * getFontFamilyName, which cleans the names through extractFamilyName and the
 * EXTRACTION_FAMILY_NAME_RULES table.
 */
package de.dorrevia.mtext.convert.pdf;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.convert.ConversionException;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.FontManager;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;

import java.awt.Font;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.java2d.GraphicContext;

public class Pdf2MTextReader
{
    /**
     * Regex and replacement pairs, applied in this order by extractFamilyName; for example
     * "ABCDEF+ArialMT-Bold" loses its six-character prefix to give "ArialMT-Bold", then "MT" to
     * give "Arial-Bold", then "Bold" to give "Arial-", then the trailing hyphen to give "Arial".
     * In the third pattern the $ anchors only the Semibold alternative, so the other style words
     * are removed wherever they occur.
     */
    public static final String[][] EXTRACTION_FAMILY_NAME_RULES =
        {
             { "^.{6}\\+", "" },
             { "(PS)?(MT)?", "" },
             { "ExtraBold|Bold|Italic|BoldItalic|Oblique|Roman|Bd|It|Obl|BdIt|Regular|Semibold$", "" },
             { "(,)?(-)?$", "" }
    };

    /**
     * Returns null for null input; otherwise each rule is run through String.replaceAll on the
     * result of the one before, so the order of the table matters.
     */
    public static String extractFamilyName(final String fontname)
    {
        String result = fontname;
        if (result != null)
        {
            for (String[] rule : EXTRACTION_FAMILY_NAME_RULES)
            {
                result = result.replaceAll(rule[0], rule[1]);
            }
        }

        return (result);
    }

    /**
     * Returns one stream when separateModels is false; otherwise it returns one stream per page,
     * each holding that page's section. Every PDFBox, conversion or runtime failure reaches the
     * caller as IOException.
     */
    public ByteArrayInputOutputStream[] read(final InputStream in, final boolean separateModels,
        final Map<String, String> pdfToMtextFontNames, final ImageStorage imageStorage) throws IOException
    {
        ByteArrayInputOutputStream[] outStreams = null;

        try
        {
            PDDocument pddoc = null;

            try
            {
                pddoc = PDDocument.load(in);

                // The catalog is read only after decryption; if the password is refused, the
                // InvalidPasswordException is mapped below to an "encrypted" IOException.
                if (pddoc.isEncrypted())
                {
                    pddoc.decrypt("");
                }

                List allPages = pddoc.getDocumentCatalog().getAllPages();
                // With separateModels and a document of zero pages the array has length zero, so
                // the store into index 0 throws ArrayIndexOutOfBoundsException, which the outer
                // catch turns into IOException.
                outStreams = separateModels ?
                    new ByteArrayInputOutputStream[allPages.size()] : new ByteArrayInputOutputStream[1];
                outStreams[0] = new ByteArrayInputOutputStream();

                // This writer serves page 0 and, when separateModels is false, every later page
                // too.
                BufferedWriter bufferedWriter = new BufferedWriter(CharsetHelper.newOutputStreamWriter(outStreams[0],
                    "UTF-8"));

                for (int i = 0; i < allPages.size(); i++)
                {
                    PDPage page = (PDPage) allPages.get(i);

                    // Kommandozeilen-Dimension muss zum exportierten Graphic passen
                    Dimension2D imageDimension = page.findExportedImageDimensionPt();

                    ImageSize size = new ImageSize();
                    // The cast applies to the point value before multiplying, so fractions are
                    // dropped: a width of 595.28 pt becomes 595 and then 595000 millipoints.
                    size.setSizeInMillipoints((int) imageDimension.getWidth() * 1000, (int) imageDimension.getHeight() * 1000);
                    size.setResolution(300);
                    // Pixel sizes are derived from the millipoint size at the 300 dpi set just
                    // before, so the resolution must be set first.
                    size.calcPixelsFromSize();

                    // For a 595 by 842 pt page this starts as ".SECTION
                    // PaperSize=(595000mpt,842000mpt)".
                    StringBuffer sectionCommand = new StringBuffer(".SECTION PaperSize=(" + size.getWidthMpt() + "mpt,"
                        + size.getHeightMpt() + "mpt)");
                    if (i > 0)
                    {
                        // Each later page gets its own stream and writer here, and the old writer
                        // stays unclosed.
                        if (separateModels)
                        {
                            outStreams[i] = new ByteArrayInputOutputStream();
                            bufferedWriter = new BufferedWriter(CharsetHelper.newOutputStreamWriter(outStreams[i],
                                "UTF-8"));
                        }
                        else
                        {
                            // In a single stream every page after the first starts its section
                            // with a forced break.
                            sectionCommand.append(" breakBefore=Forced");
                        }
                    }

                    bufferedWriter.write(sectionCommand.toString());
                    bufferedWriter.newLine();

                    // The paint area uses the same truncated millipoint values as the paper size,
                    // which keeps the drawing aligned with the section.
                    Rectangle2D area = new Rectangle2D.Double(0, 0, (int) imageDimension.getWidth() * 1000,
                        (int) imageDimension.getHeight() * 1000);

                    // The graphics object writes its output into bufferedWriter, so the page
                    // content lands between the .SECTION line and the .IMAGE line.
                    MTextGraphics2D g2d = new MTextGraphics2D(false, bufferedWriter, pdfToMtextFontNames, imageStorage);
                    g2d.setGraphicContext(new GraphicContext());
                    page.paint(g2d, FontManager.DEFAULT_FONT_MANAGER, area, new MTextPageDrawer());

                    bufferedWriter.write(".IMAGE Url=MGRAF anchorX=ABSOLUTE anchorY=ABSOLUTE");
                    bufferedWriter.newLine();
                    // Flushing per page is required because with separateModels the writer is
                    // replaced for the next page, and anything still buffered would never reach
                    // its stream.
                    bufferedWriter.flush();
                }
            }
            catch (final ConversionException e)
            {
                throw new IOException("Error during conversion: " + e, e);
            }
            catch (final InvalidPasswordException e)
            {
                throw new IOException("Error: The document is encrypted! ", e);
            }
            catch (final CryptographyException e)
            {
                throw new IOException("Error during cryptography operation: " + e, e);
            }
            finally
            {
                // The document is closed on every path, including failures during painting.
                if (pddoc != null)
                {
                    pddoc.close();
                }
            }
        }
        catch (final RuntimeException e)
        {
            // Runtime failures from loading, painting or closing are wrapped too, so callers only
            // need to handle IOException.
            throw new IOException(e.toString(), e);
        }

        return (outStreams);
    }

    /**
     * Fonts are keyed by cleaned family name. A file that fails is recorded in exceptions, or
     * dropped when exceptions is null, and the loop goes on with the next file, so the map can be
     * partial.
     */
    public static Map<String, Font> readPDFonts(final List<File> pdfFiles, final List<Exception> exceptions)
    {
        Map<String, Font> result = new HashMap<String, Font>();
        PDDocument pddoc = null;
        InputStream in = null;
        Iterator<File> iter = pdfFiles.iterator();

        while (iter.hasNext())
        {
            File file = iter.next();

            try
            {
                try
                {
                    in = new FileInputStream(file);
                    pddoc = PDDocument.load(in);
                    if (pddoc.isEncrypted())
                    {
                        pddoc.decrypt("");
                    }
                    List allPages = pddoc.getDocumentCatalog().getAllPages();
                    // The set is rebuilt for each file, so it skips only fonts that repeat within
                    // one document.
                    HashSet<PDFont> done = new HashSet<PDFont>();

                    for (int i = 0; i < allPages.size(); i++)
                    {
                        PDPage page = (PDPage) allPages.get(i);
                        PDResources resources = page.findResources();

                        if (resources != null)
                        {
                            createAwtFontsFromResources(resources.getFonts(), result, done);
                            Map<String, PDXObject> xObjects = resources.getXObjects();

                            // Only form XObjects placed directly in page resources are searched;
                            // forms nested inside other forms are not visited.
                            if (xObjects != null)
                            {
                                Iterator<Map.Entry<String, PDXObject>> iter2 = xObjects.entrySet().iterator();
                                while (iter2.hasNext())
                                {
                                    Map.Entry entry = (Map.Entry) iter2.next();
                                    PDXObject xObject = (PDXObject) entry.getValue();
                                    if (xObject instanceof PDXObjectForm)
                                    {
                                        PDXObjectForm xObjectForm = (PDXObjectForm) xObject;
                                        PDResources formResources = xObjectForm.getResources();
                                        if (formResources != null)
                                        {
                                            createAwtFontsFromResources(formResources.getFonts(), result, done);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                finally
                {
                    if (pddoc != null)
                    {
                        // Both handles are set back to null after closing so that the finally
                        // block of the next file does not close them again.
                        pddoc.close();
                        pddoc = null;
                    }

                    if (in != null)
                    {
                        in.close();
                        in = null;
                    }
                }
            }
            catch (final Exception e)
            {
                if (exceptions != null)
                {
                    Throwable cause = e.getCause();
                    // The message of the cause is preferred when there is one, because wrapping
                    // exceptions often carry only generic text.
                    String errorMsg = (cause == null) ? e.getLocalizedMessage() : cause.getLocalizedMessage();
                    IOException ioe = new IOException("Error during reading fonts from \"" + file.getAbsolutePath()
                        + "\". Error: " + errorMsg, e);
                    exceptions.add(ioe);
                }
            }
        }

        return (result);
    }

    /**
     * Adds at most one AWT font per family name to awtFontsMap and marks every PDFont it sees in
     * done.
     */
    private static void createAwtFontsFromResources(final Map<String, PDFont> pdFontsMap, final Map<String, Font> awtFontsMap,
        final HashSet<PDFont> done)
    {
        Iterator<Map.Entry<String, PDFont>> iter = pdFontsMap.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, PDFont> entry = iter.next();
            PDFont pdFont = entry.getValue();
            // The font is marked as done before any lookup, so a font whose name or AWT font
            // cannot be found is not tried again.
            if (done.contains(pdFont))
            {
                // Already processed
                continue;
            }
            done.add(pdFont);

            String fontFamilyName = getFontFamilyName(pdFont);

            // The first font found for a family wins; later fonts with the same cleaned name are
            // ignored.
            if ((fontFamilyName != null) && (awtFontsMap.get(fontFamilyName) == null))
            {
                Font awtFont = null;
                try
                {
                    awtFont = pdFont.getAwtFont(new PDGraphicsState(null, new PDRectangle()), FontManager.DEFAULT_FONT_MANAGER);
                }
                catch (IOException e)
                {
                    // Font wurde entweder nicht gefunden oder wird nicht unterstuetzt
                }
                // A font that cannot be loaded, or that returned null, leaves the map unchanged.
                if (awtFont != null)
                {
                    awtFontsMap.put(fontFamilyName, awtFont);
                }
            }
        }
    }

    /**
     * Tries three sources in turn: the cleaned AWT family, then the cleaned base font name, then
     * the raw /Name entry of the font dictionary. Returns null for a null font.
     */
    public static String getFontFamilyName(final PDFont pdFont)
    {
        String result;

        if (pdFont == null)
        {
            result = null;
        }
        else
        {
            Font awtFont = null;

            try
            {
                awtFont = pdFont.getAwtFont(new PDGraphicsState(null, new PDRectangle()), FontManager.DEFAULT_FONT_MANAGER);
            }
            catch (IOException e)
            {
                // Font wurde entweder nicht gefunden oder wird nicht unterstuetzt
            }

            result = (awtFont == null) ? null : extractFamilyName(awtFont.getFamily());
            // The text "null" is treated like a missing value so that the next source gets a
            // chance.
            if ((result == null) || result.equals("null"))
            {
                result = extractFamilyName(pdFont.getBaseFont());
                if ((result == null) || result.equals("null"))
                {
                    // Workaround: Austricksen! 
                    COSBase cosBase = pdFont.getCOSDictionary().getDictionaryObject(COSName.NAME);
                    // If /Name is missing or is not a name, the base font result stays and can be
                    // null or "null"; a name found here is returned without cleaning.
                    if (cosBase instanceof COSName)
                    {
                        result = ((COSName) cosBase).getName();
                    }
                }
            }
        }

        return (result);
    }
}
