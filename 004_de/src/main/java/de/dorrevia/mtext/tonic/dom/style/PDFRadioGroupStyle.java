/*
 * Defines the style for PDFRadioGroup elements: an additional-CSS-classes string and two
 * radio-button shapes, one plain and one interactive. A parentless Builder writes each value
 * through setProperty, and the getters read the same keys back. PROPERTY_GROUPS lists the two
 * accepted groups for the static and instance support checks. isFor accepts only PDFRadioGroup
 * elements.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;

import java.util.HashSet;
import java.util.Set;

public class PDFRadioGroupStyle
		extends AbstractStyle<PDFRadioGroup>
		implements CommonPropertyGroup, PDFRadioGroupPropertyGroup {
	public static class BuilderFactory extends AbstractStyle.BuilderFactory<PDFRadioGroupStyle, PDFRadioGroupStyle.Builder, PDFRadioGroup> {

		@Override
		public PDFRadioGroupStyle.Builder builder() {
			return new PDFRadioGroupStyle.Builder();
		}
	}

	public static class Builder extends AbstractStyle.Builder<PDFRadioGroupStyle, PDFRadioGroupStyle.Builder, PDFRadioGroup> {
		@Override
		protected PDFRadioGroupStyle createInstance() {
			return new PDFRadioGroupStyle();
		}

		public PDFRadioGroupStyle.Builder setAdditionalCssClasses(String value) {
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

		public PDFRadioGroupStyle.Builder setShape(RadioButtonShape value) {
			getBuiltInstance().setProperty(PDFRadioGroupProperties.SHAPE, value);
			return this;
		}

		/**
		 * Takes the same RadioButtonShape type as setShape but writes a separate key, so the two
		 * shapes can differ.
		 */
		public PDFRadioGroupStyle.Builder setInteractiveShape(RadioButtonShape value) {
			getBuiltInstance().setProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE, value);
			return this;
		}
	}

	/**
	 * Filled once by the static block and only read afterwards. Its entries match the two
	 * interfaces the class implements.
	 */
	private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

	static {
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("PDFRadioGroupPropertyGroup");
	}

	/**
	 * For example, "PDFRadioGroupPropertyGroup" gives true, while "PDFGlobalEventsPropertyGroup"
	 * gives false because it is not in the set.
	 */
	public static boolean supportsPropertyGroup(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public boolean isPropertyGroupSupported(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	/**
	 * A null element or any other element type gives false.
	 */
	@Override
	public <T extends ContentElement> boolean isFor(T contentElement) {
		return contentElement instanceof PDFRadioGroup;
	}

	/**
	 * Returns the variants of this style.
	 */
	@Override
	public Iterable<PDFRadioGroupStyleVariant> getVariants() {
		// Only narrows the declared element type to PDFRadioGroupStyleVariant; the result is
		// whatever the base class's getVariants returns.
		return super.getVariants();
	}

	/**
	 * Returns the value of the 'additionalCssClasses' property.
	 */
	@Override
	public String getAdditionalCssClasses() {
		return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}

	/**
	 * Returns the value of the 'shape' property.
	 */
	@Override
	public RadioButtonShape getShape() {
		return getProperty(PDFRadioGroupProperties.SHAPE);
	}

	/**
	 * Returns the value of the 'interactiveShape' property.
	 */
	@Override
	public RadioButtonShape getInteractiveShape() {
		return getProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE);
	}

	@Override
	protected PDFRadioGroupStyle createInstance() {
		return new PDFRadioGroupStyle();
	}

	public static final PDFRadioGroupStyle.BuilderFactory FACTORY = new PDFRadioGroupStyle.BuilderFactory();

	private PDFRadioGroupStyle() {
	}

	/**
	 * Same result as FACTORY.builder(): a new Builder.
	 */
	public static PDFRadioGroupStyle.Builder builder() {
		return new PDFRadioGroupStyle.Builder();
	}
}
