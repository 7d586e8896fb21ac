package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Style for InlineSignature elements, covering the Common, BackgroundBorder, Stretch, PDFEvents
 * and PDFField groups. Values are held in the inherited property store under the group constants.
 * Unlike InlineRadioButtonStyleVariant, it takes no parent style and is built from scratch.
 */
public class InlineSignatureStyle extends AbstractStyle<InlineSignature>
	implements CommonPropertyGroup, BackgroundBorderPropertyGroup, StretchPropertyGroup, PDFEventsPropertyGroup,
	PDFFieldPropertyGroup {

	/**
	 * The factory holds no state and lets generic code get a Builder without naming this class.
	 * Unlike the variant factory, it takes no parent style. Each call returns a new Builder.
	 */
	public static class BuilderFactory extends AbstractStyle.BuilderFactory<InlineSignatureStyle,
			InlineSignatureStyle.Builder, InlineSignature> {
		@Override
		public InlineSignatureStyle.Builder builder() { return new InlineSignatureStyle.Builder(); }
	}// Builder Factory

	/**
	 * No constructor is declared, so the implicit one is public and a Builder can also be created
	 * with new outside this class. Each setter writes into the instance from getBuiltInstance and
	 * returns this for chaining.
	 */
	public static class Builder extends AbstractStyle.Builder<InlineSignatureStyle,
			InlineSignatureStyle.Builder, InlineSignature> {
		/**
		 * Builder can call the private constructor because it is nested in this class. Each call
		 * yields a new, empty style.
		 */
		protected InlineSignatureStyle createInstance() { return new InlineSignatureStyle(); }

		/** Setzt die im Element <code>CommonPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>ADDITIONAL_CSS_CLASSES</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setAdditionalCssClasses(String value) {
			// The string is stored as given. Nothing here checks it or splits it into separate
			// class names.
			getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>BACKGROUND_COLOR</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setBackgroundColor(Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>MARGIN</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setMargin(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PADDING</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPadding(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>BORDER</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setBorder(Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>SPACE_BEFORE</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setSpaceBefore(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>SPACE_AFTER</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setSpaceAfter(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>BACKGROUND_THROUGH_SPACING</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft <code>WIDTH</code>
		 * auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setWidth(UnitValue value) {
			getBuiltInstance().setProperty(StretchProperties.WIDTH, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft <code>HEIGHT</code>
		 * auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setHeight(UnitValue value) {
			getBuiltInstance().setProperty(StretchProperties.HEIGHT, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>FILL_CONTAINER_WIDTH</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setFillContainerWidth(Boolean value) {
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>FILL_CONTAINER_HEIGHT</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setFillContainerHeight(Boolean value) {
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft <code>STRETCH</code>
		 * auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setStretch(Stretch value) {
			getBuiltInstance().setProperty(StretchProperties.STRETCH, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>VERTICAL_ALIGNMENT</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setVerticalAlignment(AlignmentInParent value) {
			getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>HORIZONTAL_ALIGNMENT</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setHorizontalAlignment(AlignmentInParent value) {
			getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_BLUR</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnBlur(String value) {
			// Like the other PDF event setters, this stores the script string as given. Its
			// content is not parsed or checked here.
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_BLUR, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_FOCUS</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnFocus(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FOCUS, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_VALIDATE</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnValidate(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_VALIDATE, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_MOUSE_PRESSED</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnMousePressed(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_MOUSE_RELEASED</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnMouseReleased(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_MODIFY</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnModify(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MODIFY, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_CLICK</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnClick(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_CLICK, value); return this; }

		/** Setzt die im Element <code>PDFEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PDF_ON_FORMAT</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPdfOnFormat(String value) {
			getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FORMAT, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>FIELD_BORDER_COLOR</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setFieldBorderColor(Color value) {
			getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BORDER_COLOR, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>FIELD_BACKGROUND_COLOR</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setFieldBackgroundColor(Color value) {
			getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>HIDDEN</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setHidden(Boolean value) {
			// The PDFField flags are boxed Booleans. isHidden, isReadOnly, isPrintable,
			// isTransparent and isRequired return null when the flag is unset, so unboxing their
			// result directly in a condition throws NullPointerException.
			getBuiltInstance().setProperty(PDFFieldProperties.HIDDEN, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>READ_ONLY</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setReadOnly(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.READ_ONLY, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PRINTABLE</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setPrintable(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.PRINTABLE, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>TRANSPARENT</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setTransparent(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.TRANSPARENT, value); return this; }

		/** Setzt die im Element <code>PDFFieldPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>REQUIRED</code> auf den übergebenen Wert. */
		public InlineSignatureStyle.Builder setRequired(Boolean value) {
			getBuiltInstance().setProperty(PDFFieldProperties.REQUIRED, value); return this; }

	}// Builder

	/**
	 * Holds the group ids checked by supportsPropertyGroup and isPropertyGroupSupported. The set
	 * is filled once in the static initializer and never changed afterwards in this class. Lookup
	 * is an exact, case-sensitive string match. A null id yields false, because HashSet.contains
	 * accepts null.
	 */
	private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
	static {
		// Each entry is the simple name of one interface in the implements clause, and the two
		// lists must be kept in step. A group added to one but not the other makes the support
		// check disagree with the getters and setters this class actually has.
		PROPERTY_GROUPS.add("CommonPropertyGroup");
		PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
		PROPERTY_GROUPS.add("StretchPropertyGroup");
		PROPERTY_GROUPS.add("PDFEventsPropertyGroup");
		PROPERTY_GROUPS.add("PDFFieldPropertyGroup");
	}

	/** Liefert <code>true</code>, wenn die Eigenschaftsgruppe mit der ID <code>groupId</code> von dieser Style-Klasse
	 * unterstützt wird. */
	public static boolean supportsPropertyGroup(String groupId) { return PROPERTY_GROUPS.contains(groupId); }

	/**
	 * Reads the same static set as supportsPropertyGroup, so the instance check and the static
	 * check always agree.
	 */
	@Override
	public boolean isPropertyGroupSupported(String groupId) { return InlineSignatureStyle.PROPERTY_GROUPS.contains(groupId); }

	/**
	 * instanceof is false for null, so a null element is never matched. Subclasses of
	 * InlineSignature are matched as well.
	 */
	@Override
	public <T extends ContentElement> boolean isFor(T contentElement) {
		return (contentElement instanceof InlineSignature);
	}

	/**
	 * Adds no child styles of its own. The result is exactly what the base class returns.
	 */
	@Override
	public Iterable<Style<?>> getChildElementsStyles() {
		return super.getChildElementsStyles();
	}

	/**
	 * Declares the element type as InlineSignatureStyleVariant. The base result is returned
	 * unchanged, so this override changes only the static type, not which variants are returned.
	 */
	@Override
	public Iterable<InlineSignatureStyleVariant> getVariants() {
		return super.getVariants();
	}

	/* Getters für die Eigenschaften der Common-Gruppe */

	/** Liefert den konkreten Wert der im Element <code>CommonPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>ADDITIONAL_CSS_CLASSES</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getAdditionalCssClasses() { return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES); }

	/* Getters für die Eigenschaften der BackgroundBorder-Gruppe */

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>BACKGROUND_COLOR</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Color getBackgroundColor() { return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR); }

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>MARGIN</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Indents getMargin() { return getProperty(BackgroundBorderProperties.MARGIN); }

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PADDING</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Indents getPadding() { return getProperty(BackgroundBorderProperties.PADDING); }

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>BORDER</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Borders getBorder() { return getProperty(BackgroundBorderProperties.BORDER); }

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>SPACE_BEFORE</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Spacing getSpaceBefore() { return getProperty(BackgroundBorderProperties.SPACE_BEFORE); }

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>SPACE_AFTER</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Spacing getSpaceAfter() { return getProperty(BackgroundBorderProperties.SPACE_AFTER); }

	/** Liefert den konkreten Wert der im Element <code>BackgroundBorderPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>BACKGROUND_THROUGH_SPACING</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public BackgroundThroughSpacing getBackgroundThroughSpacing() {
		return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING); }

	/* Getters für die Eigenschaften der Stretch-Gruppe */

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>WIDTH</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public UnitValue getWidth() { return getProperty(StretchProperties.WIDTH); }

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>HEIGHT</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public UnitValue getHeight() { return getProperty(StretchProperties.HEIGHT); }

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>FILL_CONTAINER_WIDTH</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean getFillContainerWidth() { return getProperty(StretchProperties.FILL_CONTAINER_WIDTH); }

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>FILL_CONTAINER_HEIGHT</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean getFillContainerHeight() { return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT); }

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>STRETCH</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Stretch getStretch() { return getProperty(StretchProperties.STRETCH); }

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>VERTICAL_ALIGNMENT</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public AlignmentInParent getVerticalAlignment() { return getProperty(StretchProperties.VERTICAL_ALIGNMENT); }

	/** Liefert den konkreten Wert der im Element <code>StretchPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>HORIZONTAL_ALIGNMENT</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public AlignmentInParent getHorizontalAlignment() { return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT); }

	/* Getters für die Eigenschaften der PDFEvents-Gruppe */

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_BLUR</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnBlur() { return getProperty(PDFEventsProperties.PDF_ON_BLUR); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_FOCUS</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnFocus() { return getProperty(PDFEventsProperties.PDF_ON_FOCUS); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_VALIDATE</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnValidate() { return getProperty(PDFEventsProperties.PDF_ON_VALIDATE); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_MOUSE_PRESSED</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnMousePressed() { return getProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_MOUSE_RELEASED</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnMouseReleased() { return getProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_MODIFY</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnModify() { return getProperty(PDFEventsProperties.PDF_ON_MODIFY); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_CLICK</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnClick() { return getProperty(PDFEventsProperties.PDF_ON_CLICK); }

	/** Liefert den konkreten Wert der im Element <code>PDFEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PDF_ON_FORMAT</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public String getPdfOnFormat() { return getProperty(PDFEventsProperties.PDF_ON_FORMAT); }

	/* Getters für die Eigenschaften der PDFField-Gruppe */

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>FIELD_BORDER_COLOR</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Color getFieldBorderColor() { return getProperty(PDFFieldProperties.FIELD_BORDER_COLOR); }

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>FIELD_BACKGROUND_COLOR</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Color getFieldBackgroundColor() { return getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR); }

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>HIDDEN</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean isHidden() { return getProperty(PDFFieldProperties.HIDDEN); }

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>READ_ONLY</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean isReadOnly() { return getProperty(PDFFieldProperties.READ_ONLY); }

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>PRINTABLE</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean isPrintable() { return getProperty(PDFFieldProperties.PRINTABLE); }

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>TRANSPARENT</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean isTransparent() { return getProperty(PDFFieldProperties.TRANSPARENT); }

	/** Liefert den konkreten Wert der im Element <code>PDFFieldPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>REQUIRED</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public Boolean isRequired() { return getProperty(PDFFieldProperties.REQUIRED); }

	/**
	 * This overrides the hook with the concrete type, so instances it produces expose the typed
	 * getters above.
	 */
	@Override
	protected InlineSignatureStyle createInstance() { return new InlineSignatureStyle(); }

	/* Eigenschaften */

	public static final InlineSignatureStyle.BuilderFactory FACTORY = new InlineSignatureStyle.BuilderFactory();

	/**
	 * The constructor is private, so instances come only from code inside this class, such as
	 * Builder.createInstance and the createInstance override.
	 */
	private InlineSignatureStyle() {}

	/**
	 * Gives the same result as FACTORY.builder() or new Builder(): a fresh Builder on every call.
	 */
	public static InlineSignatureStyle.Builder builder() { return new InlineSignatureStyle.Builder(); }

}// Klasse
