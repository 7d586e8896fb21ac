package de.dorrevia.mtext.afpbox.obj;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.internal.common.Sets;
import de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeCategories;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.DefaultSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.IteratorToSFIteratorAdapter;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContextUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

/**
 * Allows to traverse a structured field iterator using a recursive descent parser and visitor pattern.
 *
 * @see #processAll(StructuredFieldHandler)
 * @see #current()
 */
public final class AFPProcessor implements StructuredFieldAccessor {
    // Structured fields whose content updates the triplet context after they have been handled.
    private static final Set<Integer> TYPE_IDS_TO_UPDATE_TRIPLET_CONTEXT = Sets.newUnmodifiableHashSet(new Integer[]{
            13870986
    });

    private static final Log log = LogFactory.getLog(AFPProcessor.class);

    // The standard iterator. Must not be null.
    private final StructuredFieldIterator mIterator;

    // For some parts of the tree structure we have a separated "branch"
    // containing only a single level (i.e. it contains no begin-end-Blocks).
    // This branch needs its own invisible iterator.
    private StructuredFieldIterator mOverrideIterator = null;

    // The currently shown structured field accessor.
    private DefaultSFAccessor mAccessor = null;

    // The active AFP objects in the form from begin to structured field.
    private final AFPObjectStack mObjectStack;

    /**
     * Segmented data of the BEGIN being handled. It is non-null only while that BEGIN's handler
     * runs, so processObject() knows the BEGIN is already on the stack and replays it from this
     * list.
     */
    private List<StructuredField> mBeginStructuredFields = null;
    /**
     * True only on a fresh processor and while handleList calls a handler, so processAll() and
     * processObject() run only at top level or directly from inside onStructuredField(). Each of
     * them clears it.
     */
    private boolean mCanCallProcess;

    /**
     * The stack starts with one bottom element of pseudo category -1, holding a new context built
     * from pInitialContext; processAll() requires exactly that one element.
     */
    public AFPProcessor(final StructuredFieldIterator pIterator, final TripletContext pInitialContext) throws IOException {
        mIterator = pIterator;

        mObjectStack = new AFPObjectStack(new TripletContext(pInitialContext));

        mCanCallProcess = true;
    }

