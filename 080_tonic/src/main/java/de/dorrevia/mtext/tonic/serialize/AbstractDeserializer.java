/*
 * Reads one input element into an object of type T. deserialize requires the element and runs an
 * optional delegate. It then installs override rules and per-call overridden child processors, and
 * reads attributes, child elements and text, each followed by the same step for any adopted
 * deserializers. Last, it asks the subclass for the result through createDeserializedObject. Child
 * elements go by name to registered processors, then to adopted deserializers, then to external
 * deserializers when foreign objects are allowed, and are otherwise skipped. The context's input
 * level counts nesting so that each read loop stops at its own end tag.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.Element;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class AbstractDeserializer<T> implements Deserializer<T> {
	public static interface DeserializerFactory<T> {
		public Deserializer<T> createDeserializer();
	}

	public interface CloseableDeserializer {
		void close();
	}

	/**
	 * Maps one child element name to the deserializer that reads it and to the callback that
	 * receives the result.
	 */
	protected interface IChildElementProcessor<T> {
		Deserializer<T> createDeserializer(DeserializerContext context) throws SerializationException;

		void processDeserializedChild(T child) throws SerializationException;

		String getElementName();
	}

	/**
	 * Looks up the child's deserializer in the registry by class key. processDeserializedChild
	 * does nothing unless a subclass overrides it.
	 */
	public static class ChildElementProcessor<T> implements IChildElementProcessor<T> {
		private final String mElementName;
		private final Class<T> mDeserializerKey;

		public ChildElementProcessor(String elementName, Class<T> deserializerKey) {
			mDeserializerKey = deserializerKey;
			mElementName = elementName;
		}

		protected Class<T> getDeserializerKey() {
			return mDeserializerKey;
		}

		@Override
		public void processDeserializedChild(T child) throws SerializationException {
		}

		public String getElementName() {
			return mElementName;
		}

		@Override
		public Deserializer<T> createDeserializer(DeserializerContext context) throws SerializationException {
			return DeserializerRegistry.getInstance().needDeserializer(getDeserializerKey());
		}
	}
	
	/**
	 * Reads a wrapper element that carries no value of its own. It serves as its own child
	 * deserializer and yields null, and its registered processors handle the wrapped elements.
	 */
	static protected class WrapperChildElementProcessor extends AbstractDeserializer<Void> implements IChildElementProcessor<Void> {
		public WrapperChildElementProcessor(String propertyName) {
			super(propertyName);
			initChildElementProcessors();
		}

		@Override
		public Deserializer<Void> createDeserializer(DeserializerContext context) throws SerializationException {
			return this;
		}

		@Override
		public void processDeserializedChild(Void child) {
		}

		@Override
		public String getElementName() {
			return mSerializedClassName;
		}

		@Override
		protected Void createDeserializedObject() {
			return null;
		}
	}

	/**
	 * Lets a second deserializer read parts of the same element: its attributes, the child
	 * elements it claims and its text. Its built object is then handed to
	 * processDeserializedAdopted.
	 */
	public static class AdoptedProcessor<T> {
		private final Class<T> mDeserializerKey;

		public AdoptedProcessor(Class<T> deserializerKey) {
			mDeserializerKey = deserializerKey;
		}

		protected Class<T> getDeserializerKey() {
			return mDeserializerKey;
		}

		public void processDeserializedAdopted(T adopted) throws SerializationException {
		}

		@SuppressWarnings("unchecked")
		public AbstractDeserializer<T> createDeserializer() throws SerializationException {
			Deserializer<T> deserializer = DeserializerRegistry.getInstance().needDeserializer(getDeserializerKey());
			if (deserializer instanceof AbstractDeserializer) {
				return (AbstractDeserializer<T>) deserializer;
			} else {
				throw new SerializationException("Invalid adopted element deserializer class: " + deserializer.getClass());
			}
		}
	}

	final protected String mSerializedClassName;

	/**
	 * Keyed by element name; registering a second processor under the same name replaces the
	 * first.
	 */
	protected final Map<String, IChildElementProcessor> mChildElementProcessors = new HashMap<String, IChildElementProcessor>();

	/**
	 * Processors added only for the current call from override rules; they are removed again in
	 * the finally block of deserialize.
	 */
	private List<IChildElementProcessor> mOverridenChildElementProcessors;

	private List<AdoptedProcessor> mAdoptedProcessors;

	/**
	 * Rebuilt on every call from mAdoptedProcessors in the same order, so index i in both lists
	 * belongs together.
	 */
	private List<AbstractDeserializer<?>> mAdoptedDeserializers;

	private boolean mAllowForeignObjects;
	
	protected Deserializer<T> mDelegate;

	protected AbstractDeserializer(String serializedClassName) {
		mSerializedClassName = serializedClassName;
		// Runs from the superclass constructor, so when a subclass overrides this hook, that
		// subclass's field initializers have not yet run.
		initChildElementProcessors();
	}

	protected void initChildElementProcessors() {
	}

	public <X> void registerChildElementProcessor(IChildElementProcessor<X> childElementProcessor) {
		mChildElementProcessors.put(childElementProcessor.getElementName(), childElementProcessor);
	}

	public <X> void registerAdoptedProcessor(AdoptedProcessor<X> adoptedProcessor) {
		if (mAdoptedProcessors == null) {
			mAdoptedProcessors = new ArrayList<AdoptedProcessor>();
		}
		mAdoptedProcessors.add(adoptedProcessor);
	}

	/**
	 * A property name set by the parent for a child element takes precedence, so one deserializer
	 * can read elements with different names.
	 */
	String getElementName(DeserializerContext context) {
		return context.getPropertyName() == null ? mSerializedClassName : context.getPropertyName();
	}

	@Override
	public T deserialize(Input input, DeserializerContext context) throws SerializationException {
		String elementName = getElementName(context);
		input.requireElement(elementName);
		if (mDelegate != null) {
			context.setDelegatingDeserializer(this);
			boolean delegateRead = false;
			// The delegate reads before the outer try block, so if it throws, only this inner
			// finally closes it; on success the outer finally closes it.
			try {
				mDelegate.deserialize(input, context);
				delegateRead = true;
			} finally {
				if (!delegateRead && mDelegate instanceof CloseableDeserializer) {
					((CloseableDeserializer) mDelegate).close();
				}
			}
		} 
		OverrideRules overrideRules = getOverrideRules();
		boolean hasContextOverrideRules = context.getOverrideContext().getOverrideRules() != null;
		// Pushed when this deserializer or an enclosing one has rules, and popped under the same
		// condition, so the stack stays balanced.
		if (overrideRules != null || hasContextOverrideRules) {
			context.getOverrideContext().pushOverrideRules(overrideRules);
		}		
		initOverridenChildElementProcessors(context);
		try {
			SourceTrack.Info info = getCurrentSourceTrackingInfo(input);
			// Pushed while the children are read so they can attach to it as their parent info. It
			// is popped before checkSourceTracking, so the current info there is the enclosing
			// element's.
			context.getSourceTrackContext().pushSourceTrackInfo(info);
			InputLocation location = input.getLocation();
			try {
				createAdoptedDeserializers(context);
				deserializeAttributes(input, context);
				deserializeAdoptedAttributes(input, context);
				deserializeElements(input, context);
				deserializeElementText(input, context);
				deserializeAdoptedElementText(input, context);
				// Must come after the reading steps, because the adopted objects are built from
				// what those steps collected.
				processDeserializedAdopted();
			} finally {
				context.getSourceTrackContext().popSourceTrackInfo();
			}
			T result = createDeserializedObject();
			context.pushDeserializedObject(result, location);
			try {
				checkSourceTracking(input, info, result, elementName, context.getSourceTrackContext().getCurrentSourceTrackInfo());
			} finally {
				context.popDeserializedObject(result);
			}
			return result;
		} finally {
			removeOverridenChildElementProcessors();
			if (overrideRules != null || hasContextOverrideRules) {
				context.getOverrideContext().popOverrideRules();
			}
			if (mDelegate instanceof CloseableDeserializer) {
				((CloseableDeserializer) mDelegate).close();
			}
		}
	}

	/**
	 * Each adopted deserializer also gets its overridden processors for this call, and
	 * removeOverridenChildElementProcessors clears them again.
	 */
	private void createAdoptedDeserializers(DeserializerContext context) throws SerializationException {
		if (mAdoptedProcessors != null) {
			mAdoptedDeserializers = new ArrayList<AbstractDeserializer<?>>();
			for (AdoptedProcessor adoptedProcessor : mAdoptedProcessors) {
				AbstractDeserializer<?> adoptedDeserializer = adoptedProcessor.createDeserializer();
				mAdoptedDeserializers.add(adoptedDeserializer);
				adoptedDeserializer.initOverridenChildElementProcessors(context);
			}
		}
	}
	
	private void deserializeAdoptedAttributes(Input input, DeserializerContext context) throws SerializationException {
		if (mAdoptedDeserializers != null) {
			for (AbstractDeserializer<?> adoptedDeserializer : mAdoptedDeserializers) {
				adoptedDeserializer.deserializeAttributes(input, context);
			}
		}
	}

	private void deserializeAdoptedChildElement(Input input, DeserializerContext context, String elementName) throws SerializationException {
		if (mAdoptedDeserializers != null) {
			// The first adopted deserializer that claims the element reads it; otherwise the last
			// one handles it once.
			AbstractDeserializer<?> target = null;
			for (AbstractDeserializer<?> adoptedDeserializer : mAdoptedDeserializers) {
				target = adoptedDeserializer;
				if (adoptedDeserializer.mChildElementProcessors.containsKey(elementName)) {
					break;
				}
			}
			// Null only when the list is empty.
			if (target != null) {
				target.deserializeChildElement(input, context, elementName);
			}
		}
	}
	
	private void deserializeAdoptedElementText(Input input, DeserializerContext context) throws SerializationException {
		if (mAdoptedDeserializers != null) {
			for (AbstractDeserializer<?> adoptedDeserializer : mAdoptedDeserializers) {
				adoptedDeserializer.deserializeElementText(input, context);
			}
		}
	}

	private void processDeserializedAdopted() throws SerializationException {
		if (mAdoptedProcessors != null) {
			for (int i = 0; i < mAdoptedProcessors.size(); ++i) {
				AdoptedProcessor adoptedProcessor = mAdoptedProcessors.get(i);
				// Pairs each processor by index with the deserializer created for it in this call.
				adoptedProcessor.processDeserializedAdopted(mAdoptedDeserializers.get(i).createDeserializedObject());
			}
		}
	}

	protected SourceTrack.Info getCurrentSourceTrackingInfo(Input input) {
		if (input instanceof SourceTrackingInput) {
			return ((SourceTrackingInput) input).getCurrentSourceTrackingInfo();
		} else {
			return null;
		}
	}

	/**
	 * Non-empty info goes into the source track under the result when the result is
	 * SourceTrackAware. Otherwise it is attached to the parent info under the element name, if a
	 * parent info exists. Null or empty info records nothing.
	 */
	protected void checkSourceTracking(Input input, SourceTrack.Info info, T result, String elementName, SourceTrack.Info parentInfo) {
		if (input instanceof SourceTrackingInput) {
			SourceTrackingInput sourceTrackingInput = (SourceTrackingInput) input;
			if (info != null && !info.isEmpty()) {
				if (result instanceof SourceTrack.SourceTrackAware) {
					SourceTrack sourceTrack = sourceTrackingInput.getSourceTrack();
					sourceTrack.put((SourceTrack.SourceTrackAware) result, info);
				} else {
					if (parentInfo != null) {
						parentInfo.addChild(elementName, info, result);
					}
				}
			}
		}
	}

	abstract protected T createDeserializedObject() throws SerializationException;

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
	}

	protected void deserializeElements(Input input, DeserializerContext context) throws SerializationException {
		// Assumes the level already counts the current element, so the loop ends at the end tag
		// that brings the level one below its starting value. Example: called at level 3,
		// startLevel is 2. A skipped child raises the level to 4, and that child's end tag brings
		// it back to 3. This element's end tag then brings it to 2, and the method returns.
		int startLevel = context.getInputLevel() - 1;
		while (input.hasNext()) {
			input.next();
			switch (input.getEventType()) {
			case START_ELEMENT:
				context.incInputLevel();
				String elementName = input.getElementName();
				deserializeChildElement(input, context, elementName);
				break;

			case END_ELEMENT:
				if (context.decInputLevel() == startLevel) {
					return;
				}
				break;
			}
		}
	}

	private <X> void deserializeChildElement(Input input, DeserializerContext context, String elementName) throws SerializationException {
		context.validate(elementName);
		IChildElementProcessor<X> childProcessor = mChildElementProcessors.get(elementName);
		if (childProcessor != null) {
			Deserializer<X> deserializer = childProcessor.createDeserializer(context);
			String contextPropertyName = context.getPropertyName();
			// The property name becomes the child's element name so the child requires that
			// element; the old name is restored afterwards, even on failure.
			try {
				context.setPropertyName(elementName);
				X child = deserializer.deserialize(input, context);
				childProcessor.processDeserializedChild(child);
			} finally {
				context.setPropertyName(contextPropertyName);
			}
		} else if (mAdoptedDeserializers != null) {
			deserializeAdoptedChildElement(input, context, elementName);
		} else if (mAllowForeignObjects) {
			String foreignNamespace = input.getNamespace();
			Deserializer<?> foreignDeserializer = DeserializerRegistry.getInstance().getExternalDeserializer(elementName, foreignNamespace);
			String contextPropertyName = context.getPropertyName();
			if (foreignDeserializer != null) {
				try {
					context.setPropertyName(elementName);
					processForeignNamespaceChild(foreignDeserializer.deserialize(input, context));
				} finally {
					context.setPropertyName(contextPropertyName);
				}
			} else {
				// An unknown foreign element is consumed with its whole subtree, which keeps the
				// level count aligned.
				skipChildren(input, context);				
			}
		} else {
			skipChildren(input, context);
		}
	}

	protected void processForeignNamespaceChild(Object value) {		
	}

	protected boolean isAllowForeignObjects() {
		return mAllowForeignObjects;
	}

	protected void setAllowForeignObjects(boolean allowForeignObjects) {
		this.mAllowForeignObjects = allowForeignObjects;
	}

	/**
	 * Uses the same level counting as deserializeElements, but discards every event up to the
	 * current element's end tag.
	 */
	private void skipChildren(Input input, DeserializerContext context) throws SerializationException {
		int startLevel = context.getInputLevel() - 1;
		while (input.hasNext()) {
			input.next();
			switch (input.getEventType()) {
			case START_ELEMENT:
				context.incInputLevel();
				break;

			case END_ELEMENT:
				if (context.decInputLevel() == startLevel) {
					return;
				}
				break;
			}
		}
	}

	protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
	}

	protected OverrideRules getOverrideRules() {
		return null;
	}

	protected void initOverridenChildElementProcessors(DeserializerContext context) {
	}

	/**
	 * Clears the list so the next call starts without overridden processors, and repeats the
	 * removal for this call's adopted deserializers.
	 */
	private void removeOverridenChildElementProcessors() {
		if (mOverridenChildElementProcessors != null) {
			for (IChildElementProcessor<?> childElementProcessor : mOverridenChildElementProcessors) {
				mChildElementProcessors.remove(childElementProcessor.getElementName());
			}
			mOverridenChildElementProcessors.clear();
		}
		if (mAdoptedDeserializers != null) {
			for (AbstractDeserializer<?> adoptedDeserializer : mAdoptedDeserializers) {
				adoptedDeserializer.removeOverridenChildElementProcessors();
			}
		}
	}

	/**
	 * Only a rule whose target is an Element adds a processor. The given processor is registered
	 * under the rule's element name and recorded for removal after the call. This is meant to be
	 * called from initOverridenChildElementProcessors.
	 */
	final protected <X> void registerChildElementProcessorIfOverriden(DeserializerContext context, Class<?> serializedClass, String propertyName, final IChildElementProcessor<X> processor) {
		OverrideRule overrideRule = context.getOverrideContext().getOverrideRule(serializedClass, propertyName);
		if (overrideRule != null) {
			if (overrideRule.getSerializeAs() instanceof Element) {
				final Element element = (Element) overrideRule.getSerializeAs();
				mChildElementProcessors.put(element.getName(), new IChildElementProcessor<X>() {
					@Override
					public Deserializer createDeserializer(DeserializerContext context) throws SerializationException {
						return processor.createDeserializer(context);
					}

					@Override
					public void processDeserializedChild(X child) throws SerializationException {
						processor.processDeserializedChild(child);
					}

					@Override
					public String getElementName() {
						return element.getName();
					}
				});
				if (mOverridenChildElementProcessors == null) {
					mOverridenChildElementProcessors = new ArrayList<IChildElementProcessor>();
				}
				mOverridenChildElementProcessors.add(mChildElementProcessors.get(element.getName()));
			}
		}
	}

	/**
	 * Only an Attribute rule applies; the consumer receives the value of the attribute that the
	 * rule names.
	 */
	final protected void deserializeAttributeIfOverriden(Input input, DeserializerContext context, Class<?> serializedClass, String propertyName, Consumer<String> consumer) throws SerializationException {
		OverrideRule overrideRule = context.getOverrideContext().getOverrideRule(serializedClass, propertyName);
		if (overrideRule != null) {
			if (overrideRule.getSerializeAs() instanceof Attribute) {
				Attribute attribute = (Attribute) overrideRule.getSerializeAs();
				consumer.accept(input.getAttributeValue(attribute.getName()));
			}
		}
	}

	/**
	 * Only an ElementText rule applies; the consumer receives the element's text.
	 */
	final protected void deserializeElementTextIfOverriden(Input input, DeserializerContext context, Class<?> serializedClass, String propertyName, Consumer<String> consumer) throws SerializationException {
		OverrideRule overrideRule = context.getOverrideContext().getOverrideRule(serializedClass, propertyName);
		if (overrideRule != null) {
			if (overrideRule.getSerializeAs() instanceof ElementText) {
				consumer.accept(input.getElementText());
			}
		}
	}
}
