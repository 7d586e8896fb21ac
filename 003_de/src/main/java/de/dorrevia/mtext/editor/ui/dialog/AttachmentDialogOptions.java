/*
 * Keeps the persisted settings of the attachment dialog: its window size, the chosen zoom type and
 * three defaults applied to new attachments for page size, header and footer. The constructor
 * registers every option with its default. Each getter and setter pair reads or writes one option
 * by its key constant through the base class. createCopy yields a separate object built by the
 * base class copy constructor.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.AbstractEditorOptions;

public class AttachmentDialogOptions extends AbstractEditorOptions
{

    public static final String SUBSTORAGE_NAME = "Attachmentdialog";
    public static final String OPTION_WINDOW_WIDTH = "WindowWidth";
    public static final String OPTION_WINDOW_HEIGHT = "WindowHeight";
    public static final String OPTION_SELECTED_ZOOM_TYPE = "SelectedZoomType";
    public static final String OPTION_USE_ATTACHMENT_PAGE_SIZES = "UseAttachmentPageSizes";
    public static final String OPTION_KEEP_PAGE_HEADER = "KeepPageHeader";
    public static final String OPTION_KEEP_PAGE_FOOTER = "KeepPageFooter";

    public AttachmentDialogOptions()
    {

        // Width and height both default to -1, and the getters return that value as is until a
        // stored or set value replaces it. Code that sizes the window from these must therefore
        // handle -1 itself.
        addIntegerOption(OPTION_WINDOW_WIDTH, "Window width in pixels", -1);
        addIntegerOption(OPTION_WINDOW_HEIGHT, "Window height in pixels", -1);
        // The zoom type is kept as a plain string holding an enum constant name, with FIT_PAGE as
        // the default. Callers convert it back to their enum and must write back a valid constant
        // name.
        addStringOption(OPTION_SELECTED_ZOOM_TYPE,
                "Name of selected zoom enum type (FIT_PAGE, FIT_HEIGHT, FIT_WIDTH", "FIT_PAGE");
        // The page size, header and footer flags all default to false. Per their descriptions,
        // they act only as starting values for newly created attachments.
        addBooleanOption(OPTION_USE_ATTACHMENT_PAGE_SIZES,
                "Default for new attachments. true to keep attachment page size, false to use document pages sizes",
                false);
        addBooleanOption(OPTION_KEEP_PAGE_HEADER,
                "Default for new attachments. true to keep page headers used in the document also in the attachment, false turn off the headers",
                false);
        addBooleanOption(OPTION_KEEP_PAGE_FOOTER,
                "Default for new attachments. true to keep page footers used in the document also in the attachment, false turn off the footers",
                false);
    }

    private AttachmentDialogOptions(AttachmentDialogOptions copyFrom)
    {
        super(copyFrom);
    }

    public AttachmentDialogOptions createCopy()
    {
        return new AttachmentDialogOptions(this);
    }

    public int getWindowWidth()
    {
        return getIntegerOption(OPTION_WINDOW_WIDTH);
    }

    public void setWindowWidth(int value)
    {
        setIntegerOption(OPTION_WINDOW_WIDTH, value);
    }

    public int getWindowHeight()
    {
        return getIntegerOption(OPTION_WINDOW_HEIGHT);
    }

    public void setWindowHeight(int value)
    {
        setIntegerOption(OPTION_WINDOW_HEIGHT, value);
    }

    public String getSelectedZoomType()
    {
        return getStringOption(OPTION_SELECTED_ZOOM_TYPE);
    }

    public void setSelectedZoomType(String value)
    {
        setStringOption(OPTION_SELECTED_ZOOM_TYPE, value);
    }


    public boolean isUseAttachmentPageSizes()
    {
        return getBooleanOption(OPTION_USE_ATTACHMENT_PAGE_SIZES);
    }

    public void setUseAttachmentPageSizes(boolean value)
    {
        setBooleanOption(OPTION_USE_ATTACHMENT_PAGE_SIZES, value);
    }

    public boolean isKeepPageHeader()
    {
        return getBooleanOption(OPTION_KEEP_PAGE_HEADER);
    }

    public void setKeepPageHeader(boolean value)
    {
        setBooleanOption(OPTION_KEEP_PAGE_HEADER, value);
    }

    public boolean isKeepPageFooter()
    {
        return getBooleanOption(OPTION_KEEP_PAGE_FOOTER);
    }

    public void setKeepPageFooter(boolean value)
    {
        setBooleanOption(OPTION_KEEP_PAGE_FOOTER, value);
    }

}
