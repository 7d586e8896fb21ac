package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;

/**
 * Defines the stored preview window settings and their defaults. Each getter and setter pair must
 * use the same option name that the constructor registered.
 */
public class PreviewOptions extends AbstractEditorOptions
{

    /** The size of the preview window in pixels. */
    public static final String OPTION_WINDOW_SIZE = "WindowSize";

    /** The position of the preview window in pixels. */
    public static final String OPTION_WINDOW_POSITION = "WindowPosition";

    /**
     * The location of the preview navigator toolbar.
     */
    public final static String OPTION_NAVIGATOR_TOOLBAR_LOCATION = "NavigatorToolbarLocation";

    /** The initial zoom when the preview window is opened. */
    public final static String OPTION_ZOOM = "Zoom";

    /** Whether to show the rulers on the preview window or not. */
    public static final String OPTION_SHOW_RULERS = "ShowRulers";

    /** Use inch or centimeters in the rulers. */
    public static final String OPTION_RULER_UNIT_INCH = "RulerUnitInch";

    /**
     * Whether the window is maximized or not.
     */
    public static final String OPTION_WINDOW_MAXIMIZED = "WindowMaximized";

    /**
     * The color used as the preview background.
     */
    public static final String OPTION_COLOR_PREVIEW_BACKGROUND = "ColorPreviewBackground";

    /**
     * Registers every option with its default value. createDefaults relies on this constructor, so
     * a default changed here also changes what a reset produces.
     */
    PreviewOptions()
    {
        // The default size is 800 x 600 pixels. The value is read under the context key
        // "PreviewForm.Size" in section "EditGUI".
        addWindowSizeOption(OPTION_WINDOW_SIZE, "(WindowSize) Size of the editor window in pixels",
            new String[]{ "EditGUI" }, "PreviewForm.Size", new Point(800,
                600));

        // The position is stored with the same Point-valued option type as the size. Its default
        // is null, not a point.
        addWindowSizeOption(OPTION_WINDOW_POSITION,
            "(WindowSize) Default position the preview window in pixels", new String[]{ "EditGUI" },
            "PreviewForm.Position", null);
        // The default location is null.
        addToolbarLocationOption(OPTION_NAVIGATOR_TOOLBAR_LOCATION,
            "(ToolbarLocation) Location of navigator toolbar.", new String[]{ "EditGUI" },
            "Preview.NavigatorToolbarLocation", null);

        // This option is read from section "EditPrv", not "EditGUI" like the window options. It
        // defaults to the 100 percent ZOOM_NORMAL.
        addPreviewZoomOption(OPTION_ZOOM,
            "(PreviewZoom) Initial zoom when the preview window is opened.", new String[]{ "EditPrv" },
            "Zoom", PreviewZoom.ZOOM_NORMAL);

        // Rulers start hidden. When they are shown, they use centimetres until RulerUnitInch is
        // set.
        addBooleanOption(OPTION_SHOW_RULERS,
            "(Boolean) Show rulers, set to true to make rulers visible", false);
        addBooleanOption(OPTION_RULER_UNIT_INCH,
            "(Boolean) True to use inch in rulers, false to use centimeters", false);

        addBooleanOption(OPTION_WINDOW_MAXIMIZED, "(Boolean) Window state", false);
        addColorOption(OPTION_COLOR_PREVIEW_BACKGROUND,
            "(Color) Color used as the preview background", Color.DARK_GRAY);
    }

    /**
     * Used only by createCopy, so a copy goes through the superclass copy logic instead of
     * re-registering defaults.
     */
    private PreviewOptions(PreviewOptions copyFrom)
    {
        super(copyFrom);
    }

    public PreviewOptions createCopy()
    {
        return new PreviewOptions(this);
    }

    public PreviewOptions createDefaults()
    {
        return new PreviewOptions();
    }

    /**
     * Returns the size of the preview window in pixels.
     *
     * @return The size of the preview window in pixels.
     */
    public Point getWindowSize()
    {
        return getWindowSizeOption(OPTION_WINDOW_SIZE);
    }

    public void setWindowSize(Point value)
    {
        setWindowSizeOption(OPTION_WINDOW_SIZE, value);
    }

    public Point getWindowPosition()
    {
        // Read through the window-size accessor because the position was registered with that
        // option type.
        return getWindowSizeOption(OPTION_WINDOW_POSITION);
    }

    public void setWindowPosition(Point value)
    {
        setWindowSizeOption(OPTION_WINDOW_POSITION, value);
    }

    /**
     * Returns the location of the preview navigator toolbar.
     *
     * @return The location of the preview navigator toolbar.
     */
    public ToolbarLocation getNavigatorToolbarLocation()
    {
        return getToolbarLocationOption(OPTION_NAVIGATOR_TOOLBAR_LOCATION);
    }

    /**
     * Sets the location of the preview navigator toolbar.
     *
     * @param value
     *        The location of the preview navigator toolbar.
     */
    public void setNavigatorToolbarLocation(ToolbarLocation value)
    {
        setToolbarLocationOption(OPTION_NAVIGATOR_TOOLBAR_LOCATION, value);
    }

    public PreviewZoom getZoom()
    {
        return getPreviewZoomOption(OPTION_ZOOM);
    }

    public void setZoom(PreviewZoom value)
    {
        setPreviewZoomOption(OPTION_ZOOM, value);
    }

    public boolean isShowRulers()
    {
        return getBooleanOption(OPTION_SHOW_RULERS);
    }

    public void setShowRulers(boolean value)
    {
        setBooleanOption(OPTION_SHOW_RULERS, value);
    }

    public boolean isRulerUnitInch()
    {
        return getBooleanOption(OPTION_RULER_UNIT_INCH);
    }

    public void setRulerUnitInch(boolean value)
    {
        setBooleanOption(OPTION_RULER_UNIT_INCH, value);
    }

    public boolean isWindowMaximized()
    {
        return getBooleanOption(OPTION_WINDOW_MAXIMIZED);
    }

    public void setWindowMaximized(boolean value)
    {
        setBooleanOption(OPTION_WINDOW_MAXIMIZED, value);
    }

    public Color getColorPreviewBackground()
    {
        return getColorOption(OPTION_COLOR_PREVIEW_BACKGROUND);
    }

    public void setColorPreviewBackground(Color value)
    {
        setColorOption(OPTION_COLOR_PREVIEW_BACKGROUND, value);
    }

}
