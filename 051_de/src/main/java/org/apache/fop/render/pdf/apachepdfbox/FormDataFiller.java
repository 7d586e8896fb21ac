/*
 * Fills the AcroForm fields of a loaded PDF with named values, and swaps in a font that can encode
 * a text value when the field's own font cannot. fillForm binds a font mapper to the current
 * thread for the whole run, looks up each named field and hands it to setFieldValue. setFieldValue
 * recurses through non-terminal fields and, when setValue rejects a text value, calls
 * changeFieldFont. changeFieldFont uses findFontName and canEncode to pick a replacement font,
 * adds it to the form's default resources and rewrites the field's default appearance. The
 * mReplacedFonts cache is shared across all fields of one fillForm call, so several fields that
 * use the same original font share one added resource.
 */
package org.apache.fop.render.pdf.apachepdfbox;

import de.dorrevia.mtext.util.FormDataElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.image.AttachmentFontMapping;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.render.pdf.apachepdfbox.font.CustomFontMapper;
import org.apache.fop.render.pdf.apachepdfbox.font.ThreadLocalFontMapper;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.FontMapper;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;

/**
 * Fills AcroForm fields of a loaded PDF. Replacement fonts are cached under the original font's
 * resource name. Each entry holds a font loaded into, and a resource name added to, the document
 * being filled, as fillForm empties the cache first.
 */
public class FormDataFiller {
    /**
     * Keyed by the resource name parsed from a field's default appearance, for example "Helv", so
     * the next field that needs the same old font reuses the added resource instead of loading and
     * adding the font again.
     */
    private HashMap<String, ReplacementFont> mReplacedFonts = new HashMap<>();

    /**
     * Fill the attachment with the given field data.
     *
     * @param uri	 the source of the form data for logging
     * @param pddoc  the pdf document to modify
     * @param fontInfo optional font information
     * @param fieldData the data which should be filled into the underlying pdf
     * @param context optional image context
     * @throws ImageException in case of errors (e.g. missing configuration or fields)
     */
    public void fillForm(String uri, PDDocument pddoc, FontInfo fontInfo, List<FormDataElement> fieldData, ImageContext context) throws ImageException {
        // Entries refer to fonts loaded into, and resource names added to, the previous document,
        // so they must not leak into this one.
        mReplacedFonts.clear();
        // With FontInfo, fonts are mapped from the configured fonts, strictly or not depending on
        // the image context; without it, the shared system font mapper is used.
        FontMapper fontMapper = fontInfo != null ? new CustomFontMapper(fontInfo, isFontLookUpStrict(context)) :
            ThreadLocalFontMapper.SYSTEM_FONT_MAPPER;
        // Try-with-resources closes the binding even when a field lookup or value assignment
        // throws.
        try (ThreadLocalFontMapper tlfm = ThreadLocalFontMapper.bindLocally(fontMapper)) {
            PDAcroForm acroForm = pddoc.getDocumentCatalog().getAcroForm();
            // A document without an AcroForm accepts any field data silently and is left
            // unchanged.
            if (acroForm != null) {
                // Fields are filled in list order; a missing field aborts the loop, and fields set
                // before it keep their new values.
                for (FormDataElement fieldElement : fieldData) {
                    PDField field = acroForm.getField(fieldElement.getName());
                    if (field == null) {
                        throw new ImageException("Field " + fieldElement.getName() + " could not be found in the attachment '" + logUri(uri) + "'");
                    }
                    setFieldValue(uri, fontMapper, pddoc, acroForm, field, fieldElement.getValue());
                }
            }
        } catch (FontRuntimeException | IOException e) {
            // Only font and I/O failures are wrapped here; an ImageException raised inside the
            // loop passes through unchanged.
            throw new ImageException("Cannot apply attachment data for '" + logUri(uri) + "': " + e.getMessage(), e);
        }
    }

