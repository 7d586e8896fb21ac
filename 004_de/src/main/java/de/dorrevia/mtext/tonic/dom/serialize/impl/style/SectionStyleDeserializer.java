/*
 * Reads a serialized SectionStyle element into a SectionStyle by filling a SectionStyle.Builder.
 * The base class receives the element name "SectionStyle", and initChildElementProcessors ties
 * each child element name to a processor. Most processors write the decoded value into the
 * inherited mBuilder through a matching setter, while the nested container and PDF style children
 * are registered without an override here. createBuilder supplies the builder with its parent as
 * context, and the parent hooks at the end accept any parent object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexModeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageNumberStartConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSideConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class SectionStyleDeserializer extends AbstractStyleDeserializer<SectionStyle, SectionStyle.Builder> {
	/**
	 * Hands out a new SectionStyleDeserializer on each call, so each deserialization run gets its
	 * own mBuilder instead of sharing one.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<SectionStyle> {
		public SectionStyleDeserializer createDeserializer() {
			return new SectionStyleDeserializer();
		}
	}

	public SectionStyleDeserializer() {
		super("SectionStyle");
	}

	@Override
	protected void initChildElementProcessors() {
		// Runs the base registration first, so the processors it defines are kept alongside the
		// section-specific ones added below.
		super.initChildElementProcessors();
		// String, PageLayouts, Boolean and ResponsiveLayoutRef children keep the default
		// createDeserializer, so their element content is decoded by type rather than by a
		// converter.
		registerChildElementProcessor(new ChildElementProcessor<String>("AdditionalCssClasses", String.class) {
			@Override
			public void processDeserializedChild(String child) throws SerializationException {
				mBuilder.setAdditionalCssClasses(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<PageLayouts>("PageLayouts", PageLayouts.class) {
			@Override
			public void processDeserializedChild(PageLayouts child) throws SerializationException {
				mBuilder.setPageLayouts(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Integer>("PageNumberStart", Integer.class) {
			@Override
			public void processDeserializedChild(Integer child) throws SerializationException {
				mBuilder.setPageNumberStart(child);
			}

			// Overridden because the page number start is read through PageNumberStartConverter
			// rather than by the default Integer handling, and the converted value reaches
			// setPageNumberStart.
			@Override
			public Deserializer<Integer> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<Integer>(new PageNumberStartConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<PageSide>("PageSide", PageSide.class) {
			@Override
			public void processDeserializedChild(PageSide child) throws SerializationException {
				mBuilder.setPageSide(child);
			}

			@Override
			public Deserializer<PageSide> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<PageSide>(new PageSideConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<DuplexMode>("DuplexMode", DuplexMode.class) {
			@Override
			public void processDeserializedChild(DuplexMode child) throws SerializationException {
				mBuilder.setDuplexMode(child);
			}

			@Override
			public Deserializer<DuplexMode> createDeserializer(DeserializerContext context) throws SerializationException {
				return new ConverterDeserializer<DuplexMode>(new DuplexModeConverter());
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Boolean>("EnforceLastBackPage", Boolean.class) {
			@Override
			public void processDeserializedChild(Boolean child) throws SerializationException {
				mBuilder.setEnforceLastBackPage(child);
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<ResponsiveLayoutRef>("ResponsiveLayoutRef", ResponsiveLayoutRef.class) {
			@Override
			public void processDeserializedChild(ResponsiveLayoutRef child) throws SerializationException {
				mBuilder.setResponsiveLayoutRef(child);
			}
		});
		// These seven processors override neither method, so none of these children is passed to a
		// setter on mBuilder in this class; their handling comes entirely from
		// ChildElementProcessor itself.
		registerChildElementProcessor(new ChildElementProcessor<EndnoteContainerStyle>("EndnoteContainerStyle", EndnoteContainerStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<FootnoteContainerStyle>("FootnoteContainerStyle", FootnoteContainerStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<ContainerStyle>("ContainerStyle", ContainerStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<OptionalContainerStyle>("OptionalContainerStyle", OptionalContainerStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<PDFFormEventsStyle>("PDFFormEventsStyle", PDFFormEventsStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<PDFRadioGroupStyle>("PDFRadioGroupStyle", PDFRadioGroupStyle.class));
		registerChildElementProcessor(new ChildElementProcessor<StaticContainerStyle>("StaticContainerStyle", StaticContainerStyle.class));
	}

	@Override
	protected SectionStyle.Builder createBuilder(Object parent) {
		SectionStyle.Builder result = SectionStyle.builder();
		result.setContext(parent);
		return result;
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return true;
	}
}
