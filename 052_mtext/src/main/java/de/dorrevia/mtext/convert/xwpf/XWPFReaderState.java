/*
 * Holds the state shared while one XWPFDocument is read: theme fonts and colors, styles, the
 * default style name and a resource name prefix, all fixed at construction. Three values change
 * during reading: a table-header flag, the set of style names already defined, and the relation
 * list in use. The relation list starts as the document's own list. setCurrentRelations can switch
 * it to another part's list, and resetCurrentRelations goes back to the document's list.
 */
package de.dorrevia.mtext.convert.xwpf;

import java.util.HashSet;
import java.util.List;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontScheme;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;

class XWPFReaderState
{
    private final XWPFDocument mDocument;

    private final CTFontScheme mThemeFonts;

    private final CTColorScheme mThemeColors;

    private final CTStyles mStyles;

    private final String mDefaultStyle;

    /**
     * Filled through addDefinedStyle; as a HashSet it ignores duplicates and checks names by
     * equals.
     */
    private final HashSet<String> mDefinedStyles = new HashSet<String>();

    private final String mResourceNamePrefix;

    /**
     * Starts false and changes only through setTableHeader.
     */
    private boolean mTableHeader;

    private List<POIXMLDocumentPart> mCurrentRelations;

    XWPFReaderState(XWPFDocument document, CTFontScheme themeFonts, CTColorScheme themeColors, CTStyles styles,
        String defaultStyle, String resourceNamePrefix)
    {
        super();
        mDocument = document;
        // Starts with the document's relations, the same list that resetCurrentRelations restores.
        mCurrentRelations = mDocument.getRelations();
        mThemeFonts = themeFonts;
        mThemeColors = themeColors;
        mStyles = styles;
        mDefaultStyle = defaultStyle;
        mResourceNamePrefix = resourceNamePrefix;
    }

    CTFontScheme getThemeFonts()
    {
        return mThemeFonts;
    }

    CTStyles getStyles()
    {
        return mStyles;
    }

    CTColorScheme getThemeColors()
    {
        return mThemeColors;
    }

    boolean isTableHeader()
    {
        return mTableHeader;
    }

    void setTableHeader(boolean tableHeader)
    {
        mTableHeader = tableHeader;
    }

    String getDefaultStyle()
    {
        return mDefaultStyle;
    }

    List<POIXMLDocumentPart> getCurrentRelations()
    {
        return mCurrentRelations;
    }

    void setCurrentRelations(List<POIXMLDocumentPart> currentRelations)
    {
        mCurrentRelations = currentRelations;
    }

    void resetCurrentRelations()
    {
        mCurrentRelations = mDocument.getRelations();
    }

    public XWPFNumbering getNumbering()
    {
        // Read from the document on every call, not stored in this state.
        return mDocument.getNumbering();
    }

    boolean isStyleDefined(String styleName)
    {
        return mDefinedStyles.contains(styleName);
    }

    void addDefinedStyle(String styleName)
    {
        mDefinedStyles.add(styleName);
    }

    String getResourceNamePrefix()
    {
        return mResourceNamePrefix;
    }

    XWPFDocument getDocument()
    {
        return mDocument;
    }
}