    /**
     * A null context, or one that is not a FOPImageContext, passes a null mapping to isStrict.
     */
    private boolean isFontLookUpStrict(ImageContext context) {
        AttachmentFontMapping mapping = context instanceof FOPImageContext ? ((FOPImageContext)context).getAttachmentFontMapping() : null;
        return AttachmentFontMapping.isStrict(mapping);
    }

    /**
     * The same value is pushed to every terminal descendant of a non-terminal field, depth first.
     */
    private void setFieldValue(String uri, FontMapper fontMapper, PDDocument pddoc, PDAcroForm acroForm, PDField field, String value) throws IOException, ImageException {
        if (field instanceof PDNonTerminalField) {
            for (PDField kid : ((PDNonTerminalField)field).getChildren()) {
                setFieldValue(uri, fontMapper, pddoc, acroForm, kid, value);
            }
        } else {
            try {
                field.setValue(value);
            } catch (IllegalArgumentException iae) {
                // There are two possible issues:
                // - the field font encoding cannot handle the text
                // - the field does not allow to set the field via setValue
                if ((field instanceof PDRadioButton) || (field instanceof PDCheckBox)) {
                    // Buttons do not get a font retry, because a font change cannot help a value
                    // the field does not accept.
                    throw new ImageException(iae.getMessage()  + " '" + logUri(uri) + "'", iae);
                } else if (changeFieldFont(fontMapper, pddoc, acroForm, field, value)) {
                    field.setValue(value);
                } else {
                    throw new ImageException("Field text '" + value + "' cannot be encoded using the configured font and no suitable replacement found. '" + logUri(uri) + "'", iae);
                }
            }
        }
    }

    /**
     * Tokenises the default appearance string as content-stream syntax and collects operands until
     * an operator appears. Any operator other than Tf discards the collected operands. At the
     * first Tf, the name is returned only if at least two operands precede it and the first is a
     * COSName. Example: "0 g /Helv 12 Tf" is cleared at g, collects Helv and 12, and returns
     * "Helv". A string with no Tf returns null.
     */
    private String findFontName(String defaultAppearance) throws IOException {
        // The string is wrapped in a COSString so the parser receives it as bytes.
        PDFStreamParser parser = new PDFStreamParser(new COSString(defaultAppearance).getBytes());
        List<Object> operands = new ArrayList<>();
        Object next;
        while ((next = parser.parseNextToken()) != null) {
            if (next instanceof Operator) {
                Operator op = (Operator)next;
                if ("Tf".equals(op.getName())) {
                    if (operands.size() < 2) {
                        return null;
                    } else {
                        Object fn = operands.get(0);
                        if (fn instanceof COSName) {
                            return ((COSName)fn).getName();
                        } else {
                            return null;
                        }
                    }
                } else {
                    operands.clear();
                }
            } else {
                operands.add(next);
            }
        }
        return null;

    }