    // ----- Implementation of the StructuredFieldAccessor interface -----
    /**
     * {@inheritDoc}
     */
    @Override
    public StructuredField current() throws IOException {
        // This is also asserted by the underlying accessor object, but we want to make sure,
        //  that we have the correct AFPBox specific exception type.
        checkAccessorNotNull();

        return mAccessor.current();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TripletContext getTripletContext() {
        // Callers get a separate TripletContext object built from the top element's context. The
        // stack's own context objects are changed only in callOnStructuredField() and
        // updateTripletContextAfterStructuredField().
        return new TripletContext(mObjectStack.getTripletContextForModifications());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getSegmentedDataAsStream() throws IOException {
        checkAccessorNotNull();
        return mAccessor.getSegmentedDataAsStream();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StructuredField> getSegmentedDataAsList() throws IOException {
        checkAccessorNotNull();
        return mAccessor.getSegmentedDataAsList();
    }


    // ----- Standard operations. -----


    /**
     * Processes all structured fields of the iterator until its end.
     * Must be called at the top level of processing.
     *
     * @param pHandler The handler object. This object will always be closed,
     *                 even if an exception occurs. "null" is not allowed.
     */
    public void processAll(final StructuredFieldHandler pHandler) throws IOException {
        // A second call from the same handler callback, or a call outside any callback after the
        // first run, fails here.
        if (!mCanCallProcess) {
            throw new IllegalStateException("Invalid call to ProcessAll().");
        }
        mCanCallProcess = false;

        if (log.isTraceEnabled()) {
            log.trace("Processing all with " + pHandler + "...");
        }

        // Only the bottom pseudo element may be present; a call from inside a handler would find
        // open objects above it.
        if (mObjectStack.size() != 1) {
            throw new IllegalStateException("Method processAll() must be called at the "
                    + "top level of processing.");
        }

        // The loop ends only when the bottom pseudo element is popped, which happens at end of
        // stream (null field) with no object left open.
        try (StructuredFieldHandler theHandler = pHandler){
            while (!mObjectStack.isEmpty()) {
                handleStructuredField(pHandler);
            }
        }
        finally {
            // In case an exception occured: Make sure that all remaining objects get erased.
            mObjectStack.clear();
        }

        if (log.isTraceEnabled()) {
            log.trace("All objects processed.");
        }
    }

    /**
     * Processes the AFP object starting at the current BEGIN structured field up to its matching END.<br>
     * <br>
     * The handler is called for the BEGIN, for every structured field inside the object and for the END.
     * Nested begin-end-blocks are passed to the same handler unless the handler processes them itself,
     * e.g. by calling this method with another handler.<br>
     * <br>
     * If an {@link AFPException} occurs, the remaining structured fields of the object are
     * read by a {@linkplain de.dorrevia.mtext.afpbox.obj.handlers.DiscardSFHandler} before the exception is rethrown.
     *
     * @param pHandler The handler object. This object will always be closed,
     *                 even if an exception occurs. "null" is not allowed.
     */
    public void processObject(final StructuredFieldHandler pHandler) throws IOException {
        if (!mCanCallProcess) {
            throw new IllegalStateException("Invalid call to ProcessObject().");
        }
        mCanCallProcess = false;

        if (log.isTraceEnabled()) {
            log.trace("Processing object with " + pHandler + "...");
        }

        // When we enter the function, we expect at least one BEGIN handler to get called.
        final int theInitialCategoryStackSize = mObjectStack.size() - ((mBeginStructuredFields != null) ? 1 : 0);

        // The frame counts an already pushed BEGIN as part of this object. With 3 stack elements
        // and a pending BEGIN the frame is 2, and the loop runs until that BEGIN's END pops the
        // stack back to 2.
        try (StructuredFieldHandler theLocalHandler = pHandler) {
            // Throws IllegalStateException unless the current field is a BEGIN; the handler is
            // still closed by the try.
            handleInitialBegin(pHandler);

            while (mObjectStack.size() > theInitialCategoryStackSize) {
                handleStructuredField(pHandler);
            }
        }
        catch (AFPException ex) {
            // Make sure that all AFP objects in the hierarchy are terminated by END.
            while (mObjectStack.size() > theInitialCategoryStackSize) {
                // Drains the rest of the object so the shared iterator ends after the matching END
                // and outer processing can go on. An exception thrown while draining replaces ex.
                handleStructuredField(DiscardSFHandler.INSTANCE);
            }

            throw ex;
        }
        finally {
            // Use this method for the case of exception as well.
            // If we exit the processObject() method, the current object stack must have at least as few elements
            //  as on entry.
            mObjectStack.dropToFrame(theInitialCategoryStackSize);
        }

        if (log.isTraceEnabled()) {
            log.trace("End of object.");
        }
    }

    /**
     * Checks that the current structured field is a BEGIN and if yes calls the handler {@code pHandler}
     * for this structured field.
     *
     * @param pHandler Must not be <code>null</code>.
     */
    private void handleInitialBegin(final StructuredFieldHandler pHandler) throws IOException {
        // A pending BEGIN was already pushed and its segmented data read by the enclosing call.
        // The current accessor is closed with doNotCallNextOnClose set, and the BEGIN is replayed
        // from that list. The list's first field must be the BEGIN, or the check below throws.
        if(mBeginStructuredFields != null) {
            // The BEGIN has already been read; continue on its segmented data.
            mAccessor.doNotCallNextOnClose();
            mAccessor.close();
            mAccessor = null;

            mOverrideIterator = IteratorToSFIteratorAdapter.fromIterable(mBeginStructuredFields);
        }

        // The initial begin structured field.
        final StructuredField theIniStructuredField = getOverridenIterator().current();

        // A null field at end of stream also fails this check.
        if ((theIniStructuredField != null) && (SFTypeIDs.getTypeCode(theIniStructuredField.mTypeID) == 168)) {
            handleStructuredField(pHandler);
        } else {
            throw new IllegalStateException("Method processAFPObject() can only be called if typeCode == BEGIN.");
        }
    }

    /**
     * Dispatches the current field: a BEGIN pushes an element, an END checks its category and
     * pops, a null field ends the bottom frame, listed type IDs update the context, and everything
     * else goes to the handler. The accessor, the override iterator and the pending BEGIN are
     * always reset afterwards.
     */
    private void handleStructuredField(final StructuredFieldHandler pHandler) throws IOException {
        final StructuredField theStructuredField = getOverridenIterator().current();
        // An exhausted iterator yields a null field, which maps to type ID -1 and is treated below
        // as end of stream.
        final int theTypeID = (theStructuredField != null) ? theStructuredField.mTypeID : -1;
        final int theTypeCode = SFTypeIDs.getTypeCode(theTypeID);
        final int theTypeCategory = SFTypeIDs.getTypeCategory(theTypeID);

        // Set before any branch so getSegmentedDataAsList() and the handler can read this field.
        mAccessor = new DefaultSFAccessor(getTripletContext(), getOverridenIterator());

        try {
            if (theTypeCode == 168) {
                // Non-null means processObject() is replaying a BEGIN that is already on the
                // stack, so it must not be pushed twice.
                if (mBeginStructuredFields == null) {
                    // The new element gets its own context object built from the parent's. Context
                    // changes made while this object is open go to that object, not to the
                    // parent's element.
                    mObjectStack.addLast(new AFPObjectStackElement(theTypeCategory, getTripletContext()));

                    // Enables the functionality for RAW fields
                    mBeginStructuredFields = getSegmentedDataAsList();
                }

                // Save this in order to be able to detect a modification of "mBeginStructuredFields" in called code.
                final List<StructuredField> theLastBeginStructuredFields = mBeginStructuredFields;

                // mBeginStructuredFields may get set to null by nested processing.
                handleList(mBeginStructuredFields, pHandler);

                // Null here means a handler ran processObject() for this BEGIN. That call already
                // applied the context update and popped the element, so applying it again would
                // hit the parent.
                if (mBeginStructuredFields != null) {
                    updateTripletContextAfterStructuredField(theLastBeginStructuredFields);
                }
            }
            else if (theTypeCode == 169) {
                // Do a few checks to detect invalid placement of END structured fields.
                if (theTypeCategory != mObjectStack.getLast().mCategory) {
                    // This is bad.
                    if (mObjectStack.containsCategory(theTypeCategory)) {
                        // The end of the category is misplaced.
                        mAccessor.doNotCallNextOnClose();
                        // The END belongs to an outer open object, so the top object lacks its
                        // END. Only the top element is popped, and the END stays current for the
                        // outer level.
                        final int theCategory = mObjectStack.removeLast().mCategory;
                        throw new AFPObjectException(String.format("Missing end of AFP object %s.", SFTypeCategories.toString(theCategory)));
                    }
                    else {
                        // Playing at least catch-up: Visit the illegal END structured field, so a client implementer
                        // can react on this with a custom error message etc.
                        callOnStructuredField(pHandler);

                        // No open object has this category. The handler has seen the END, and the
                        // stack is left unchanged.
                        throw new AFPObjectException(String.format("Unexpected end of AFP object %s.", SFTypeCategories.toString(theTypeCategory)));
                    }
                }

                try {
                    // We have to read the segmented part of this.
                    final List<StructuredField> theStructuredFields = getSegmentedDataAsList();

                    handleList(theStructuredFields, pHandler);
                } finally {
                    // Popped even if reading or handling the END's data fails, so the stack stays
                    // aligned with the consumed END.
                    mObjectStack.removeLast();
                }
            }
            // For the null-structured-field situation. This might also be triggered by an illegal
            // end of the iterator, in case we have a BEGIN at the top level that has no corresponding END.
            else if (theTypeID == -1) {
                // Nothing follows, so the close in finally must not try to step on.
                mAccessor.doNotCallNextOnClose();

                // The stack-top must now be an "unknown" pseudo-category.
                if (mObjectStack.getLast().mCategory != -1) {
                    // An object still open at end of stream is an error. Clearing lets the
                    // draining loop in processObject() stop instead of reading past the end.
                    mObjectStack.clear();
                    throw new AFPObjectException("Unexpected end of AFP stream while visiting AFP object.");
                } else {
                    // Pop the dummy.
                    mObjectStack.removeLast();
                }
            }
            else if (TYPE_IDS_TO_UPDATE_TRIPLET_CONTEXT.contains(theTypeID)) {
                // Same order as for a BEGIN: the handler sees the segmented data first, then it is
                // applied to the top element's context.
                final List<StructuredField> theStructuredFields = getSegmentedDataAsList();

                handleList(theStructuredFields, pHandler);

                // We now have to apply the structured field to the triplet context.
                updateTripletContextAfterStructuredField(theStructuredFields);
            }
            else {
                // Every other structured field is passed to the handler.
                callOnStructuredField(pHandler);
            }
        } catch (AFPException ex) {
            if (!ex.mIsAlreadyLogged) {
                // Try to log an exception only if no one else has already done so.
                // The exception will be rethrown, which might lead to logging it yet another time.
                // (i.e. It might still be logged at the top level.)

                if(log.isTraceEnabled()) {
                    log.trace("AFPException caught.", ex);
                }

                // Enclosing handleStructuredField frames rethrow the same object and skip the
                // trace because of this flag.
                ex.mIsAlreadyLogged = true;
            }

            // Do not change, because it will be caught and handled by the caller.
            throw ex;
        }
        catch (IOException ex) {
            // Each nesting level an IOException passes through logs it again at warn.
            log.warn("IOException caught, rethrowing...", ex);

            if (mAccessor != null) {
                // Keeps the close in finally from stepping the failing iterator.
                mAccessor.doNotCallNextOnClose();
            }
            throw ex;
        } finally {
            // End the reading access on the structured field.
            if (mAccessor != null) {
                mAccessor.close();
                mAccessor = null;
            }

            // If we had an overriden iterator we must reset it to null,
            // so that we again use the standard iterator.
            mOverrideIterator = null;

            // Also remove segmented data that might not have been accessed by the handler code.
            mBeginStructuredFields = null;
        }
    }

    /**
     * Passes each structured field of the given list to the handler, using an override iterator
     * over the list.
     *
     * @param pStructuredFields A list of structured fields.
     * @param pHandler Is the handler from the calling context.<br>
     *                 Must not be <code>null</code>.
     */
    private void handleList(final List<StructuredField> pStructuredFields, final StructuredFieldHandler pHandler) throws IOException {
        // Replaces any earlier override iterator. Nested processObject() resets mOverrideIterator
        // and mAccessor to null, which ends this loop and skips the close below.
        mOverrideIterator = IteratorToSFIteratorAdapter.fromIterable(pStructuredFields);

        // mOverrideIterator stays set after this call; it is reset to null by handleStructuredField().
        while ((mOverrideIterator != null) && (mOverrideIterator.current() != null)) {
            // It is used as member in further processing.
            mAccessor = new DefaultSFAccessor(getTripletContext(), mOverrideIterator);

            // Nothing in this loop steps mOverrideIterator itself. The accessor close or nested
            // processing must move it on, or the same field goes to the handler again.
            try {
                // The handler may call processObject() for this structured field.
                mCanCallProcess = true;

                callOnStructuredField(pHandler);
            } finally {
                // Make sure that no call to processObject() is considered outside of its context.
                mCanCallProcess = false;

                if (mAccessor != null) {
                    // Nested processing may already have closed and reset the accessor.
                    mAccessor.close();
                }
            }
        }
    }
    /**
     * Passes the current structured field to the handler.
     */
    private void callOnStructuredField(final StructuredFieldHandler pHandler) throws IOException {
        // Callers reach this only with a non-null field; a null here would fail on mTypeID.
        final StructuredField theStructuredField = getOverridenIterator().current();
        if (log.isTraceEnabled()) {
            log.trace(theStructuredField + " will be handled by " + pHandler + ".");
        }

        final int theTypeID = theStructuredField.mTypeID;

        // Store the TypeID of the structured field for which the context was modified in the stack.
        final TripletContext tripletContextToModify = mObjectStack.getTripletContextForModifications();
        // Written to the top element's own context object, not to a copy from getTripletContext().
        tripletContextToModify.mTypeID = theTypeID;

        pHandler.onStructuredField(theTypeID, this);
    }

    /**
     * Returns the iterator for the purpose of reading.
     *
     * @return The override iterator if set, otherwise the standard iterator.
     */
    private StructuredFieldIterator getOverridenIterator() {
        // The override iterator is set only while a replayed BEGIN or a list of segmented data is
        // being walked.
        return (mOverrideIterator != null) ? mOverrideIterator : mIterator;
    }

    /**
     * Notifies the triplet context about modifications according to the {@code pStructuredFields}.
     */
    private void updateTripletContextAfterStructuredField(final List<StructuredField> pStructuredFields) throws IOException {
        // The top element's context is changed in place, so later getTripletContext() calls inside
        // this object see the update.
        final TripletContext theContextToModify = mObjectStack.getTripletContextForModifications();

        final StructuredFieldAccessor theAccessor = new DefaultSFAccessor(theContextToModify, pStructuredFields);

        TripletContextUtil.applyStructuredFieldToTripletContext(theContextToModify, theAccessor);
    }

    /**
     * mAccessor is null whenever no field is being handled, so every accessor-based call outside a
     * handler callback fails here.
     */
    private void checkAccessorNotNull() {
        if (mAccessor == null) {
            throw new IllegalStateException("Illegal access to the structured field accessor.");
        }
    }

    /**
     * Allows to detect non-matching positions of the object stack via the category values.
     */
    // Does not override hashCode() and equals() so only the same elements match.
    private static class AFPObjectStack extends ArrayDeque<AFPObjectStackElement> {
        public AFPObjectStack(final TripletContext pTripletContext) {
            // The bottom element uses the pseudo category -1 and holds the initial triplet context.
            addLast(new AFPObjectStackElement(-1, pTripletContext));
        }

        /**
         * Returns the triplet context to be modified for the current structured field. If the stack
         * is empty, a new context is returned.
         */
        public TripletContext getTripletContextForModifications() {
            // peekLast() returns null on an empty stack, e.g. after clear() on an error.
            final AFPObjectStackElement theCurrentElement = peekLast();

            if (theCurrentElement != null) {
                return theCurrentElement.mTripletContext;
            }
            else {
                // An empty stack yields a fresh default context on each call, so changes made to
                // it are not kept.
                return new TripletContext(-1, AFPCharsets.IBM_500);
            }
        }

        /**
         * Linear scan over all open objects, including the bottom pseudo element.
         */
        public boolean containsCategory(final int pCategory) {
            for (final AFPObjectStackElement theElement : this) {
                if (theElement.mCategory == pCategory) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Removes elements from the top until the stack has at most the given size.
         */
        public void dropToFrame(final int pFrameSize) {
            // A frame size at or above the current size leaves the stack unchanged.
            while(size() > pFrameSize) {
                removeLast();
            }
        }
    }

    /**
     * One open object: its category for matching the END, and the triplet context for the fields
     * inside it.
     */
    private static class AFPObjectStackElement {
        /** The type category of the current element. */
        public final int mCategory;
        public final TripletContext mTripletContext;

        public AFPObjectStackElement(final int pCategory, final TripletContext pTripletContext) {
            mCategory = pCategory;
            mTripletContext = pTripletContext;
        }
    }

    /**
     * Interface for AFP structured field processing. The handler might be stateful.
     *
     * @see #processAll(StructuredFieldHandler)
     * @see #processObject(StructuredFieldHandler)
     */
    public interface StructuredFieldHandler extends Closeable {
        /**
         * Is called on every structured field visited.
         *
         * @param pTypeID A redundant, but handy copy of the TypeID of the current structured field.
         * @param pProcessor The processor giving access to the current structured field.
         * @throws IOException Any exception that occurs may put the processor in an inconsistent state.
         * @see #processObject(StructuredFieldHandler)
         * @see #processAll(StructuredFieldHandler)
         */
        void onStructuredField(int pTypeID, AFPProcessor pProcessor) throws IOException;

        /**
         * Called when processing with this handler is finished, also in case of an exception,
         * in order to release any used resources.
         *
         * @throws IOException In case a problem occurred finishing a <code>StructuredFieldHandler</code>.
         */
        @Override
        void close() throws IOException;
    }
}
