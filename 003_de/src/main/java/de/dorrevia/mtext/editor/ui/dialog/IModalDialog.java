package de.dorrevia.mtext.editor.ui.dialog;

/**
 * Modal dialog interface.
 *
 */
public interface IModalDialog {

    /** Success */
    public static final int RESULT_OK = 1;
    /** Yes */
    public static final int RESULT_YES = 2;
    /** Yes for all */
    public static final int RESULT_YES_ALL = 4;
    /** No */
    public static final int RESULT_NO = 8;
    /** Abort */
    public static final int RESULT_ABORT = 16;
    /** Retry */
    public static final int RESULT_RETRY = 32;
    /** Ignore */
    public static final int RESULT_IGNORE = 64;
    /** Cancel */
    public static final int RESULT_CANCEL = 128;

    /** Button mask */
    public static final int BUTTON_MASK = 0xFF;

    /** Apply for all files */
    public static final int RESULT_FORALL = 1024;
    
    /**
     * Display dialog as modal.
     * @return Button code.
     */
    int execute();
}
