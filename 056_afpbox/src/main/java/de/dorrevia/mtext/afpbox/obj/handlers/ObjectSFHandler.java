package de.dorrevia.mtext.afpbox.obj.handlers;

import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.io.IOException;

/**
 * Generic implementation of {@link AFPProcessor.StructuredFieldHandler} that represents an AFP structured field object.
 *
 */
public abstract class ObjectSFHandler extends AbstractSFHandler {
    /**
     * Category of the initial BEGIN; stays -1 until that BEGIN is seen.
     */
    protected int mTypeCategory = -1;
    protected boolean mInitialBeginAlreadyEntered;

    @Override
    public final void onStructuredField(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
        if (SFTypeIDs.getTypeCode(pTypeID) == 168) {
            // Only the first BEGIN this handler sees is the object's own; later BEGINs are
            // children.
            if (!mInitialBeginAlreadyEntered) {
                // In this case, the "pTypeID" is the BEGIN of this object.
                onInitialBegin(pTypeID, pProcessor);

                // Set only after onInitialBegin() returns, so an exception there leaves the next
                // BEGIN treated as initial.
                mInitialBeginAlreadyEntered = true;
                mTypeCategory = SFTypeIDs.getTypeCategory(pTypeID);
            } else if (isSkipped(pTypeID, pProcessor)) {
                // This begin-end-block must be skipped.
                pProcessor.processObject(DiscardSFHandler.INSTANCE);
            } else {
                // If onBeginChild() does not call processObject(), the child's fields reach this
                // same handler one by one.
                onBeginChild(pTypeID, pProcessor);
            }
        }
        else if (SFTypeIDs.getTypeCode(pTypeID) == 169) {
            // Every END goes to onFinalEnd(), including the ENDs of children that onBeginChild()
            // did not process itself.
            onFinalEnd(pTypeID, pProcessor);
        }
        else {
            final int theUnmatchedEndID = SFTypeIDs.getTypeID(169, mTypeCategory);

            if (pTypeID != theUnmatchedEndID) {
                // Skipped fields are dropped without any callback.
                if (isSkipped(pTypeID, pProcessor)) {
                    // Nothing to do if this structured field needs to be skipped.
                }
                else {
                    onLeafNode(pTypeID, pProcessor);
                }
            }
        }
    }


    /**
     * The one and only time this method gets called it is for the initial begin structured field
     * that was supplied to the processor in method {@link AFPProcessor#processObject(AFPProcessor.StructuredFieldHandler)}.<br>
     * <br>
     * Typically there would be some kind of bracket here that initializes the handler object.
     * When overriding it might be helpful to call the non-abstract base implementation, to make sure that none
     * of the base implementation is skipped.
     */
    protected void onInitialBegin(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
    }

    /**
     * Override this to add a custom action when an END structured field is visited.
     */
    protected void onFinalEnd(final int pTypeID, final AFPProcessor pProcessor) throws IOException {
    }

    /**
     * Called every time when a new (non-skipped) begin-end-block has started inside the current begin-end-block.<br>
     * <br>
     * Implementations typically call {@link AFPProcessor#processObject(AFPProcessor.StructuredFieldHandler)}
     * to process the child block.<br>
     * <br>
     * In order to skip child begin-end-blocks the
     * {@link #isSkipped(int, AFPProcessor)} method can be used.
     *
     * @throws IOException In case processing the child block fails.
     * @see #isSkipped(int, AFPProcessor)
     * @see #onLeafNode(int, AFPProcessor)
     * @see #onFinalEnd(int, AFPProcessor)
     */
    protected abstract void onBeginChild(int pTypeID, AFPProcessor pProcessor) throws IOException;

    /**
     * Override to perform an action on leaf node structured fields.
     */
    protected abstract void onLeafNode(int pTypeID, AFPProcessor pProcessor) throws IOException;

    /**
     * Implement this method if some begin-end-blocks or structured fields should not be passed to
     * {@link #onBeginChild(int, AFPProcessor)} or {@link #onLeafNode(int, AFPProcessor)}.
     * Skipped begin-end-blocks are discarded.
     *
     * @param pTypeID    The <code>pTypeID</code> of the structured field currently visited.
     * @param pProcessor A pProcessor that allows to access the attached data or process the begin-end-block in an own handler,
     *                   if needed.
     * @return <code>true</code> if processing should be skipped for the specified structured field id.
     */
    protected boolean isSkipped(final int pTypeID, final AFPProcessor pProcessor) {
        // By default only type ID 13871271 is skipped, the same value WriteSFHandler ignores by
        // default.
        return (pTypeID == 13871271);
    }
}
