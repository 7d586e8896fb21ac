/*
 * Writes an object as one XML-style element using a fixed sequence of overridable hooks.
 * serialize() runs beforeSerialize, pushes override rules, sets the namespace and writes the start
 * element. It then writes attributes, child elements and element text, writes the end element, and
 * finally runs afterSerialize. Each hook also runs on the optional mDelegate, right after this
 * serializer's own version. Subclasses fill the hooks with the protected helpers, which write
 * attributes, text, child elements and iterables. A child element gets its serializer from a
 * Converter or from SerializerRegistry, and runs with the context's property name set to the child
 * element name. When the Output is a SourceTrackingOutput, source-track infos are kept on a
 * context stack, one per nested element.
 */
package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.tonic.serialize.annotations.ContentType;
import de.dorrevia.mtext.tonic.serialize.override.Attribute;
import de.dorrevia.mtext.tonic.serialize.override.Element;
import de.dorrevia.mtext.tonic.serialize.override.ElementText;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRule;
import de.dorrevia.mtext.tonic.serialize.override.OverrideRules;

public abstract class AbstractSerializer<T> implements Serializer<T> {
	public abstract static interface SerializerFactory<T> {
		public Serializer<T> createSerializer();
	}
	
	/**
	 * Element name used when the context carries no property name, as for a top-level object;
	 * ConverterSerializer passes null here, so its element name comes only from the property name.
	 */
	private final String			mSerializedClassName;

	/**
	 * Optional serializer whose before/after, attribute, element and text hooks run on the same
	 * object, output and context directly after this one's; its override rules, namespace and
	 * element name are never consulted.
	 */
	protected AbstractSerializer<T>	mDelegate;
	
	protected AbstractSerializer (String pSerializedClassName) {
		mSerializedClassName = pSerializedClassName;
	}
	
	/**
	 * The default null pushes nothing of its own; serialize still pushes when a rules set is
	 * already active.
	 */
	protected OverrideRules getOverrideRules () {
		return null;
	}
	
	/**
	 * Runs before anything is written or pushed onto the context.
	 */
	protected void beforeSerialize (T pObject, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
	}
	
	/**
	 * Called from serialize's outer finally, so it runs even when writing threw, and only after
	 * this serializer's override rules were popped.
	 */
	protected void afterSerialize (T pObject, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
	}
	
	/**
	 * @see de.dorrevia.mtext.tonic.serialize.Serializer#serialize(java.lang.Object, de.dorrevia.mtext.tonic.serialize.Output, de.dorrevia.mtext.tonic.serialize.SerializerContext)
	 */
	public void serialize (T pObject, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		// call all beforeSerialize methods ..
		beforeSerialize(pObject, pOutput, pContext);
		if (mDelegate!=null)
			mDelegate.beforeSerialize(pObject, pOutput, pContext);
		
		
		OverrideRules aOverrideRules = getOverrideRules();
		// Pushing whenever this serializer has rules or rules are already active, and testing the
		// same two values again in the finally, keeps every push matched by exactly one pop.
		boolean aOverrideRulesPushed = (pContext.getOverrideContext().getOverrideRules() != null);
		if (aOverrideRules!=null || aOverrideRulesPushed) 
			pContext.getOverrideContext().pushOverrideRules(aOverrideRules);
		try {
			// The namespace is set before the start element so that it applies to this element.
			String aNamespace = getNamespace();
			if (aNamespace != null)
				pOutput.setNamespace(aNamespace);
			
			String aElementName = getElementName(pContext);
		
			// The current top of the source-track stack is the parent info that non-aware objects
			// draw their child info from.
			SourceTrack.Info aSourceTrackingInfo = getSourceTrackingInfo(pOutput, pObject, aElementName, pContext.getSourceTrackContext().getCurrentSourceTrackInfo());
			// A SourceTrackAware object pushes even a null info; the identical condition in the
			// finally below keeps push and pop balanced.
			if (aSourceTrackingInfo!=null || (pObject instanceof SourceTrack.SourceTrackAware)) {
				if (aSourceTrackingInfo!=null)
					aSourceTrackingInfo.resetProcessedChildren();
				pContext.getSourceTrackContext().pushSourceTrackInfo(aSourceTrackingInfo);
			}
			try {
				// A null object still gets a start and end element, so it appears as an empty
				// element.
				SourceTrackingOutput.writeStartElement(pOutput, aElementName, aSourceTrackingInfo);
				if (pObject!=null) {
					serializeAttributes(pObject, pOutput, pContext);
					if (mDelegate!=null)
						mDelegate.serializeAttributes(pObject, pOutput, pContext);
					
					// Comments go after every attribute has been written, because the start tag is
					// closed once other content follows.
					if (pOutput instanceof SourceTrackingOutput)
						((SourceTrackingOutput)pOutput).writeCommentsAfterStartElement(aSourceTrackingInfo);
					
					serializeElements(pObject, pOutput, pContext);
					if (mDelegate!=null)
						mDelegate.serializeElements(pObject, pOutput, pContext);
					
					serializeElementText(pObject, pOutput, pContext);
					if (mDelegate!=null)
						mDelegate.serializeElementText(pObject, pOutput, pContext);
				}
				// If a hook throws, the end element is not written, but the finally still pops the
				// source-track stack.
				SourceTrackingOutput.writeEndElement(pOutput, aSourceTrackingInfo);
			}
			finally {
				if (aSourceTrackingInfo!=null || (pObject instanceof SourceTrack.SourceTrackAware))
					pContext.getSourceTrackContext().popSourceTrackInfo();
			}
		}
		finally {
			if (aOverrideRules!=null || aOverrideRulesPushed) 
				pContext.getOverrideContext().popOverrideRules();
			
			// call all afterSerialize methods ..
			afterSerialize(pObject, pOutput, pContext);
			if (mDelegate!=null)
				mDelegate.afterSerialize(pObject, pOutput, pContext);
		}
	}
	
