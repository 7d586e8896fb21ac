/*
 * Defines the style for PDFFormEvents elements: an additional-CSS-classes string plus six PDF
 * event strings for load, save, close and print. A Builder with no parent writes each value
 * through setProperty, and the getters read the same keys through getProperty. PROPERTY_GROUPS
 * names the two groups this style accepts; the static supportsPropertyGroup and the instance
 * isPropertyGroupSupported both answer from that set. isFor accepts only PDFFormEvents elements.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFGlobalEventsPropertyGroup;

import java.util.HashSet;
import java.util.Set;

public class PDFFormEventsStyle
		extends AbstractStyle<PDFFormEvents>
		implements CommonPropertyGroup, PDFGlobalEventsPropertyGroup {
	public static class BuilderFactory extends AbstractStyle.BuilderFactory<PDFFormEventsStyle, PDFFormEventsStyle.Builder, PDFFormEvents> {

		@Override
		public PDFFormEventsStyle.Builder builder() {
			return new PDFFormEventsStyle.Builder();
		}
	}

	public static class Builder extends AbstractStyle.Builder<PDFFormEventsStyle, PDFFormEventsStyle.Builder, PDFFormEvents> {
		@Override
		protected PDFFormEventsStyle createInstance() {
			return new PDFFormEventsStyle();
		}

		public PDFFormEventsStyle.Builder setAdditionalCssClasses(String value) {
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
			return this;
		}

		/**
		 * Event values are plain strings stored as given; this setter and the five after it differ
		 * only in their key.
		 */
		public PDFFormEventsStyle.Builder setPdfOnLoad(String value) {
			getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_LOAD, value);
			return this;
		}

		public PDFFormEventsStyle.Builder setPdfOnBeforeSave(String value) {
			getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_SAVE, value);
			return this;
		}

		public PDFFormEventsStyle.Builder setPdfOnAfterSave(String value) {
			getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_SAVE, value);
			return this;
		}

		public PDFFormEventsStyle.Builder setPdfOnBeforeClose(String value) {
			getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_CLOSE, value);
			return this;
		}

		public PDFFormEventsStyle.Builder setPdfOnBeforePrint(String value) {
			getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_PRINT, value);
			return this;
		}

		public PDFFormEventsStyle.Builder setPdfOnAfterPrint(String value) {
			getBuiltInstance().setProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_PRINT, value);
			return this;
		}
	}

	/**
	 * Filled once by the static block below and not changed anywhere else in this class. It is
	 * shared by the static check and every instance.
	 */
	private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

	static {
		// The IDs are the simple names of the two interfaces the class implements. A lookup must
		// match them exactly, including case.
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("PDFGlobalEventsPropertyGroup");
	}

	/**
	 * Lets callers test a group ID without an instance. It gives the same answer as
	 * isPropertyGroupSupported; for example, "CommonPropertyGroup" gives true, and null gives
	 * false because HashSet.contains(null) finds no entry.
	 */
	public static boolean supportsPropertyGroup(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	@Override
	public boolean isPropertyGroupSupported(String groupId) {
		return PROPERTY_GROUPS.contains(groupId);
	}

	/**
	 * True for PDFFormEvents and its subclasses. For a null element, instanceof is false, so the
	 * result is false.
	 */
	@Override
	public <T extends ContentElement> boolean isFor(T contentElement) {
		return contentElement instanceof PDFFormEvents;
	}

	/**
	 * Returns the value of the 'additionalCssClasses' property.
	 */
	@Override
	public String getAdditionalCssClasses() {
		return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
	}

	/**
	 * Returns the value of the 'pdfOnLoad' property.
	 */
	@Override
	public String getPdfOnLoad() {
		return getProperty(PDFGlobalEventsProperties.PDF_ON_LOAD);
	}

	/**
	 * Returns the value of the 'pdfOnBeforeSave' property.
	 */
	@Override
	public String getPdfOnBeforeSave() {
		return getProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_SAVE);
	}

	/**
	 * Returns the value of the 'pdfOnAfterSave' property.
	 */
	@Override
	public String getPdfOnAfterSave() {
		return getProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_SAVE);
	}

	/**
	 * Returns the value of the 'pdfOnBeforeClose' property.
	 */
	@Override
	public String getPdfOnBeforeClose() {
		return getProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_CLOSE);
	}

	/**
	 * Returns the value of the 'pdfOnBeforePrint' property.
	 */
	@Override
	public String getPdfOnBeforePrint() {
		return getProperty(PDFGlobalEventsProperties.PDF_ON_BEFORE_PRINT);
	}

	/**
	 * Returns the value of the 'pdfOnAfterPrint' property.
	 */
	@Override
	public String getPdfOnAfterPrint() {
		return getProperty(PDFGlobalEventsProperties.PDF_ON_AFTER_PRINT);
	}

	/**
	 * Creates an empty style through the private constructor, the same way Builder.createInstance
	 * does.
	 */
	@Override
	protected PDFFormEventsStyle createInstance() {
		return new PDFFormEventsStyle();
	}

	public static final PDFFormEventsStyle.BuilderFactory FACTORY = new PDFFormEventsStyle.BuilderFactory();

	private PDFFormEventsStyle() {
	}

	public static PDFFormEventsStyle.Builder builder() {
		return new PDFFormEventsStyle.Builder();
	}
}
