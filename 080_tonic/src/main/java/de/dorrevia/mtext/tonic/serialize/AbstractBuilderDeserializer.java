/*
 * Deserializes an object through a builder. The subclass creates the builder from the current
 * parent object, and the builder's in-progress instance is visible to nested deserializers while
 * the element is read. The base class's last step then builds the result through
 * createDeserializedObject, which reads the builder that this same call stored.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.context.Callable;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.context.ContextSource;
import de.dorrevia.mtext.tonic.utils.shared.builder.Builder;

/**
 * A {@link Deserializer} base class for objects with a corresponding {@link Builder}.
 */
public abstract class AbstractBuilderDeserializer<T, B extends Builder<T>> extends AbstractDeserializer<T> {

	/**
	 * Replaced on each deserialize call and read later in that call by createDeserializedObject.
	 */
	protected B mBuilder;

	public AbstractBuilderDeserializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	public T deserialize(final Input input, final DeserializerContext context) throws SerializationException {
		Object parent = context.getCurrentDeserializedObject();
		// A null parent, as for a top-level element, skips the parent check.
		if ((parent != null) && !checkParentObject(parent)) {
			String parentClass = parent.getClass().toString();
			throw new SerializationException("Unexpected parent element for '" + mSerializedClassName + "' deserializer. Expected '" + getParentObjectClass() + "', " + "found '" + parentClass + "'");
		}
		mBuilder = createBuilder(parent);
		T builtInstance = mBuilder.getBuiltInstance();
		// Pushing the in-progress instance lets child deserializers find it through
		// getCurrentDeserializedObject.
		context.pushDeserializedObject(builtInstance);
		ContextRegistry.getInstance().push(ParentContext.class, new ParentContext(builtInstance));
		try {
			// When the instance supplies contexts, the base read runs inside them so that nested
			// deserializers can reach them.
			if (builtInstance instanceof ContextSource) {
				return ContextRegistry.getInstance().callWithContexts(new Callable<T>() {
					@Override
					public T call() throws SerializationException {
						return AbstractBuilderDeserializer.super.deserialize(input, context);
					}
				}, (ContextSource) builtInstance);
			} else {
				builtInstance = super.deserialize(input, context);
				return builtInstance;
			}
		} catch (Throwable t) {
			builtInstance = null;
			throw t;
		} finally {
			// Runs on success and on failure, so both stacks stay balanced with the pushes above.
			ContextRegistry.getInstance().pop(ParentContext.class);
			context.popDeserializedObject(builtInstance);
		}
	}

	@Override
	protected final T createDeserializedObject() {
		return mBuilder.build();
	}

	abstract protected B createBuilder(Object parent);

	abstract protected Class<?> getParentObjectClass();

	abstract protected boolean checkParentObject(Object parent);

	public B getBuilder() {
		return mBuilder;
	}
}