	/**
	 * Returns null unless the output is a SourceTrackingOutput with a non-null SourceTrack. A
	 * SourceTrackAware object only gets the info registered for it. Any other object asks the
	 * parent info for its next unprocessed child matching the element name.
	 */
	private SourceTrack.Info getSourceTrackingInfo (Output pOutput, T pObject, String pElementName, SourceTrack.Info pParentInfo) {
		SourceTrack.Info aInfo = null;
		
		// check, whether we are inside a "SourceTrackingOutput" scope
		if (pOutput instanceof SourceTrackingOutput) {
			// source tracking enabled?
			SourceTrack aSourceTrack = ((SourceTrackingOutput)pOutput).getSourceTrack();
			if (aSourceTrack!=null) {
				// lookup known "SourceTrack.Info" for given object (might be NULL, if no 
				// SourceTrackAware is given or no metadata provided) ..
				if (pObject instanceof SourceTrack.SourceTrackAware)
					aInfo = aSourceTrack.get((SourceTrack.SourceTrackAware) pObject);
				
				// The instanceof test stops an aware object with no registered info from taking a
				// slot among its parent's children.
				if (aInfo==null && pParentInfo!=null && !(pObject instanceof SourceTrack.SourceTrackAware)) {
					aInfo = pParentInfo.nextUnprocessedChild(pElementName, pObject);
				}
			}
		}
		
		return aInfo;
	}
	
	protected String getNamespace () {
		return null;
	}
	
	private String getElementName (SerializerContext pContext) {
		// callElementSerializer sets the property name to the child element name, so for nested
		// values that name wins over the serialized class name.
		return (pContext.getPropertyName()==null) ? mSerializedClassName : pContext.getPropertyName();  
	}
	
	protected void serializeAttributes (T pObject, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		// nothing by default ..
	}
	
	protected void serializeElementText (T pObject, Output pOutput, SerializerContext pContext)
		throws SerializationException 
	{
		// nothing by default
	}
	
	/**
	 * Additional serialization method that allows to decide the element content type
	 * for the text node!
	 */
	protected void serializeElementText (T pObject, Output pOutput, SerializerContext pContext, ContentType pContentType)
		throws SerializationException 
	{
		// nothing by default - must be overwritten to support additional element text node
	}
	
	protected void serializeElements (T pObject, Output pOutput, SerializerContext pContext) 
		throws SerializationException 
	{
		// nothing by default
	}
	
	/**
	 * Shorthand for plain text content with the value's runtime class used for the registry
	 * lookup.
	 */
	protected final <X> void serializeElement (String pElementName, Converter<X> pConverter, X pPropertyValue, Output pOutput, 
			SerializerContext pContext) 
		throws SerializationException 
	{
		serializeElement(pElementName, pConverter, pPropertyValue, pOutput, pContext, ContentType.TEXT, null);
	}
	
