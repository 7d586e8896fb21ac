/*
 * Defines a fixed set of toolbar constants in the type-safe enum style; the private constructor
 * means no other instances can exist. Each constant carries a name and a numeric ident. A static
 * block copies every entry of TOOLBARS into a map keyed by name, and fromName uses that map to
 * turn a name back into its constant.
 */
package de.dorrevia.mtext.editor.ui;

import java.util.HashMap;

/**
 * Enum fuer verschieden Toolbar in der Workbench.
 */
public class ToolbarEnum
{
    private final int mIdent;
    private final String mName;

    private ToolbarEnum(int id, String name)
    {
        mIdent = id;
        mName = name;
    }

    /**
     * Liefert den Namen der Toolbar.
     * @return String
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Liefert die Ident der Toolbar.
     * @return int
     */
    int getIdent()
    {
        return mIdent;
    }

    /**
     * Liefert die Toolbar zu einem Namen
     * @param name Namen der Toolbar
     * @return Toolbar bzw. null, wenn nicht gefunden.
     */
    public static ToolbarEnum fromName(String name)
    {
        // Lookup is by exact, case-sensitive key: for example "Zoom" gives ZOOM_TOOLBAR, while
        // "zoom" or an unknown name gives null.
        return (ToolbarEnum) TOOLBAR_BY_NAME.get(name);
    }

    public static final ToolbarEnum FILE_TOOLBAR      = new ToolbarEnum(0, "File");
    public static final ToolbarEnum EDIT_TOOLBAR      = new ToolbarEnum(1, "Edit");
    public static final ToolbarEnum PARAGRAPH_TOOLBAR = new ToolbarEnum(2, "Paragraph");
    public static final ToolbarEnum ZOOM_TOOLBAR = new ToolbarEnum(3, "Zoom");
    public static final ToolbarEnum OPTIONS_TOOLBAR = new ToolbarEnum(4, "Options");
    public static final ToolbarEnum FONTLIST_TOOLBAR = new ToolbarEnum(5, "FontList");
    public static final ToolbarEnum FONT_TOOLBAR = new ToolbarEnum(6, "Font");
    public static final ToolbarEnum ALIGNMENT_TOOLBAR = new ToolbarEnum(7, "Alignment");
    public static final ToolbarEnum TABLE_TOOLBAR = new ToolbarEnum(8, "Table");
    public static final ToolbarEnum APPLICATION_TOOLBAR = new ToolbarEnum(9, "Application");
    public static final ToolbarEnum STYLELIST_TOOLBAR = new ToolbarEnum(10, "StyleList");
    public static final ToolbarEnum WORKFLOW_TOOLBAR = new ToolbarEnum(11, "Workflow");
    public static final ToolbarEnum EXIT_TOOLBAR = new ToolbarEnum(12, "Exit");
    
    /**
     * Idents are not unique: PRINT_TOOLBAR and NAVIGATOR_TOOLBAR reuse 0 and 1, the idents of
     * FILE_TOOLBAR and EDIT_TOOLBAR, so compare constants by reference, not by getIdent.
     */
    public static final ToolbarEnum PRINT_TOOLBAR = new ToolbarEnum(0, "Print");
    public static final ToolbarEnum NAVIGATOR_TOOLBAR = new ToolbarEnum(1, "Navigator");
    
    /**
     * Only constants listed here can be found through fromName, so a new constant must be added
     * here as well.
     */
    static ToolbarEnum[] TOOLBARS = new ToolbarEnum[] {
            FILE_TOOLBAR,
            EDIT_TOOLBAR,
            PARAGRAPH_TOOLBAR,
            ZOOM_TOOLBAR,
            OPTIONS_TOOLBAR,
            FONTLIST_TOOLBAR,
            FONT_TOOLBAR,
            ALIGNMENT_TOOLBAR,
            TABLE_TOOLBAR,
            APPLICATION_TOOLBAR,
            STYLELIST_TOOLBAR,
            WORKFLOW_TOOLBAR,
            EXIT_TOOLBAR,
            PRINT_TOOLBAR,
            NAVIGATOR_TOOLBAR
    };
    
    private static final HashMap TOOLBAR_BY_NAME = new HashMap();
        
    /**
     * Static initializers run in textual order, so the constants, TOOLBARS and the empty map all
     * exist before this block runs. If two entries shared a name, the later one would replace the
     * earlier in the map.
     */
    static
    {
        for (int i=0;i<TOOLBARS.length;i++)
        {
            // Hinzufuegen in die Namen-Toolbar-Map
            TOOLBAR_BY_NAME.put(TOOLBARS[i].getName(), TOOLBARS[i]);
        }
    }
}
