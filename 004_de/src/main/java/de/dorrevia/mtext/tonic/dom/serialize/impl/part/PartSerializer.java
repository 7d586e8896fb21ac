/*
 * Base for part serializers. It writes the attributes and child elements common to every Part
 * after the part-selector-child output of its superclass. Attributes are written before elements,
 * and every name matches what PartDeserializer registers or reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.PartSelectorChildSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Base class for all part serializers.
 * @param <T> the type of the part to serialize.
 */
public abstract class PartSerializer<T extends Part> extends PartSelectorChildSerializer<T> {

	//---------------------------------------------------------------------------------------------
	protected PartSerializer(String serializedClassName) {
		// Each concrete subclass passes the element name it writes.
		super(serializedClassName);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
		// Selector-child attributes come first.
		super.serializeAttributes(value, output, context);

		// The insertion point rules are written as a plain string and read back as one by the
		// deserializer.
		serializeAttribute("insertionPointRules", value.getInsertionPointRules(), output);
		// Title and description use serializeMultiAttribute with LocalizableConverter, the form
		// that LocalizableConverter.deconvert(name, input) reads back.
		serializeMultiAttribute("title", new LocalizableConverter(), value.getTitle(), output);
		serializeMultiAttribute("description", new LocalizableConverter(), value.getDescription(), output);
		// The property editorResolvedUri is written under the shorter name "resolvedUri".
		serializeAttribute("resolvedUri", value.getEditorResolvedUri(), output);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException {
		// Inherited child elements precede the part elements.
		super.serializeElements(value, output, context);

		// DataNodeDef and ParamDef entries share one "DataDefinition" wrapper, and the
		// deserializer puts both kinds back into one list.
		serializeIterable("DataDefinition", value.getSerializedDataDefinition(), output, context);
		serializeElement("UIContribution", value.getUIContribution(), output, context);
		// "Style" holds the StyleCollection that PartDeserializer reads under the same name.
		serializeElement("Style", value.getStyle(), output, context);
		serializeElement("ModificationRights", value.getModificationRights(), output, context);
		// Switch and Case are both scripts, told apart only by these element names.
		serializeElement("Switch", value.getSwitch(), output, context);
		serializeElement("Case", value.getCase(), output, context);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected String getNamespace() {
		// Shared dom namespace URN.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