    /**
     * The font's own encode call is the test: a thrown IllegalArgumentException or IOException
     * means the text cannot be shown with it.
     */
    private boolean canEncode(PDFont font, String textToEncode) {
        try {
            font.encode(textToEncode);
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /**
     * Only text fields are handled, and other field types report false. A replacement is chosen in
     * three steps: first the cached one for the old font if it can encode the text, then a Type0
     * font loaded from the old font's embedded TrueType program, then a Type0 font from the font
     * mapper. A new replacement is added to the default resources and replaces any cached entry
     * for that old name. It returns true only after the default appearance has been rewritten.
     */
    private boolean changeFieldFont(FontMapper fontMapper, PDDocument pddoc, PDAcroForm acroForm, PDField field, String textToEncode) throws IOException {
        if (field instanceof PDTextField) {
            PDResources dr = acroForm.getDefaultResources();
            PDTextField textField = (PDTextField)field;
            String da = textField.getDefaultAppearance();
            String oldFontName = findFontName(da);
            String newFontName = null;
            ReplacementFont newFont = mReplacedFonts.get(oldFontName);
            // A cached font that cannot encode this particular text is not reused; the search
            // below runs again and may overwrite the cache entry.
            if (newFont != null && canEncode(newFont.getFont(), textToEncode)) {
                newFontName = newFont.getResourceName();
            }
            if (newFontName == null) {
                PDFont oldFont = dr.getFont(COSName.getPDFName(oldFontName));
                if (oldFont instanceof PDTrueTypeFont) {
                    // Check if the font is an embedded TrueType font
                    COSDictionary fd = oldFont.getCOSObject().getCOSDictionary(COSName.FONT_DESC);
                    // FONT_FILE2 holds a TrueType font program; without one, the mapper fallback
                    // below is used.
                    COSStream ttf = fd.getCOSStream(COSName.FONT_FILE2);
                    if (ttf != null) {
                        try (InputStream fontStream = ttf.createInputStream()) {
                            // The third argument false embeds the whole font instead of a subset,
                            // so later values in other fields using this font still have all their
                            // glyphs available.
                            PDFont replacementFont = PDType0Font.load(pddoc, fontStream, false);
                            if (canEncode(replacementFont, textToEncode)) {
                                // add returns the name under which the default resources now hold
                                // the font; that name is what the default appearance must refer
                                // to.
                                COSName fontName = dr.add(replacementFont);
                                newFontName = fontName.getName();
                                mReplacedFonts.put(oldFontName, new ReplacementFont(newFontName, replacementFont));
                            }
                        } catch (IOException | IllegalArgumentException e) {
                            // intentionally ignored
                        }
                    }
                }
                // Reached when the old font is not an embedded TrueType font, when loading it
                // failed, or when it cannot encode the text.
                if (newFontName == null) {
                    // Map the old font to a similar font with unicode character support
                    FontMapping<TrueTypeFont> ttf = fontMapper.getTrueTypeFont(oldFont.getName(), oldFont.getFontDescriptor());
                    if (ttf != null) {
                        PDFont replacementFont = PDType0Font.load(pddoc, ttf.getFont(), false);
                        if (canEncode(replacementFont, textToEncode)) {
                            COSName fontName = dr.add(replacementFont);
                            newFontName = fontName.getName();
                            mReplacedFonts.put(oldFontName, new ReplacementFont(newFontName, replacementFont));
                        }
                    }
                }
            }
            // False makes setFieldValue raise an ImageException naming the text that could not be
            // encoded.
            if (newFontName == null) {
                return false;
            } else {
                // Only the first "/old" name token is replaced, and the lookahead stops a prefix
                // match. Example: for "/Helv 10 Tf 0 g" and a new name X, the result is "/X 10 Tf
                // 0 g", while "/HelvBold" would be left alone. Pattern.quote and quoteReplacement
                // keep regex characters or '$' in either name literal.
                da = da.replaceFirst("/" + Pattern.quote(oldFontName) + "(?![^\\s/\\[\\]()<>{}%])",
                    Matcher.quoteReplacement("/" + newFontName));
                // The retried setValue builds the field appearance from this updated default
                // appearance.
                textField.setDefaultAppearance(da);
                return true;
            }

        } else {
            return false;
        }
    }

    /**
     * Shortens a source for messages. A data: URI keeps only its first 25 characters plus "...".
     * Other URIs are cut at the first '?', or if there is none, at the last '#'. A separator at
     * position 0 keeps the whole string. Example: "file:/a.pdf?x=1#p" becomes "file:/a.pdf".
     */
    private String logUri(String uri) {
        if (uri.startsWith("data:")) {
            return uri.substring(0, Math.min(25, uri.length())) + "...";
        } else {
            int idx = uri.indexOf('?');
            if (idx < 0) {
                idx = uri.lastIndexOf('#');
            }
            return idx > 0 ? uri.substring(0, idx) : uri;
        }
    }

    /**
     * Immutable pair of the resource name added to the default resources and the font loaded under
     * it.
     */
    private static class ReplacementFont {
        private final String mResourceName;
        private final PDFont mFont;

        public ReplacementFont(String resourceName, PDFont font) {
            mResourceName = resourceName;
            mFont = font;
        }

        public String getResourceName() {
            return mResourceName;
        }

        public PDFont getFont() {
            return mFont;
        }
    }
}
