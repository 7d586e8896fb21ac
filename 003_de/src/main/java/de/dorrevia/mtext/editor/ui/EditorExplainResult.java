package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.MTextFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the details of the result of {@link MTextEditorExtended#explain(boolean, boolean, boolean)}.
 */
public class EditorExplainResult {

    private final boolean mResult;

    private final String mHeadCommand;

    private final boolean mHeadCommandConfirmed;

    private final boolean mCaretPositionUpdated;

    private final List<MTextFormatException> mErrors;

    /**
     * Creates a new instance from specified result. If result is null,
     * all fields are set to default values, i.e. false, "", false, false and
     * an empty error list.
     */
    public EditorExplainResult(ExplainResult result) {
        // A null result leaves every field at its default, so the getters never return null in
        // this case.
        if (result == null) {
            mResult = false;
            mHeadCommand = "";
            mHeadCommandConfirmed = false;
            mCaretPositionUpdated = false;
            // Each empty result gets its own new list.
            mErrors = new ArrayList<>();
        } else {
            mResult = result.isResult();
            mHeadCommand = result.getHeadCommand();
            mHeadCommandConfirmed = result.isHeadCommandConfirmed();
            mCaretPositionUpdated = result.isCaretPositionUpdated();
            // Keeps the list that result.getErrors() returns, without making a copy here.
            mErrors = result.getErrors();
        }
    }

    /**
     * @return the paragraph head command (of the paragraph selected by
     * the calling {@link MTextEditorExtended#explain(boolean, boolean, boolean)}) or an empty string if no command was found.
     */
    public String getHeadCommand() {
        return mHeadCommand;
    }

    /**
     * Returns whether the {@link MTextEditorExtended#explain(boolean, boolean, boolean)}
     * was successfully evaluated. Note that changes caused by {@link MTextEditorExtended#explain(boolean, boolean, boolean)}
     * may be applied even if the result is false.
     * @return the evaluation result
     */
    public boolean isResult() {
        return mResult;
    }

     /**
     * @return whether the head command was confirmed
     */
    boolean isHeadCommandConfirmed() {
        return mHeadCommandConfirmed;
    }

    /**
     * Returns whether the caret position was updated by the last
     * {@link MTextEditorExtended#explain(boolean, boolean, boolean)}.
     * @return whether the caret was updated
     */
    public boolean isCaretPositionUpdated() {
        return mCaretPositionUpdated;
    }

    /**
     * retrieve the detailed content format error (if any)
     * @return a list containing all errors or an empty list (never null) if no errors were found
     */
    public List<MTextFormatException> getErrors() {
        return mErrors;
    }
}
