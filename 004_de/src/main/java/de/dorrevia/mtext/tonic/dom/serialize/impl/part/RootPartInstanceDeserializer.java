/*
 * Reads a "RootPartInstance" element into a builder bound to its Root parent. Attributes carry
 * plain strings and three boolean flags. Child elements supply a frozen current user, resource
 * hashes and fragment names from their wrapper elements, and nested part instances of seven kinds.
 * It pairs with RootPartInstanceSerializer, which writes the flags only when true and the two
 * lists only when present.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class RootPartInstanceDeserializer extends AbstractPartInstanceDeserializer<RootPartInstance, RootPartInstance.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<RootPartInstance> {
		@Override
		public RootPartInstanceDeserializer createDeserializer() {
			return new RootPartInstanceDeserializer();
		}
	}

	public RootPartInstanceDeserializer() {
		super("RootPartInstance");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);

		// String attributes go to the builder unconverted, so whatever getAttributeValue returns
		// for a missing attribute is what the builder gets.
		mBuilder.setSystemDestination(input.getAttributeValue("systemDestination"));
		mBuilder.setCurrentUser(input.getAttributeValue("currentUser"));
		mBuilder.setDocumentName(input.getAttributeValue("documentName"));
		// The serializer writes regressionTest only when it is true, so an absent attribute here
		// stands for false. The value the builder gets then depends on what
		// BooleanConverter.deconvert yields for a missing value.
		mBuilder.setRegressionTest(new BooleanConverter().deconvert(input.getAttributeValue("regressionTest")));
		mBuilder.setSystemEnvPropertiesHash(input.getAttributeValue("systemEnvPropertiesHash"));
		// Both recompute flags follow the same rule as regressionTest: the serializer omits them
		// when false.
		mBuilder.setNeedRecomputeChildren(new BooleanConverter().deconvert(input.getAttributeValue("needRecomputeChildren")));
        mBuilder.setNeedRecomputeOnJvm(new BooleanConverter().deconvert(input.getAttributeValue("needRecomputeOnJvm")));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		// FrozenCurrentUser is a single DataWithDefinition element, passed straight to the builder
		// once it has been deserialized.
		registerChildElementProcessor(new ChildElementProcessor<DataWithDefinition>("FrozenCurrentUser", DataWithDefinition.class) {
			@Override
			public void processDeserializedChild(DataWithDefinition child) throws SerializationException {
				mBuilder.setFrozenCurrentUser(child);
			}
		});
        // ResourceHash entries are read only inside the ResourceHashes wrapper. Each is appended
        // as a String in document order. For example, a wrapper with three entries adds three
        // hashes.
        registerChildElementProcessor(new WrapperChildElementProcessor("ResourceHashes") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<String>("ResourceHash", String.class) {
					@Override
					public void processDeserializedChild(String child) throws SerializationException {
						mBuilder.addResourceHash(child);
					}
				});
			}
		});
        // The wrapper is named FragmentsInstance, but each entry is a Fragment element, as
        // RootPartInstanceSerializer writes it. These fragments are plain Strings, unlike the
        // Script fragments of a RootPart.
        registerChildElementProcessor(new WrapperChildElementProcessor("FragmentsInstance") {
			@Override
			protected void initChildElementProcessors() {
				registerChildElementProcessor(new ChildElementProcessor<String>("Fragment", String.class) {
                    @Override
                    public void processDeserializedChild(String child) throws SerializationException {
                        mBuilder.addFragment(child);
                    }
                });
			}
		});

		// Seven part-instance kinds may nest here, RootPartInstance included, each registered by
		// element name and class with no callback. RowPartInstanceDeserializer registers the same
		// seven.
		registerChildElementProcessor(new ChildElementProcessor<ContainerPartInstance>("ContainerPartInstance", ContainerPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<DocumentPartInstance>("DocumentPartInstance", DocumentPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<ParPartInstance>("ParPartInstance", ParPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RootPartInstance>("RootPartInstance", RootPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<RowPartInstance>("RowPartInstance", RowPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<SectionPartInstance>("SectionPartInstance", SectionPartInstance.class));
		registerChildElementProcessor(new ChildElementProcessor<TablePartInstance>("TablePartInstance", TablePartInstance.class));
	}

	@Override
	protected RootPartInstance.Builder createBuilder(Object parentObject) {
		// The cast agrees with getParentObjectClass and checkParentObject, which both require a
		// Root.
		return RootPartInstance.builder((Root) parentObject);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return Root.class;
	}

	@Override
	protected boolean checkParentObject(Object parentObject) {
		return parentObject instanceof Root;
	}
}
