package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.model.IDialogFont;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages the fonts used in a model+ dialog.
 */
public class ModelFontSyntaxManagement {
    /** The fonts used in the model+ dialog, by font index */
    private Map<Integer, AtomImgFontSyntax> mFontsByIndex = new HashMap<Integer, AtomImgFontSyntax>();
    /**
     * Dialog syntax whose direct children are counted as font users, and which is passed to every
     * font created here.
     */
    private final ModelDialogSyntax mModelDialogSyntax;

    public ModelFontSyntaxManagement(ModelDialogSyntax modelDialogSyntax) {
        super();
        mModelDialogSyntax = modelDialogSyntax;
    }

    /**
     * Always returns a unique index for the given font data. If the given font data is different to the
     * font data assigned to the index font this {@link ModelFontSyntaxManagement} creates a copy of the
     * font (at a new index) with the new font data. Other elements referencing the index before are not changed.
     * @param font the font data.
     * @param fontIndex the index.
     * @return the index of the font.
     */
    public int getFontIndex(DialogFont font, int fontIndex){
        AtomImgFontSyntax fontSyntax = mFontsByIndex.get(fontIndex);
        // A new font is made only when the index is free, or when the data differs and more than
        // one element uses the index. With a single user, the font is changed in place.
        if(fontSyntax == null || isNewFontNeeded(font, fontIndex)){
            // No usable font at the index, so create a new font
            fontIndex = getNextFreeFontIndex();
            // Carry the old color over so that changing face, size or style keeps the color. It is
            // null if there was no font at the index.
            Color color = fontSyntax != null ? fontSyntax.getColor() : null;
            fontSyntax = new AtomImgFontSyntax(mModelDialogSyntax, mModelDialogSyntax.getSnippet(), fontIndex,
                    font.getFontName(), (int) font.getPointSize(), font.getStyle(), color);
            fontSyntax.updateSnippet(true);
            mFontsByIndex.put(fontIndex, fontSyntax);
        } else {
            // Change the existing font
            fontSyntax.setAttributes(font.getStyle());
            fontSyntax.setFontFace(font.getFontName());
            fontSyntax.setSize((int)font.getPointSize());
        }
        // After the change, the font may equal one at another index. In that case this one is
        // dropped and the other index is returned, so callers must use the returned value.
        fontIndex = checkIfFontAllreadyExist(fontSyntax);
        return fontIndex;
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private boolean compare(Object o1, Object o2){
        if(o1 == null){
            if(o2 == null){
                return true;
            }
            return false;
        }
        return o1.equals(o2);
    }

    /**
     * Compares the given font with the existing fonts in this {@link ModelFontSyntaxManagement}.
     * If the font is already defined, the font will be removed from the {@link ModelFontSyntaxManagement}
     * and the existing index is returned.
     * @param fontSyntax the new font.
     * @return the index of the font.
     */
    private int checkIfFontAllreadyExist(AtomImgFontSyntax fontSyntax) {
        // Keep the font being changed even if no element refers to its index yet.
        clearUnusedFonts(fontSyntax);
        for(AtomImgFontSyntax object : mFontsByIndex.values()){
            // The index check stops the font from matching itself.
            if(fontSyntax.getAttributes() == object.getAttributes() &&
                    compare(fontSyntax.getFontFace(), object.getFontFace()) &&
                    fontSyntax.getSize() == object.getSize() &&
                    compare(fontSyntax.getColor(), object.getColor()) &&
                    fontSyntax.getFontIndex() != object.getFontIndex()){
                // The duplicate goes from the map and from its parent's children.
                removeFont(fontSyntax, fontSyntax.getParent());
                return object.getFontIndex();
            }
        }
        return fontSyntax.getFontIndex();
    }

    /**
     * Removes unused fonts from the image. Only fonts currently used by elements in the model+ dialog are kept
     * in the image.
     * @param fontSyntax optional extra font to be kept. Used if the font is used in the current change
     * operation but the font is not used by other elements yet. The current font is never removed.
     */
    public void clearUnusedFonts(AtomImgFontSyntax fontSyntax) {
        // Work on a copy because the loop removes map entries. Removing while iterating values()
        // directly would throw ConcurrentModificationException.
        AtomImgFontSyntax[] fonts = new AtomImgFontSyntax[0];
        fonts = mFontsByIndex.values().toArray(fonts);
        // -1 keeps nothing, since indexes from getNextFreeFontIndex start at 1.
        int fontIndex = fontSyntax == null ? -1 : fontSyntax.getFontIndex();
        for (int i=0; i < fonts.length; i++) {
            AtomImgFontSyntax object = fonts[i];
            ISyntaxElement parent = object.getParent();
            // A font without a parent is only forgotten here; there is no parent to detach it
            // from.
            if (parent == null) {
                mFontsByIndex.remove(object.getFontIndex());
            } else if(fontIndex != object.getFontIndex() && getFontIndexOccuranceCount(object.getFontIndex()) == 0){
                removeFont(object, parent);
            }
        }
    }

    private void removeFont(AtomImgFontSyntax object, ISyntaxElement parent) {
        mFontsByIndex.remove(object.getFontIndex());
        if (parent != null) {
            parent.remove(object, true);
        }
    }

    /**
     * Always returns a unique index for the given color. If the given color is different to the
     * color of the font assigned to the index a copy of the font (at a new index) with the
     * new color is created. Other elements referencing the index before are not changed.
     * @param color the color to apply for the index.
     * @param fontIndex the index.
     * @return the index assigned to the color.
     */
    public int getFontIndex(Color color, int fontIndex){
        AtomImgFontSyntax fontSyntax = mFontsByIndex.get(fontIndex);
        if(fontSyntax == null || isNewFontNeeded(color, fontIndex)){
            fontIndex = getNextFreeFontIndex();
            if(fontSyntax != null){
                fontSyntax = new AtomImgFontSyntax(mModelDialogSyntax, mModelDialogSyntax.getSnippet(), fontIndex,
                        fontSyntax.getFontFace(), fontSyntax.getSize(), fontSyntax.getAttributes(), color);
            } else {
                fontSyntax = new AtomImgFontSyntax(mModelDialogSyntax, mModelDialogSyntax.getSnippet(), fontIndex,
                        null, 0, 0, color);
            }
            fontSyntax.updateSnippet(true);
            mFontsByIndex.put(fontIndex, fontSyntax);
        } else {
            fontSyntax.setColor(color);
        }
        fontIndex = checkIfFontAllreadyExist(fontSyntax);
        return fontIndex;
    }

    /**
     * Returns the smallest free index of at least 1. For example, {} gives 1, {2,3} gives 1,
     * {1,2,4} gives 3 and {1,2} gives 3.
     */
    private int getNextFreeFontIndex() {
        if (mFontsByIndex.isEmpty()) {
            return 1;
        }
        List usedIndexes = new ArrayList();
        usedIndexes.addAll(mFontsByIndex.keySet());
        // All keys are Integer, so the raw list sorts in natural order.
        Collections.sort(usedIndexes);
        Integer[] intIndexes = new Integer[0];
        intIndexes = (Integer[])usedIndexes.toArray(intIndexes);
        if(intIndexes[0].intValue() > 1){
            return 1;
        }
        for (int i=0; i < intIndexes.length-1; i++) {
            if (intIndexes[i].intValue() < intIndexes[i+1].intValue() - 1) {
                return intIndexes[i] + 1;
            }
        }
        return intIndexes[intIndexes.length-1] + 1;
    }

    /**
     * Returns all syntax elements using a font with the given index.
     * @param fontIndex the index of the asked font usages.
     * @return all elements using a font with the given index.
     */
    private List getFontIndexOccurance(int fontIndex){
        List result = new ArrayList();
        int cnt = mModelDialogSyntax.getChildCount();
        for (int i=0; i<cnt; i++){
            ISyntaxElement element = mModelDialogSyntax.getChild(i);
            if(element instanceof IDialogFont){
                if(((IDialogFont)element).getFontIndex() == fontIndex){
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * the number of font usages.
     * @param fontIndex the index of the asked font usages.
     * @return the occurances of the given font index.
     */
    private int getFontIndexOccuranceCount(int fontIndex){
        return getFontIndexOccurance(fontIndex).size();
    }

    private boolean isNewFontNeeded(DialogFont font, int fontIndex){
        DialogFont oldDialogFont = getFontData(fontIndex);
        // A single user of the index may change its font in place; a shared index must not change
        // under the other users.
        if(!compare(oldDialogFont, font) && getFontIndexOccuranceCount(fontIndex) > 1){
            return true;
        }
        return false;
    }

    private boolean isNewFontNeeded(Color color, int fontIndex){
        Color oldColor = getColor(fontIndex);
        if(!compare(color, oldColor) && getFontIndexOccuranceCount(fontIndex) > 1){
            return true;
        }
        return false;
    }

    /**
     * @return the font data of the font at the given index, or null if there is no such font.
     */
    public DialogFont getFontData(int fontIndex){
        AtomImgFontSyntax font = mFontsByIndex.get(fontIndex);
        if(font != null){
            return new DialogFont(font.getFontFace(), font.getFontFace(), font.getSize(), font.getAttributes());
        }
        return null;
    }

    public Color getColor(int fontIndex){
        AtomImgFontSyntax font = mFontsByIndex.get(fontIndex);
        if(font != null){
            return font.getColor();
        }
        return null;
    }

    public void putFont(int fontIndex, AtomImgFontSyntax fontSyntax) {
        mFontsByIndex.put(fontIndex, fontSyntax);
    }

    /**
     * Returns the index of the dialog font with all given values
     * @param color the color of the font
     * @param font the font
     * @return the index of the dialog font, or the unspecified value if the font data is not known
     */
    public int getFontIndex(Color color, DialogFont font) {
        // With no font data there is nothing to look up or create, so -1 is returned.
        if(font == null){
            return UNSPECIFIED_FONT;
        }
        // search for an already defined font with the parameters
        for(AtomImgFontSyntax fontSyntax : mFontsByIndex.values()){
            if(compareFont(color, font, fontSyntax)){
                return fontSyntax.getFontIndex();
            }
        }
        // No fitting font found, so create a new one
        int result = getNextFreeFontIndex();
        // No duplicate check is done here, because the search above found no equal font.
        AtomImgFontSyntax newFontSyntax = new AtomImgFontSyntax(mModelDialogSyntax, mModelDialogSyntax.getSnippet(),
                result, font.getFontName(), (int) font.getPointSize(), font.getStyle(), color);
        newFontSyntax.updateSnippet(true);
        mFontsByIndex.put(result, newFontSyntax);
        return result;
    }

    /**
     * Compares the font data with the given font syntax object.
     * @param color the color to compare with the font color
     * @param font the dialog font to compare with the image font data
     * @param fontSyntax the image font syntax
     * @return true: all values equal, false: at least one value not equal
     */
    public boolean compareFont(Color color, DialogFont font, AtomImgFontSyntax fontSyntax) {
        if(fontSyntax.getAttributes() != font.getStyle()){
            return false;
        }
        if(!compare(fontSyntax.getFontFace(), font.getFontName())){
            return false;
        }
        // The point size is truncated before comparing, so 10.5 matches a stored size of 10.
        if(fontSyntax.getSize() != (int) font.getPointSize()){
            return false;
        }
        Color imgColor = fontSyntax.getColor();
        return compare(imgColor, color);
    }

    /**
     * Notification method called by {@link ISyntaxElement}s implementing {@link IDialogFont} if they are removed.
     * {@link ModelFontSyntaxManagement} remove this fonts from internal data.
     * @param fontSyntax the font to remove.
     */
    public void fontRemoved(ISyntaxElement fontSyntax){
        AtomImgFontSyntax[] fonts = new AtomImgFontSyntax[0];
        fonts = mFontsByIndex.values().toArray(fonts);
        for (int i=0; i<fonts.length; i++) {
            AtomImgFontSyntax object = fonts[i];
            // Matched by identity, not equality, and only the first match is removed.
            if (object == fontSyntax) {
                mFontsByIndex.remove(object.getFontIndex());
                return;
            }
        }
    }

    /**
     * Returned by getFontIndex(Color, DialogFont) for null font data.
     */
    private static int UNSPECIFIED_FONT = -1;
}
