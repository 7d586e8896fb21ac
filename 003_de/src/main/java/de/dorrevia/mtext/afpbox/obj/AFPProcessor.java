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
 * Walks structured fields and passes each one to a handler, while tracking Begin/End nesting and
 * the triplet context of each open object.
 */
public final class AFPProcessor implements StructuredFieldAccessor
	{
	public static interface StructuredFieldHandler extends Closeable
		{
		/**
		 * Handle a structured field.
		 * 
		 * During a call to onStructuredField(), you can access the field's data by using the <code>pProcessor</code> object.
		 *
		 * @param pTypeID The type ID of the structured field.
		 * @param pProcessor The processor giving access to the field's data.
		 * @throws IOException
		 */
		public void onStructuredField(int pTypeID, AFPProcessor pProcessor) throws IOException;
		
		/**
		 * Close this structured field handler after processing all structured fields.
		 * 
		 * @throws IOException 
		 */
		@Override
		public void close() throws IOException;
		}
	
	/**
	 * Fields with these type IDs have their triplets applied to the current scope's context after
	 * the handler has seen them.
	 */
	private static final Set<Integer> TYPE_IDS_TO_UPDATE_TRIPLET_CONTEXT = Sets.newUnmodifiableHashSet(new Integer[]{
		0xD3A78A});
	
	private static final Log log = LogFactory.getLog(AFPProcessor.class);
	
	private final StructuredFieldIterator mIterator;
	private StructuredFieldIterator mOverrideIterator = null;
	
	/**
	 * The accessor for the structured field currently passed to the handler.
	 */
	private DefaultSFAccessor mAccessor = null;
	
	private final AFPObjectStack mObjectStack;
	
	private List<StructuredField> mBeginStructuredFields = null;
	
	private boolean mCanCallProcess;
	
	public AFPProcessor(StructuredFieldIterator pIterator, TripletContext pInitialTripletContext) throws IOException
		{
		mIterator = pIterator;
		mObjectStack = new AFPObjectStack(new TripletContext(pInitialTripletContext));
		
		mCanCallProcess = true;
		}
	
	@Override
	public StructuredField current() throws IOException
		{
		checkAccessorNotNull();
		return mAccessor.current();
		}
	
	@Override
	public TripletContext getTripletContext()
		{
		// This returns a copy, so handlers cannot change the scope's context; changes go through
		// getTripletContextForModifications().
		return new TripletContext(mObjectStack.getTripletContextForModifications());
		}
	
	@Override
	public InputStream getSegmentedDataAsStream() throws IOException
		{
		checkAccessorNotNull();
		return mAccessor.getSegmentedDataAsStream();
		}

	@Override
	public List<StructuredField> getSegmentedDataAsList() throws IOException
		{
		checkAccessorNotNull();
		return mAccessor.getSegmentedDataAsList();
		}
	
	/**
	 * Process the whole remaining content of the {@link StructuredFieldIterator} and close the handler afterwards.
	 * 
	 * @param pHandler
	 * @throws IOException
	 */
	public void processAll(StructuredFieldHandler pHandler) throws IOException
		{
		if (!mCanCallProcess)
			throw new IllegalStateException("Invalid call to ProcessAll().");
		mCanCallProcess = false;

		if (log.isTraceEnabled())
			log.trace("Processing all with " + pHandler + "...");
		
		// Only the top-level element may be open, so no object may be in progress.
		if (mObjectStack.size() != 1)
			throw new IllegalStateException("Method processAll() must be called at the top level of processing.");
		try
			{
			try (StructuredFieldHandler handler = pHandler)
				{
				// The stack empties only when the end of stream pops the top-level element, or
				// when it is cleared.
				while (!mObjectStack.isEmpty())
					{
					handleStructuredField(pHandler);
					}
				}
			}
		finally
			{
			// discard any objects that have been processed
			mObjectStack.clear();
			}
		
		if (log.isTraceEnabled())
			log.trace("All objects processed.");
		}
	
	/**
	 * Process one object starting at the current Begin structured field up to its matching End structured field
	 * and close the handler afterwards. On an {@link AFPException} the rest of the object is discarded.
	 * 
	 * @param pHandler
	 * @throws IOException 
	 */
	public void processObject(StructuredFieldHandler pHandler) throws IOException
		{
		if (!mCanCallProcess)
			throw new IllegalStateException("Invalid call to ProcessObject().");
		mCanCallProcess = false;

		if (log.isTraceEnabled())
			log.trace("Processing object with " + pHandler + "...");
		
		// When called from a handler during a Begin field, that Begin's scope is already on the
		// stack, so it is not counted in the initial size; otherwise the loop would stop before
		// that object's End.
		int initialStackSize = mObjectStack.size() - (mBeginStructuredFields != null ? 1 : 0);
		
		try
			{
			// The handler is closed before the catch block runs, so the remaining fields are
			// discarded without it.
			try (StructuredFieldHandler handler = pHandler)
				{
				// process the Begin structured field
				handleInitialBegin(pHandler);
				// process the rest of the object
				while (mObjectStack.size() > initialStackSize)
					{
					handleStructuredField(pHandler);
					}
				}
			catch (AFPException e)
				{
				// This skips the rest of the failed object so that the stream ends up positioned
				// after its End.
				while (mObjectStack.size() > initialStackSize)
					{
					handleStructuredField(DiscardSFHandler.INSTANCE);
					}
				throw e;
				}
			}
		finally
			{
			// This restores the stack if discarding also fails or an IOException occurred.
			mObjectStack.dropToFrame(initialStackSize);
			}
		
		if (log.isTraceEnabled())
			log.trace("End of object.");
		}
	
	private void handleInitialBegin(StructuredFieldHandler pHandler) throws IOException
		{
		// A non-null list means a handler is calling processObject() for the Begin that is being
		// handled. The current accessor is closed without advancing, and the Begin segments are
		// replayed from the list so the handler sees them again.
		if (mBeginStructuredFields != null)
			{
			mAccessor.doNotCallNextOnClose();
			mAccessor.close();
			mAccessor = null;
			
			mOverrideIterator = IteratorToSFIteratorAdapter.fromIterable(mBeginStructuredFields);
			}

		StructuredField field = getOverridenIterator().current();
		if (field == null || SFTypeIDs.getTypeCode(field.mTypeID) != 0xA8) // BEGIN
			throw new IllegalStateException("Method processAFPObject() can only be called if typeCode == BEGIN.");
		
		handleStructuredField(pHandler);
		}
	
	private void handleStructuredField(StructuredFieldHandler pHandler) throws IOException
		{
		// Get the type ID of the current structured field
		StructuredField field = getOverridenIterator().current();
		int typeID = field != null ? field.mTypeID : -1;
		// The end-of-stream branch below is reached only if the type code of -1 is neither Begin
		// nor End.
		int typeCode = SFTypeIDs.getTypeCode(typeID);
		int typeCategory = SFTypeIDs.getTypeCategory(typeID);
		
		// Closing this accessor in the finally block advances the main iterator unless
		// doNotCallNextOnClose() was called first.
		mAccessor = new DefaultSFAccessor(getTripletContext(), getOverridenIterator());
		try
			{
			if (typeCode == 0xA8) // BEGIN
				{
				/*
				 * The Begin structured field may be segmented into several fields, so the handler is called for every
				 * element in mBeginStructuredFields.
				 */
				if (mBeginStructuredFields == null)
					{
					// start a new object scope
					mObjectStack.addLast(new AFPObjectStackElement(typeCategory, getTripletContext()));
					// Every Begin segment is collected, and the non-null list also signals an
					// active Begin to a nested processObject().
					mBeginStructuredFields = getSegmentedDataAsList();
					}
				List<StructuredField> currentBeginSFs = mBeginStructuredFields;
				
				handleList(mBeginStructuredFields, pHandler);
				
				// a nested processObject() call has already handled the Begin fields and reset the list
				if (mBeginStructuredFields != null)
					{
					updateTripletContextAfterStructuredField(currentBeginSFs);
					}
				}
			else if (typeCode == 0xA9) // END
				{
				// If an enclosing object has this category, only the innermost object is popped
				// and the End stays current, so the enclosing loop sees it next. If none does, the
				// stray End is handed to the handler and consumed.
				if (typeCategory != mObjectStack.getLast().mCategory)
					{
					if (mObjectStack.containsCategory(typeCategory))
						{
						// Keep the End field as the current field so that the enclosing object can consume it.
						mAccessor.doNotCallNextOnClose();

						int objectCategory = mObjectStack.removeLast().mCategory;
						
						// The innermost open object has not been ended.
						throw new AFPObjectException(String.format("Missing end of AFP object %s.", SFTypeCategories.toString(objectCategory)));
						}
					// pass the stray End field to the handler
					callOnStructuredField(pHandler);
					throw new AFPObjectException(String.format("Unexpected end of AFP object %s.", SFTypeCategories.toString(typeCategory)));
					}
				// the End field matches the innermost open object
				try
					{
					List<StructuredField> list = getSegmentedDataAsList();
					handleList(list, pHandler);
					}
				finally
					{
					// The scope is popped even if the handler throws.
					mObjectStack.removeLast();
					}
				}
			else if (typeID == -1)
				{
				// End of stream: there is no field to advance past.
				mAccessor.doNotCallNextOnClose();

				// the end of the input has been reached
				int objectCategory = mObjectStack.getLast().mCategory;
				// only the top level element may be open at the end of the stream
				if (objectCategory != -1)
					{
					// The stack is emptied so that every enclosing loop, which tests the stack
					// size, ends after this exception.
					mObjectStack.clear();
					throw new AFPObjectException("Unexpected end of AFP stream while visiting AFP object.");
					}
				// remove the (-1)-element from the stack
				mObjectStack.removeLast();
				}
			else if (TYPE_IDS_TO_UPDATE_TRIPLET_CONTEXT.contains(typeID))
				{
				// process the structured field and apply its triplets to the current triplet context
				List<StructuredField> list = getSegmentedDataAsList();
				handleList(list, pHandler);
				updateTripletContextAfterStructuredField(list);
				}
			else
				{
				// pass through all other StructuredFields
				callOnStructuredField(pHandler);
				}
			}
		catch (AFPException e)
			{
			// This flag keeps nested handleStructuredField() calls from logging the same exception
			// once per level.
			if (!e.mIsAlreadyLogged) // only log this exception, if it is not already logged.
				{
				if (log.isTraceEnabled())
					log.trace("AFPException caught.", e);
				e.mIsAlreadyLogged = true;
				}
			throw e;
			}
		catch (IOException e)
			{
			// pass through all IOExceptions
			log.warn("IOException caught, rethrowing...", e);
			// After an I/O failure the cursor is left where it is instead of advancing.
			if (mAccessor != null)
				mAccessor.doNotCallNextOnClose();
			throw e;
			}
		finally
			{
			if (mAccessor != null)
				{
				mAccessor.close();
				mAccessor = null;
				}
			// discard the overridden iterator, since it has already been processed until its end
			mOverrideIterator = null;
			// discard beginStructuredFields
			mBeginStructuredFields = null;
			}
		}

	/**
	 * Handles the structured-fields of the specified list by creating a new {@link DefaultSFAccessor} object
	 * for each of them and calling the {@link StructuredFieldHandler#onStructuredField(int, AFPProcessor)} method
	 * of the handler. The list is used as the override iterator while it is processed.
	 *  
	 * @param pStructuredFields
	 * @param pHandler
	 */
	private void handleList(List<StructuredField> pStructuredFields, StructuredFieldHandler pHandler) throws IOException
		{
		mOverrideIterator = IteratorToSFIteratorAdapter.fromIterable(pStructuredFields);
		// The null check ends the loop after a nested processObject(), whose final cleanup clears
		// mOverrideIterator.
		while (mOverrideIterator != null && mOverrideIterator.current() != null) // do not use has next here because this would mess with the cursor
			{
			mAccessor = new DefaultSFAccessor(getTripletContext(), mOverrideIterator);
			try
				{
				// Nested processObject() calls are accepted only while a field from a list is
				// being handled. Fields passed through callOnStructuredField() directly never
				// allow them, and the top-level call can be made only once per instance.
				mCanCallProcess = true;
				callOnStructuredField(pHandler);
				}
			finally
				{
				mCanCallProcess = false;
				// A nested processObject() may already have closed and cleared mAccessor.
				if (mAccessor != null)
					mAccessor.close();
				}
			}
		}
	
	private void callOnStructuredField(StructuredFieldHandler pHandler) throws IOException
		{
		// Get the type ID of the current structured field
		StructuredField field = getOverridenIterator().current();
		if (log.isTraceEnabled())
			log.trace(field + " will be handled by " + pHandler + ".");

		int typeID = field.mTypeID;
		// Update the type ID in the current TripletContext.
		// Do not create a new TripletContext since the list before or some other list above on the stack might have a reference
		// to the currently active TripletContext object.
		TripletContext tripletContext = mObjectStack.getTripletContextForModifications();
		tripletContext.mTypeID = typeID;
		// Handle the structured field.
		pHandler.onStructuredField(typeID, this);
		}
		
	private StructuredFieldIterator getOverridenIterator()
		{
		return mOverrideIterator != null ? mOverrideIterator : mIterator;
		}
	
	private void updateTripletContextAfterStructuredField(List<StructuredField> pStructuredFields) throws IOException
		{
		TripletContext tripletContext = mObjectStack.getTripletContextForModifications();
		StructuredFieldAccessor accessor = new DefaultSFAccessor(tripletContext, pStructuredFields);
		TripletContextUtil.applyStructuredFieldToTripletContext(tripletContext, accessor);
		}

	private static class AFPObjectStack extends ArrayDeque<AFPObjectStackElement>
		{
		public AFPObjectStack(TripletContext pInitialTripletContext)
			{
			// Category -1 marks the top level. The end of stream is accepted only when this
			// element is the innermost one.
			addLast(new AFPObjectStackElement(-1, pInitialTripletContext));
			}
		
		/**
		 * Gets a {@link TripletContext} object for modifications for TripletContext data in the current object scope.
		 * 
		 * @return
		 */
		public TripletContext getTripletContextForModifications()
			{
			// The stack is empty after the end of stream. Changes made to the fresh context
			// returned then are not kept.
			AFPObjectStackElement element = peekLast();
			if (element != null)
				{
				// return the TripletContext of the current object scope
				return element.mTripletContext;
				}
			// otherwise: return a new TripletContext
			return new TripletContext(-1, AFPCharsets.IBM_500);
			}
		
		public boolean containsCategory(int pCategory)
			{
			for (AFPObjectStackElement element : this)
				if (element.mCategory == pCategory)
					return true;
			return false;
			}
		
		public void dropToFrame(int pNewSize)
			{
			while (size() > pNewSize)
				removeLast();
			}
		}
	
	private static class AFPObjectStackElement
		{
		public final int mCategory;
		public final TripletContext mTripletContext;
		
		public AFPObjectStackElement(int pCategory, TripletContext pTripletContext)
			{
			mCategory = pCategory;
			mTripletContext = pTripletContext;
			}
		}

	private void checkAccessorNotNull()
		{
		if (mAccessor == null)
			throw new IllegalStateException("Illegal access to the structured field accessor.");
		}
	}
