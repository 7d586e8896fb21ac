/*
 * Builds a resource representation by reading the resource's Input representation with a Reader.
 * The target is either a fixed class or a class chosen by a ValueClassProvider. During the read,
 * two entries are pushed onto the ContextRegistry: an exception handler that forwards to any outer
 * ContextExceptionHandler, and an InputContext naming the resource. Both are popped in reverse
 * order afterwards. Source tracking is enabled when a registered DeserializedSourceTrackContext
 * supplies a SourceTrack.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.AbstractRepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

public class DeserializedObjectRepresentationFactory<T> extends AbstractRepresentationFactory<T> {
	/**
	 * Each constructor sets only one of this and the provider below; createRepresentation uses the
	 * class whenever it is non-null.
	 */
	private final Class<T>										mDeserializedObjectClass;
	private final Reader.ValueClassProvider<? extends T>		mDeserializedObjectClassProvider;
	
	
	/**
	 * Carries the checked ResourceLoadPendingException out of a handler callback, whose method
	 * declares no checked exceptions; createRepresentation catches it and rethrows the wrapped
	 * exception.
	 */
	private final static class ResourceLoadPendingRuntimeException extends RuntimeException {
		ResourceLoadPendingRuntimeException (ResourceLoadPendingException pWrapped) {
			super(pWrapped);
		}
		
		ResourceLoadPendingException getWrapped () {
			return (ResourceLoadPendingException) super.getCause();
		}
	}
	
	private static final class ResourceLoaderExceptionHandlerImpl implements ResourceLoaderExceptionHandler {
		private final ContextExceptionHandler		mContextHandler;
		
		ResourceLoaderExceptionHandlerImpl () {
			// Built before it is pushed in createRepresentation, so this captures the outer
			// handler, or null when none is registered.
			mContextHandler = ContextRegistry.getInstance().get(ContextExceptionHandler.class);
		}
		
		private void checkHandler (Exception pException) {
			// With no outer handler, every reported exception is rethrown wrapped in a
			// RuntimeException.
			if (mContextHandler==null)
				throw new RuntimeException(pException);
		}
		
		@Override
		public void handleUncategorizedException (Exception pException) {
			checkHandler(pException);
			mContextHandler.handleUncategorizedException(pException);
		}
		
		@Override
		public void handleResourceLoaderException (ResourceLoaderException pException) {
			checkHandler(pException);
			// An outer handler that cannot take loader exceptions gets them as uncategorized ones.
			if (mContextHandler instanceof ResourceLoaderExceptionHandler)
				((ResourceLoaderExceptionHandler)mContextHandler).handleResourceLoaderException(pException);
			else
				mContextHandler.handleUncategorizedException(pException);
		}
		
		@Override
		public void handleResourceLoadPending (ResourceLoadPendingException pException) {
			// A pending load is never passed to the outer handler; it aborts the read instead.
			throw new ResourceLoadPendingRuntimeException(pException);
		}
	}
	
	/**
	 * Default is cached - see "DeserializedObjectRepresentationFactory#DeserializedObjectRepresentationFactory(Class, Resource.RepresentationKey, boolean)"
	 */
	public DeserializedObjectRepresentationFactory (Class<T> pDeserializedObjectClass, Resource.RepresentationKey<T> pRepresentationKey) {
		this(pDeserializedObjectClass, pRepresentationKey, true);
	}
	
	public DeserializedObjectRepresentationFactory (Class<T> pDeserializedObjectClass, Resource.RepresentationKey<T> pRepresentationKey, boolean pIsCacheable) {
		this(pDeserializedObjectClass, null, pRepresentationKey, pIsCacheable);
	}

	public DeserializedObjectRepresentationFactory (Reader.ValueClassProvider<? extends T> pValueClassProvider, Resource.RepresentationKey<T> pRepresentationKey, boolean pIsCacheable) {
		this(null, pValueClassProvider, pRepresentationKey, pIsCacheable);
	}
	
	private DeserializedObjectRepresentationFactory (Class<T> pDeserializedObjectClass, 
													 Reader.ValueClassProvider<? extends T> pDeserializedObjectClassProvider,
													 Resource.RepresentationKey<T> pRepresentationKey, 
													 boolean pIsCacheable) 
		
	{
		super(pRepresentationKey, pIsCacheable, pIsCacheable);
		mDeserializedObjectClass = pDeserializedObjectClass;
		mDeserializedObjectClassProvider = pDeserializedObjectClassProvider;
	}

	@Override
	public T createRepresentation (DocumentName pResourceName, RepresentationFactory.ResourceRepresentations pResourceRepresentations)
		throws ResourceLoaderException
	{
		Reader aReader = new Reader();

		Input aInput = null;
		try {
			// The push happens outside the inner try, so the inner finally only pops entries whose
			// push has already run.
			ContextRegistry.getInstance().push(ContextExceptionHandler.class, new ResourceLoaderExceptionHandlerImpl());
			// getRepresentation may throw before the InputContext push; the flag keeps the finally
			// from popping an entry that was never pushed.
			boolean aInputContextPushed = false;
			try {
				aInput = pResourceRepresentations.getRepresentation(Input.INPUT);
				ContextRegistry.getInstance().push(InputContext.class, new InputContext(aInput, pResourceName));
				aInputContextPushed = true;
				
				if (aInput instanceof SourceTrackingInput)
					checkSourceTracking((SourceTrackingInput)aInput);
	
				// The fixed class is preferred; the provider is only used when no class was given.
				return (mDeserializedObjectClass!=null) ? aReader.read(aInput, mDeserializedObjectClass) : aReader.read(aInput, mDeserializedObjectClassProvider);
			}
			finally {
				if (aInputContextPushed)
					ContextRegistry.getInstance().pop(InputContext.class);
				ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			}
		}
		catch (ResourceLoadPendingRuntimeException e) {
			// The unwrapped pending exception reaches the caller as a checked exception.
			throw e.getWrapped();
		}
		catch (SerializationException e) {
			e.setResourceName(pResourceName);
			// The location is only added when the input was obtained before the failure.
			if (aInput!=null) 
				e.setLocation(aInput.getLocation());
			
			throw new ResourceLoaderException(e);
		}
	}
	
	private void checkSourceTracking (SourceTrackingInput pSourceTrackingInput) {
		// Source tracking stays off unless a registered context supplies a non-null SourceTrack.
		DeserializedSourceTrackContext aDeserializedSourceTrackContext = ContextRegistry.getInstance().get(DeserializedSourceTrackContext.class);
		if (aDeserializedSourceTrackContext!=null) {
			SourceTrack aSourceTrack = aDeserializedSourceTrackContext.getSourceTrack();
			if (aSourceTrack!=null)
				pSourceTrackingInput.enableSourceTracking(aSourceTrack);
		}
	}
}