	protected final <X> void serializeElement (String pElementName, Converter<X> pConverter, X pPropertyValue, Output pOutput, 
			SerializerContext pContext, Class<X> pPropertyClass) 
		throws SerializationException 
	{
		serializeElement(pElementName, pConverter, pPropertyValue, pOutput, pContext, ContentType.TEXT, pPropertyClass);
	}

	
	protected final <X> void serializeElement (String pElementName, Converter<X> pConverter, X pPropertyValue, Output pOutput, 
			SerializerContext pContext, ContentType pContentType) 
		throws SerializationException 
	{
		serializeElement(pElementName, pConverter, pPropertyValue, pOutput, pContext, pContentType, null);
	}

	
	/**
	 * Null values, and Nullable values reporting isNull, write nothing at all. A given converter
	 * takes precedence over the registry. A given pPropertyClass makes the registry lookup use
	 * that type instead of the value's runtime class.
	 */
	protected final <X> void serializeElement (String pElementName, Converter<X> pConverter, X pPropertyValue, Output pOutput, 
			SerializerContext pContext, ContentType pContentType, Class<X> pPropertyClass) 
		throws SerializationException 
	{
		if (!isNull(pPropertyValue)) {
			Serializer<X> aElementSerializer;
			if (pConverter!=null)
				aElementSerializer = new ConverterSerializer<>(pConverter);
			else {
				Class<X> aPropertyClass = (pPropertyClass!=null) ? pPropertyClass : (Class<X>)pPropertyValue.getClass();
				aElementSerializer = SerializerRegistry.getInstance().needSerializer(aPropertyClass);
			}
			
			callElementSerializer(pElementName, pPropertyValue, pOutput, pContext, aElementSerializer, pContentType);
		}
	}
	
	
	/**
	 * Values implementing Nullable can declare themselves absent, so wrapper objects are skipped
	 * like null; subclasses may widen this test.
	 */
	protected <X> boolean isNull (X pPropertyValue) {
		if (pPropertyValue==null)
			return true;
		
		if (pPropertyValue instanceof Nullable)
			return ((Nullable)pPropertyValue).isNull();
		
		return false;
	}
	
	protected final <X> void serializeElement (String pElementName, X pPropertyValue, Output pOutput, 
			SerializerContext pContext, ContentType pContentType) 
		throws SerializationException 
	{
		serializeElement(pElementName, null, pPropertyValue, pOutput, pContext, pContentType, null);
	}
	
	protected final <X> void serializeElement (String pElementName, X pPropertyValue, Output pOutput, SerializerContext pContext) 
		throws SerializationException
	{
		serializeElement(pElementName, null, pPropertyValue, pOutput, pContext, ContentType.TEXT, null);
	}
	
	/**
	 * You can overwrite this method to arrive at a custom place where the element 
	 * serializer is called!
	 */
	protected <X> void callElementSerializer (String pElementName, X pPropertyValue, Output pOutput, 
			SerializerContext pContext, Serializer<X> pElementSerializer, ContentType pContentType) 
		throws SerializationException
	{
		// Saving and restoring the property name in finally keeps the parent's name intact for
		// later siblings and for the parent's own later steps, even if the child throws.
		String aCurrentPropertyName = pContext.getPropertyName();
		try {
			pContext.setPropertyName(pElementName);
			// The content type is set fresh before every child call, and ConverterSerializer reads
			// it to choose between CDATA and characters.
			pContext.setContentType(pContentType);
			pElementSerializer.serialize(pPropertyValue, pOutput, pContext);
		}
		finally {
			pContext.setPropertyName(aCurrentPropertyName);
		}
	}
	
	
	
	protected final void serializeText (String pText, Output pOutput, ContentType pContentType)
		throws SerializationException
	{
		// A null text writes nothing; every content type other than CDATA becomes escaped
		// character data.
		if (pText!=null) {
			switch (pContentType) {
				case CDATA	: pOutput.writeCData(pText); break;
				default		: pOutput.writeCharacters(pText);
			}
		}
	}
	
	protected final void serializeText (String pText, Output pOutput)
		throws SerializationException
	{
		serializeText(pText, pOutput, ContentType.TEXT);
	}
	
	protected final void serializeAttribute (String pPropertyName, String pPropertyValue, Output pOutput)
		throws SerializationException
	{
		// Only null counts as absent here, so an empty string is still written as an empty
		// attribute.
		if (!isNull(pPropertyValue))
			pOutput.writeAttribute(pPropertyName, pPropertyValue);
	}

	protected final <X> void serializeAttribute (String pPropertyName, Converter<X> pConverter, X pPropertyValue, Output pOutput)
		throws SerializationException
	{
		// The converter is only called for present values, which matches Converter.convert's
		// contract of never receiving null.
		if (! isNull(pPropertyValue))
			serializeAttribute(pPropertyName, pConverter.convert(pPropertyValue), pOutput);
	}
	
