/*
 * Shared base for part deserializers. It reads the attributes and child elements every Part
 * carries into the subclass's builder in mBuilder, after the part-selector-child handling of its
 * superclass. The attributes are insertion point rules, a localizable title and description, and a
 * resolved URI. The child elements are a DataDefinition wrapper holding DataNodeDef and ParamDef
 * entries, UIContribution, Style, ModificationRights, and Switch and Case scripts. Subclasses
 * supply the element name, the builder and the parent checks, and they must call super in
 * initChildElementProcessors to keep these processors. The names mirror those PartSerializer
 * writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.PartSelectorChildDeserializer;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

/**
 * Base class for all part deserializers.
 * @param <T> the type of the part to deserialize.
 * @param <B> the builder type to use for creating the part.
 */
public abstract class PartDeserializer<T extends Part<?, ?, ?>, B extends Part.Builder<T, B, ?>> extends PartSelectorChildDeserializer<T, B> {

	//---------------------------------------------------------------------------------------------
    protected PartDeserializer(String serializedClassName) {
		// The element name is passed up unchanged, and each concrete subclass chooses it.
		super(serializedClassName);
	}

    //---------------------------------------------------------------------------------------------
	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		// Selector-child attributes are read before the part attributes.
		super.deserializeAttributes(input, context);

		// The attribute names here must stay identical to those PartSerializer writes.
		mBuilder.setInsertionPointRules(input.getAttributeValue("insertionPointRules"));
		// LocalizableConverter reads "title" by name from the whole input rather than from one
		// attribute value, matching the serializeMultiAttribute form PartSerializer writes.
		mBuilder.setTitle(new LocalizableConverter().deconvert("title", input));
		mBuilder.setDescription(new LocalizableConverter().deconvert("description", input));
		// The serialized name "resolvedUri" differs from the builder property editorResolvedUri.
		mBuilder.setEditorResolvedUri(input.getAttributeValue("resolvedUri"));
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected void initChildElementProcessors() {
		// Keeps the superclass processors registered ahead of the part ones.
		super.initChildElementProcessors();

		// "DataDefinition" is only a wrapper, and its DataNodeDef and ParamDef children are
		// handled by the nested processors below.
		registerChildElementProcessor(new WrapperChildElementProcessor("DataDefinition") {

			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<DataNodeDef>("DataNodeDef", DataNodeDef.class) {

					@Override
					public void processDeserializedChild(DataNodeDef child) throws SerializationException {
						// DataNodeDef and ParamDef entries both go into one list through
						// addSerializedDataDefinition, in the order they appear. This mirrors the
						// single getSerializedDataDefinition iterable the serializer writes.
						mBuilder.addSerializedDataDefinition(child);
					}
				});

				registerChildElementProcessor(new ChildElementProcessor<ParamDef>("ParamDef", ParamDef.class) {

					@Override
					public void processDeserializedChild(ParamDef child) throws SerializationException {
						// A ParamDef is added to the same data definition list as a DataNodeDef.
						mBuilder.addSerializedDataDefinition(child);
					}
				});
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<UIContribution>("UIContribution", UIContribution.class) {

			@Override
			public void processDeserializedChild(UIContribution child) throws SerializationException {
				// The UI contribution is stored through a setter, unlike data definitions, which
				// are accumulated.
				mBuilder.setUIContribution(child);
			}
		});
		// The element is named "Style" but is read as a StyleCollection.
		registerChildElementProcessor(new ChildElementProcessor<StyleCollection>("Style", StyleCollection.class) {

			@Override
			public void processDeserializedChild(StyleCollection child) throws SerializationException {
				mBuilder.setStyle(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ModificationRights>("ModificationRights", ModificationRights.class) {

			@Override
			public void processDeserializedChild(ModificationRights child) throws SerializationException {
				// The rights are read by ModificationRightsDeserializer and attached here as a
				// whole.
				mBuilder.setModificationRights(child);
			}
		});
		// Both "Switch" and "Case" carry a Script, so the element name alone decides which builder
		// property receives it.
		registerChildElementProcessor(new ChildElementProcessor<Script>("Switch", Script.class) {

			@Override
			public void processDeserializedChild(Script child) throws SerializationException {
				mBuilder.setSwitch(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Script>("Case", Script.class) {

			@Override
			public void processDeserializedChild(Script child) throws SerializationException {
				// A "Case" script goes to setCase, the counterpart of "Switch" going to setSwitch.
				mBuilder.setCase(child);
			}
		});
	}
}
