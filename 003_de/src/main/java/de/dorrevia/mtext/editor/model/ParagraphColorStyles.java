package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

/**
 * This class handles the color styles. It collects the information about
 * the color styles used inside an mtext model. When an element uses modified
 * font colors, a style is created for the font and assigned to the element.
 */
public class ParagraphColorStyles {
    /**
     * Callback used to emit styles. The class only decides which styles are needed and in which
     * order.
     */
    public interface ParagraphStyleWriter {
        void writeParagraphStyle(ParagraphStyle style) throws IOException;

        void writeParagraphStyle(Document document, ParagraphStyle style) throws IOException;
        
        boolean defineFont(FontData font, int series, boolean forceStyleWriteOut,
                           boolean isDefault, HashMap localFonts) throws IOException;
    }
    
    /**
     * Cache of the style chosen for each font/background colour pair. The first style stored for a
     * key stays.
     */
    private HashMap<FontColorKey, ParagraphStyle> mColorStyles = new HashMap<>();
    /**
     * The default writer does nothing, so an instance built with the one-argument constructor only
     * records styles and never writes them out.
     */
    private ParagraphStyleWriter mParagraphStyleWriter = new ParagraphStyleWriter() {
        public void writeParagraphStyle(ParagraphStyle style) throws IOException {
        }
        public void writeParagraphStyle(Document document, ParagraphStyle style) throws IOException {
        }
        public boolean defineFont(FontData fontData, int index, boolean force, 
                                  boolean insideModel, HashMap localFonts) throws IOException {
            return false;
        }
    };
    private ParagraphStyleManager mParagraphStyleManager;
    
    public ParagraphColorStyles(ParagraphStyleManager styles) {
        mParagraphStyleManager = styles;
    }
    
    public ParagraphColorStyles(ParagraphStyleWriter paragraphStyleWriter, ParagraphStyleManager styles) {
        mParagraphStyleWriter = paragraphStyleWriter;
        mParagraphStyleManager = styles;
    }
    
    /**
     * This method assigns a paragraph style to the element and creates the corresponding
     * paragraph style in the stylesheet when a local font color is different from the paragraph color.
     * @param paragraph The paragraph.
     * @param elementFont The font of the element.
     * @throws IOException Thrown when the paragraph style cannot be stored as an MTEXT style.
     */
    public void defineColorStyle(Paragraph paragraph, FontData elementFont) throws IOException {
        Color fontColor = elementFont.getColor();
        Color bgColor = elementFont.getBackgroundColor();
        if (elementFont.getStyleName() != null) {
            ParagraphStyle style = mParagraphStyleManager.getStyle(elementFont.getStyleName());
            FontColorKey key = new FontColorKey(fontColor, bgColor);
            if (style != null) {
                // Keeps any style already cached for this colour pair instead of replacing it.
                if (!mColorStyles.containsKey(key)) {
                    mColorStyles.put(key, style);
                }
            }
            else {
                defineColorStyle(fontColor, bgColor);
            }
        }
        else if (fontColor != null || bgColor != null) {
            Color parColor = paragraph.getDefaultColor();
            if (parColor == null) {
                parColor = Color.BLACK;
            }
            Color parBgColor = paragraph.getBackgroundColor();
            if (parBgColor == null) {
                parBgColor = FontInformation.DEFAULT_BACKGROUND_COLOR;
            }
            if (!parColor.equals(fontColor) || !parBgColor.equals(bgColor)) {
                defineColorStyle(fontColor, bgColor);
            }
        }
    }