	protected final <X> void serializeMultiAttribute (String pPropertyName, MultiConverter<X> pConverter, X pPropertyValue, Output pOutput)
		throws SerializationException
	{
		// The converter gets the output and the property name and does the writing itself.
		if (! isNull(pPropertyValue))
			pConverter.convert(pPropertyName, pPropertyValue, pOutput);
	}

	protected final <X> void serializeIterable (String pElementName, Iterable<X> pIterable, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		serializeIterable(pElementName, null, pIterable, pOutput, pContext);
	}

	
	
		
	/**
	 * The items are written directly into the current element without a wrapper. With no item
	 * name, each item's element is named by its serializer, which for an AbstractSerializer is its
	 * serialized class name.
	 */
	protected final <X> void serializeChildrenIterable (Iterable<X> pIterable, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		serializeIterable(null, null, null, pIterable, pOutput, pContext, true);
	}
	
	protected final <X> void serializeChildrenIterable (String pElementName, Converter pConverter, Iterable<X> pIterable, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		serializeIterable(null, pElementName, pConverter, pIterable, pOutput, pContext, true);
	}
	
	protected final <X> void serializeChildrenIterable (String pElementName, Iterable<X> pIterable, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		serializeIterable(null, pElementName, null, pIterable, pOutput, pContext, true);
	}

	/**
	 * If you need to use a different element name for each list element, use the variant 
	 * "serializeList"!
	 */
	protected final <X> void serializeIterable (String pElementName, Converter<X> pConverter, Iterable<X> pIterable, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		// Wraps the items in pElementName; because no item name is passed, each item's element
		// name comes from its serializer.
		serializeIterable(pElementName, null, pConverter, pIterable, pOutput, pContext, false);
	}
	
	/**
	 * Special variant of "serializeIterable" to support different elements names for each list elements .. 
	 */
	protected final <X> void serializeList (String pElementName, String pItemElementName, Converter<X> pConverter, Iterable<X> pIterable, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		// Example: serializeList("items", "item", c, list, ...) writes an items element containing
		// one item element per present entry.
		serializeIterable(pElementName, pItemElementName, pConverter, pIterable, pOutput, pContext, false);
	}
	
	/**
	 * Without "pIsParentElement" the items are wrapped into an element named "pElementName".
	 */
	private final <X> void serializeIterable (String pElementName, String pItemElementName, Converter<X> pConverter, Iterable<X> pIterable, Output pOutput, SerializerContext pContext, boolean pIsParentElement)
		throws SerializationException
	{
		// A null or Nullable-null iterable produces no output, not even the wrapper. A non-null
		// empty iterable still writes an empty wrapper element.
		if (pIterable==null)
			return;
		
		if ((pIterable instanceof Nullable) && ((Nullable)pIterable).isNull())
			return;
		
		
		SourceTrack.Info aSourceTrackingInfo = null;
		if (!pIsParentElement) {
			// The wrapper has no object, so its info can only come from the parent's next
			// unprocessed child named pElementName.
			aSourceTrackingInfo = getSourceTrackingInfo(pOutput, null, pElementName, pContext.getSourceTrackContext().getCurrentSourceTrackInfo());
			if (aSourceTrackingInfo!=null) {
				aSourceTrackingInfo.resetProcessedChildren();
				pContext.getSourceTrackContext().pushSourceTrackInfo(aSourceTrackingInfo);
			}
		
			// A throw from writeStartElement leaves the method before the loop's try is entered,
			// so only the finally below can undo the push.
			boolean aStarted = false;
			try {
				SourceTrackingOutput.writeStartElement(pOutput, pElementName, aSourceTrackingInfo);
				aStarted = true;
			}
			finally {
				// The pop below only follows a written start element, so a failed start pops here.
				if (!aStarted && aSourceTrackingInfo!=null)
					pContext.getSourceTrackContext().popSourceTrackInfo();
			}
		}
		
		try {
			for (X aElement : pIterable) {
				// Subclasses can filter items here. Null items are also skipped later by
				// serializeElement.
				if (shouldSerializeChild(aElement, pContext))
					serializeElement(pItemElementName, pConverter, aElement, pOutput, pContext);
			}
		}
		finally {
			// Unlike serialize(), the wrapper's end element is written even when an item threw,
			// and the pop follows it.
			if (!pIsParentElement) {
				SourceTrackingOutput.writeEndElement(pOutput, aSourceTrackingInfo);
				if (aSourceTrackingInfo!=null)
					pContext.getSourceTrackContext().popSourceTrackInfo();
			}
		}
	}
	
