package de.dorrevia.mtext.editor.model;

/**
 * An element used by a paragraph part to indicate the end of a protected model area.
 */
public class ModelEndMark extends ModelMark {

    /**
     * Whether this end mark is in the shifted state.
     */
    private boolean mShifted;

    /**
     * Flag indicating that this element belongs to a model that has been empty before it was changed.
     */
    private final boolean mNewModel;

    /**
     * The last view where this end mark had been visible as the x mark.
     */
    private Object mLastView;

    /**
     * The hidden state of the end mark.
     */
    private boolean mHidden;

    /**
     * Creates a new model end mark.
     *
     * @param parent the paragraph part this end mark belongs to
     * @param font the font being used by the new mark
     * @param newModel whether the mark shall indicate a new model
     * @param temporary whether the mark is temporary
     * @param requiredPosition the required position of the mark
     */
    ModelEndMark(AbstractDocumentPart parent, FontData font, boolean newModel, boolean temporary,
            ElementPosition requiredPosition) {
        // Shifted and hidden start false, and no last view is set.
        super(parent, font, temporary, requiredPosition);
        mNewModel = newModel;
    }

    /**
     * Creates a copy of this model end mark and assigns it the new parent and the new font (if not
     * null).
     * @param parent
     *            the new parent of the new mark
     * @param font
     *            the font to be assigned to the new mark
     * @return the new model end mark
     */
    ModelEndMark reparent(AbstractDocumentPart parent, FontData font) {
        // A null font keeps the current font. The copy takes over the new-model, temporary,
        // required-position and line-continuation states, while shifted, hidden and last view
        // start fresh.
        ModelEndMark result = new ModelEndMark(parent, font == null ? getFont() : font, isNewModel(),
                isTemporary(), requiredPosition());
        result.setLineContinuation(isLineContinuation());
        return result;
    }

    @Override
    public UndoRedoOperation newUndoDeleteOperation(int position) {
        // The undo record keeps position, font, shifted state, line continuation and required
        // position. The hidden state and the new-model flag are not part of it.
        return new UndoInsertModelMark(true, position, getFont(), mShifted, isLineContinuation(), requiredPosition());
    }

    /**
     * This method is overridden to return false.
     *
     * @see de.dorrevia.mtext.editor.model.DocumentElement#isProtectionStart()
     */
    @Override
    public boolean isProtectionStart() {
        return false;
    }

    /**
     * Indicates whether this end mark shall be visible or not. It is invisible when it has no
     * parent or is hidden; otherwise the visibility filter of the document decides.
     *
     * @return whether this end mark shall be visible
     */
    @Override
    public boolean isVisible() {
        // The parent is checked first because the visibility filter is reached through its
        // document.
        if (mParent == null) {
            return false;
        }
        if (mHidden) {
            return false;
        }
        Document document = mParent.getDocument();
        VisibilityFilter filter = document.getVisibilityFilter();
        return !filter.isHidden(getType());
    }

    boolean isHidden() {
        return mHidden;
    }

    void setHidden(boolean hidden) {
        mHidden = hidden;
    }

    /**
     * This method is overridden to always return true.
     *
     * @see DocumentElement#isProtectionEnd()
     */
    @Override
    public boolean isProtectionEnd() {
        return true;
    }

    /**
     * Returns the document offset and the tag used to identify this element type.
     */
    @Override
    public String toString() {
        // The leading line break puts each mark on its own line when several are concatenated.
        return "\r\n(" + getDocumentOffset() + ")" + getTag(isShifted() ? "me shifted" : "me");
    }

    /**
     * Indicates whether this end mark is in the shifted state.
     *
     * @return the shifted state
     */
    public boolean isShifted() {
        return mShifted;
    }

    /**
     * Sets the shifted mode of this end mark.
     *
     * @param shifted
     *            see {@link #isShifted()}
     */
    void setShifted(boolean shifted) {
        mShifted = shifted;
    }

    /**
     * Indicates whether the model had been empty before the end mark was created.
     *
     * @return whether the model had been empty before the end mark was created
     */
    boolean isNewModel() {
        return mNewModel;
    }

    /**
     * This element has no MText string representation, so this method returns null.
     *
     * @see DocumentElement#toMTextString()
     */
    @Override
    public String toMTextString() {
        return null;
    }

    /**
     * Sets the last document view where this end mark had been visible as the x mark.
     *
     * @param view the currently active view
     */
    public void setLastView(Object view) {
        mLastView = view;
    }

    /**
     * Indicates whether the given view is the last view where this end mark had been visible as the
     * x mark.
     *
     * @param view the view to be checked
     * @return whether the given view is the last x mark view
     */
    public boolean isLastView(Object view) {
        // Identity comparison. Before any view has been set, only null matches.
        return view == mLastView;
    }
}
