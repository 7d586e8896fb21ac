/*
 * Rebuilds a ReplaceParamDef from a "ReplaceParamDef" element. Values are collected into named
 * properties with setProp and addProp, and createDeserializedObject then passes them to the
 * constructor. The "param" attribute goes to Param. A child of any of seven part types goes to
 * Target. Each ResolvedParam inside a "ResolvedParams" wrapper is added under ResolvedParams. This
 * class never sets Inverted, Position or Instance; the constructor reads them under those exact
 * keys. Adding a part type means registering another processor.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.data.ResolvedParam;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.data.ReplaceParamDef;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ReplaceParamDefDeserializer extends AbstractOperationDataDeserializer<ReplaceParamDef> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ReplaceParamDef> {
		public ReplaceParamDefDeserializer createDeserializer() {
			return new ReplaceParamDefDeserializer();
		}
	}

	public ReplaceParamDefDeserializer() {
		super("ReplaceParamDef");
	}

	@Override
	protected void deserializeAttributes(final Input input, final DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// The key "Param" must match the key read in createDeserializedObject, where the value is
		// cast to String.
		setProp("Param", input.getAttributeValue("param"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// Seven processors, one for each concrete part class, all write the same Target property.
		// The constructor therefore receives a single Part, whichever of these element types was
		// present.
		registerChildElementProcessor(new ChildElementProcessor<ContainerPart>("ContainerPart", ContainerPart.class) {
			@Override
			public void processDeserializedChild(final ContainerPart child) throws SerializationException {
				setProp("Target", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<DocumentPart>("DocumentPart", DocumentPart.class) {
			@Override
			public void processDeserializedChild(final DocumentPart child) throws SerializationException {
				setProp("Target", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ParPart>("ParPart", ParPart.class) {
			@Override
			public void processDeserializedChild(final ParPart child) throws SerializationException {
				setProp("Target", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<RootPart>("RootPart", RootPart.class) {
			@Override
			public void processDeserializedChild(final RootPart child) throws SerializationException {
				setProp("Target", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<RowPart>("RowPart", RowPart.class) {
			@Override
			public void processDeserializedChild(final RowPart child) throws SerializationException {
				setProp("Target", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<SectionPart>("SectionPart", SectionPart.class) {
			@Override
			public void processDeserializedChild(final SectionPart child) throws SerializationException {
				setProp("Target", child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<TablePart>("TablePart", TablePart.class) {
			@Override
			public void processDeserializedChild(final TablePart child) throws SerializationException {
				setProp("Target", child);
			}
		});

		// The "ResolvedParams" wrapper carries no data of its own; only the nested ResolvedParam
		// children registered in its own processor list are handled.
		registerChildElementProcessor(new WrapperChildElementProcessor("ResolvedParams") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<ResolvedParam>("ResolvedParam", ResolvedParam.class) {
					@Override
					public void processDeserializedChild(final ResolvedParam child) throws SerializationException {
						// addProp is used here rather than setProp, so every ResolvedParam child
						// is added under the one key that the constructor reads as an Iterable.
						addProp("ResolvedParams", child);
					}
				});
			}
		});
	}

	@Override
	protected ReplaceParamDef createDeserializedObject() {
		// The argument order must match the constructor: inverted, position, instance, target,
		// param, resolved params. Each property is cast to the parameter type, so a property
		// holding a different type fails here with a ClassCastException.
		return new ReplaceParamDef(
			(Boolean)getProp("Inverted"),
			(TreePosition)getProp("Position"),
			(TreePosition)getProp("Instance"),
			(Part)getProp("Target"),
			(String)getProp("Param"),
			(Iterable)getProp("ResolvedParams")
		);
	}
}