	/**
	 * Hook for skipping single items of an iterable; the default keeps every item.
	 */
	protected <X> boolean shouldSerializeChild (X pChild, SerializerContext pContext) {
		return true;
	}
	
	/**
	 * Looks up the registered serializer for the class of the given value; returns "null"
	 * for a null value or if that serializer is no "AbstractSerializer".
	 */
	private <X> AbstractSerializer<X> getAdoptedSerializer (X pPropertyValue) throws SerializationException {
		if (! isNull(pPropertyValue)) {
			Class<X> aPropertyClass =  (Class<X>)pPropertyValue.getClass();
			// The registry is queried on every call; each adopted helper performs its own lookup.
			Serializer<X> aSerializer = SerializerRegistry.getInstance().needSerializer(aPropertyClass);
			if (aSerializer instanceof AbstractSerializer)
				return (AbstractSerializer<X>)aSerializer;
		}
		
		return null;
	}
	
	/**
	 * Writes another value's attributes into the element currently open, with no start or end
	 * element, hooks, delegate or context changes. This lets a nested value's attributes be
	 * flattened into the parent.
	 */
	protected final <X> void serializeAdoptedAttributes (X pPropertyValue, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		AbstractSerializer<X> aSerializer = getAdoptedSerializer(pPropertyValue);
		if (aSerializer!=null)
			aSerializer.serializeAttributes(pPropertyValue, pOutput, pContext);
	}
	
	protected final <X> void serializeAdoptedElements (X pPropertyValue, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		AbstractSerializer<X> aSerializer = getAdoptedSerializer(pPropertyValue);
		if (aSerializer!=null)
			aSerializer.serializeElements(pPropertyValue, pOutput, pContext);
	}
	
	
	protected final <X> void serializeAdoptedElementText (X pPropertyValue, Output pOutput, SerializerContext pContext)
		throws SerializationException
	{
		AbstractSerializer<X> aSerializer = getAdoptedSerializer(pPropertyValue);
		if (aSerializer!=null)
			aSerializer.serializeElementText(pPropertyValue, pOutput, pContext);
	}
	
	/**
	 * Writes only when the active rule for this class and property says Attribute, and then uses
	 * the rule's name; with no rule, or a rule of another kind, nothing is written.
	 */
	protected final void serializeAttributeIfOverridden (SerializerContext pContext, Class<?> pSerializedClass, String pPropertyName, String pPropertyValue, Output pOutput)
		throws SerializationException
	{
		OverrideRule aOverrideRule = pContext.getOverrideContext().getOverrideRule(pSerializedClass, pPropertyName);
		if (aOverrideRule!=null && (aOverrideRule.getSerializeAs() instanceof Attribute)) {
			String aAttributeName = ((Attribute)aOverrideRule.getSerializeAs()).getName();
			serializeAttribute(aAttributeName, pPropertyValue, pOutput);
		}
	}
	
	protected final <X> void serializeElementIfOverridden (SerializerContext pContext, Class<?> pSerializedClass, String pPropertyName, X pPropertyValue, Output pOutput)
		throws SerializationException
	{
		OverrideRule aOverrideRule = pContext.getOverrideContext().getOverrideRule(pSerializedClass, pPropertyName);
		// The element is named and typed by the rule, and its serializer is looked up in the
		// registry by the value's runtime class.
		if (aOverrideRule!=null && (aOverrideRule.getSerializeAs() instanceof Element)) {
			Element aElement = (Element)aOverrideRule.getSerializeAs();
			serializeElement(aElement.getName(), null, pPropertyValue, pOutput, pContext, aElement.getContentType(), null);
		}
	}

	protected final <X> void serializeElementTextIfOverridden (SerializerContext pContext, Class<?> pSerializedClass, String pPropertyName, String pPropertyValue, Output pOutput)
		throws SerializationException
	{
		OverrideRule aOverrideRule = pContext.getOverrideContext().getOverrideRule(pSerializedClass, pPropertyName);
		// The text goes into the element currently open, with the content type taken from the
		// rule.
		if (aOverrideRule!=null && (aOverrideRule.getSerializeAs() instanceof ElementText)) {
			ElementText aElementText = (ElementText)aOverrideRule.getSerializeAs();
			serializeText(pPropertyValue, pOutput, aElementText.getContentType());
		}
	}
}
