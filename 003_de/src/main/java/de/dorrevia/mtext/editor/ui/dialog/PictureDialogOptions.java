package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

/**
 * Picture dialog properties.
 */
public class PictureDialogOptions
    extends AbstractEditorOptions
{

    /** Name of this storage sub storage node. */
    public static final String SUBSTORAGE_NAME = "picturedialog";

    /** Windows width in pixels. */
    public static final String OPTION_WINDOW_WIDTH = "WindowWidth";

    /** Windows height in pixels. */
    public static final String OPTION_WINDOW_HEIGHT = "WindowHeight";

    /** Width of the left window part. */
    public static final String OPTION_SPLITTER_WIDTH = "SplitterWidth";

    /** Width of the file name column. */
    public static final String OPTION_FILE_COLUMN_WIDTH = "FileColumnWidth";

    /** Width of the file path column. */
    public static final String OPTION_PATH_COLUMN_WIDTH = "PathColumnWidth";

    /** Width of the file description column. */
    public static final String OPTION_DESC_COLUMN_WIDTH = "DescColumnWidth";

    /**
     * Constructor.
     */
    PictureDialogOptions ()
    {
        // All six sizes are registered with the default -1.
        addIntegerOption (OPTION_WINDOW_WIDTH, "Window width in pixels", -1);
        addIntegerOption (OPTION_WINDOW_HEIGHT, "Window height in pixels", -1);
        addIntegerOption (OPTION_SPLITTER_WIDTH, "Width of the left window part", -1);
        addIntegerOption (OPTION_FILE_COLUMN_WIDTH, "Width of file name column", -1);
        addIntegerOption (OPTION_PATH_COLUMN_WIDTH, "Width of file path column", -1);
        addIntegerOption (OPTION_DESC_COLUMN_WIDTH, "Width of file description column", -1);

    }

    /**
     * Copy constructor.
     */
    private PictureDialogOptions (PictureDialogOptions copyFrom)
    {
        // Options are not registered again here; the values come through the base copy
        // constructor.
        super (copyFrom);
    }

    /**
     * Creates a copy of these options.
     */
    public PictureDialogOptions createCopy ()
    {
        // This is the only way for outside code to copy these options, because the copy
        // constructor is private.
        return new PictureDialogOptions (this);
    }

    /**
     * Returns the window width.
     */
    public int getWindowWidth ()
    {
        return getIntegerOption (OPTION_WINDOW_WIDTH);
    }

    /**
     * Set the window width.
     */
    public void setWindowWidth (int value)
    {
        setIntegerOption (OPTION_WINDOW_WIDTH, value);
    }

    /**
     * Returns the window height.
     */
    public int getWindowHeight ()
    {
        return getIntegerOption (OPTION_WINDOW_HEIGHT);
    }

    /**
     * Set the window height.
     */
    public void setWindowHeight (int value)
    {
        setIntegerOption (OPTION_WINDOW_HEIGHT, value);
    }

    /**
     * Returns the splitter width.
     */
    public int getSplitterWidth ()
    {
        return getIntegerOption (OPTION_SPLITTER_WIDTH);
    }

    /**
     * Set the splitter width.
     */
    public void setSplitterWidth (int value)
    {
        setIntegerOption (OPTION_SPLITTER_WIDTH, value);
    }

    /**
     * Returns the file column width.
     */
    public int getFileColumnWidth ()
    {
        return getIntegerOption (OPTION_FILE_COLUMN_WIDTH);
    }

    /**
     * Set the file column width.
     */
    public void setFileColumnWidth (int value)
    {
        setIntegerOption (OPTION_FILE_COLUMN_WIDTH, value);
    }

    /**
     * Returns the path column width.
     */
    public int getPathColumnWidth ()
    {
        return getIntegerOption (OPTION_PATH_COLUMN_WIDTH);
    }

    /**
     * Set the path column width.
     */
    public void setPathColumnWidth (int value)
    {
        setIntegerOption (OPTION_PATH_COLUMN_WIDTH, value);
    }

    /**
     * Returns the description column width.
     */
    public int getDescColumnWidth ()
    {
        return getIntegerOption (OPTION_DESC_COLUMN_WIDTH);
    }

    /**
     * Set the description column width.
     */
    public void setDescColumnWidth (int value)
    {
        setIntegerOption (OPTION_DESC_COLUMN_WIDTH, value);
    }

}
