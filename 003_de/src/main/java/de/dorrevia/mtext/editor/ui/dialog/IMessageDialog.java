package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Message dialog interface.
 */
public interface IMessageDialog extends IModalDialog {

    /** OK and cancel buttons */
    public static final int BUTTON_OK_CANCEL = 129;
    /** Yes and no buttons */
    public static final int BUTTON_YES_NO = 10;
    /** Abort, retry and ignore buttons */
    public static final int BUTTON_ABORT_RETRY_IGNORE = 112;

    /** Plain type */
    public static final int TYPE_PLAIN = 0;
    /** Question type */
    public static final int TYPE_QUESTION = 1;
    /** Information type */
    public static final int TYPE_INFO = 2;
    /** warning type */
    public static final int TYPE_WARNING = 3;
    /** Error type */
    public static final int TYPE_ERROR = 4;

    /**
     * Set message box string contents.
     * @param msg Text to display.
     */
    void setMessage(String msg);

    /**
     * Get message box string.
     * @return Message box text.
     */
    String getMessage();

    /**
     * Set dialog caption.
     * @param caption Caption.
     */
    void setCaption(String caption);

    /**
     * Get dialog caption.
     * @return Caption.
     */
    String getCaption();

    /**
     * Set dialog icon (question, information, warning, error).
     * @param type Type mask.
     */
    void setType(int type);

    /**
     * Get dialog type (question, information, warning, error).
     * @return Type.
     */
    int getType();

    /**
     * Get mask with buttons.
     * @return Button mask.
     */
    int getButtons();

    /**
     * Select default button.
     * @param button Default button result code.
     */
    void setDefaultButton(int button);

    /**
     * Return default button result code.
     * @return Default button result code.
     */
    int getDefaultButton();

    /**
     * Set cancel button.
     * @param cancel Cancel button result code.
     */
    void setCancelButton(int cancel);

    /**
     * Return cancel button result code.
     * @return Cancel button result code.
     */
    int getCancelButton();
}