    /**
     * Reuses an existing style whose DEFAULT_COLOR and BACKGROUND_COLOR match and which has no
     * DEFAULT_FONT. Otherwise it creates an automatic style, writes it once and caches it, so
     * repeated calls with the same pair write nothing.
     */
    public void defineColorStyle(Color fontColor, Color bgColor) throws IOException {
        if (!mColorStyles.containsKey(new FontColorKey(fontColor, bgColor))) {
            // check if a corresponding paragraph style exists in our import styles
            // check if a corresponding paragraph style is already created during this 
            // import. This can happen when the style cannot be found inside the import styles
            Iterator styles = mParagraphStyleManager.getStyles();
            ParagraphStyle next;
            while (styles.hasNext()) {
                next = (ParagraphStyle)styles.next();
                if (Objects.equals(fontColor, next.getPropertyValue("DEFAULT_COLOR")) && 
                    bgColor.equals(next.getPropertyValue("BACKGROUND_COLOR"))) {

                    // style found
                    FontData font = (FontData)next.getPropertyValue("DEFAULT_FONT");
                    if (font == null) {
                        mColorStyles.put(new FontColorKey(fontColor, bgColor), next);
                        return;
                    }
                }
            }
            
            ParagraphStyle style = mParagraphStyleManager.createAutomaticStyle(fontColor, bgColor);
            mParagraphStyleWriter.writeParagraphStyle(style);
            mColorStyles.put(new FontColorKey(fontColor, bgColor), style);
        }
    }

    /**
     * Returns the paragraph style for the font color key.
     * @param fontColorKey The font color key.
     * @return Returns the style for the font color key.
     */
    public ParagraphStyle get(FontColorKey fontColorKey) {
        return mColorStyles.get(fontColorKey);
    }

    /**
     * Returns the live map, not a copy; changes made by the caller affect later lookups.
     */
    public HashMap<FontColorKey, ParagraphStyle> getColorStyles() {
        return mColorStyles;
    }

    /**
     * Replaces the cache and the style manager together, so that cached styles and lookups refer
     * to the same manager.
     */
    public void setColorStyles(HashMap<FontColorKey, ParagraphStyle> hashMap, ParagraphStyleManager styleManager) {
        mColorStyles = hashMap;
        mParagraphStyleManager = styleManager;
    }
    
    /**
     * Automatic styles are skipped entirely. Model-generated and built-in styles are only
     * registered, apart from defining the font of the "default" style (compared ignoring case).
     * All others are written after their parent, with parents matched by name.
     */
    public void writeParagraphStyles(Document document, Iterator<ParagraphStyle> styles) throws IOException {
        ArrayList todo = new ArrayList();
        ParagraphStyle next;
        HashMap done = new HashMap();
        // first, we write out all the styles that do not need to change the 
        // inheritance.
        while (styles.hasNext()) {
            next = styles.next();
            if (!next.isAutomatic()) {
                if (next.isModelGenerated() || next.isBuiltIn()) {
                    String styleName = next.getName();
                    mParagraphStyleManager.putStyle(styleName, next);                    
                    done.put(styleName, styleName);
                    if ("default".equalsIgnoreCase(styleName)) {
                    	FontData font = (FontData)next.getPropertyValue("DEFAULT_FONT");
                    	if (font != null) {
                    		mParagraphStyleWriter.defineFont(font, 0, false, true, null);
                    	}
                    }
                }
                else {
                    todo.add(next);
                }
            }
        }
        
        // now write out all the rest
        while (todo.size() > 0) {
            // Each pass writes every style whose parent is absent or already done. Several passes
            // are needed when a child precedes its parent in the list.
            int cnt = todo.size();
            for (int i = 0; i < todo.size(); i++) {
                next = (ParagraphStyle)todo.get(i);
                if (next.getParent() == null || done.containsKey(next.getParent().getName())) {
                    mParagraphStyleWriter.writeParagraphStyle(document, next);
                    todo.remove(i);
                    mParagraphStyleManager.putStyle(next.getName(), next);
                    done.put(next.getName(), next.getName());
                    // the next style has moved to the current index
                    i--;
                }
            }
            // No progress in a whole pass means the remaining parents will never be done, for
            // example an automatic parent or a cycle. The rest is then written in list order and
            // the list is cleared, so the loop ends.
            if (cnt == todo.size()) {
                for (int i = 0; i < cnt; i++) {
                    next = (ParagraphStyle)todo.get(i);
                    mParagraphStyleManager.putStyle(next.getName(), next);
                    mParagraphStyleWriter.writeParagraphStyle(document, next);
                }
                todo.clear();
            }
        }
    }
}
