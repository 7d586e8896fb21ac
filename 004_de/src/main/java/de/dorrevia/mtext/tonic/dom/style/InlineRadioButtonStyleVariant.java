package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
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

/**
 * A style variant attached to an InlineRadioButtonStyle parent. It carries the BackgroundBorder,
 * Stretch and HTMLEvents groups. Every value lives in the inherited property store under its group
 * constant, so neither the setters nor the getters here keep fields of their own.
 */
public class InlineRadioButtonStyleVariant extends AbstractStyleVariant<InlineRadioButton, InlineRadioButtonStyle>
	implements BackgroundBorderPropertyGroup, StretchPropertyGroup, HTMLEventsPropertyGroup {

	/**
	 * Lets generic code obtain a Builder for a given parent style without naming this class. The
	 * factory holds no state, so the single shared FACTORY instance is enough, and each call
	 * returns a new Builder.
	 */
	public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<InlineRadioButtonStyleVariant,
			InlineRadioButtonStyleVariant.Builder, InlineRadioButton, InlineRadioButtonStyle> {
		@Override
		public InlineRadioButtonStyleVariant.Builder builder(InlineRadioButtonStyle parent) {
			return new InlineRadioButtonStyleVariant.Builder(parent);
		}
	}// Builder Factory

	/**
	 * Every setter writes straight into the instance from getBuiltInstance and returns this. Calls
	 * can therefore be chained in any order, and each one touches only its own property key.
	 */
	public static class Builder extends AbstractStyleVariant.Builder<InlineRadioButtonStyleVariant,
			InlineRadioButtonStyleVariant.Builder, InlineRadioButton, InlineRadioButtonStyle> {
		/**
		 * The constructor is package-private. Code outside this package gets a Builder through
		 * builder(parent) or FACTORY.
		 */
		Builder(InlineRadioButtonStyle parent) { super(parent); }

		/**
		 * Builder can call the private constructor because it is nested in this class. Each call
		 * yields a new, empty variant.
		 */
		protected InlineRadioButtonStyleVariant createInstance() { return new InlineRadioButtonStyleVariant(); }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>BACKGROUND_COLOR</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setBackgroundColor(Color value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>MARGIN</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setMargin(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>PADDING</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setPadding(Indents value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>BORDER</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setBorder(Borders value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>SPACE_BEFORE</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setSpaceBefore(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>SPACE_AFTER</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setSpaceAfter(Spacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value); return this; }

		/** Setzt die im Element <code>BackgroundBorderPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>BACKGROUND_THROUGH_SPACING</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
			getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft <code>WIDTH</code>
		 * auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setWidth(UnitValue value) {
			getBuiltInstance().setProperty(StretchProperties.WIDTH, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft <code>HEIGHT</code>
		 * auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setHeight(UnitValue value) {
			getBuiltInstance().setProperty(StretchProperties.HEIGHT, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>FILL_CONTAINER_WIDTH</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setFillContainerWidth(Boolean value) {
			// The parameter is a Boolean rather than a boolean, so the stored value may be absent.
			// When it is unset the matching getter returns null, and unboxing that result directly
			// in a condition throws NullPointerException. setFillContainerHeight behaves the same
			// way.
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>FILL_CONTAINER_HEIGHT</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setFillContainerHeight(Boolean value) {
			getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft <code>STRETCH</code>
		 * auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setStretch(Stretch value) {
			getBuiltInstance().setProperty(StretchProperties.STRETCH, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>VERTICAL_ALIGNMENT</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setVerticalAlignment(AlignmentInParent value) {
			getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value); return this; }

		/** Setzt die im Element <code>StretchPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>HORIZONTAL_ALIGNMENT</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setHorizontalAlignment(AlignmentInParent value) {
			getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value); return this; }

		/** Setzt die im Element <code>HTMLEventsPropertyGroup</code> klassifizierte Eigenschaft
		 * <code>HTMLEVENTS</code> auf den übergebenen Wert. */
		public InlineRadioButtonStyleVariant.Builder setHTMLEvents(HTMLEvents value) {
			// HTMLEvents is used without an import. It must therefore resolve to a type in this
			// package or to a member type inherited from a supertype, and moving this class to
			// another package requires that type to stay reachable.
			getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, value); return this; }

	}// Builder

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

	/** Liefert den konkreten Wert der im Element <code>HTMLEventsPropertyGroup</code> klassifizierten
	 * Eigenschaft <code>HTMLEVENTS</code> oder <code>null</code>, falls keiner gesetzt ist. */
	public HTMLEvents getHTMLEvents() { return getProperty(HTMLEventsProperties.HTMLEVENTS); }

	/**
	 * This overrides the hook with the concrete subtype, so any instance it produces exposes the
	 * typed getters above.
	 */
	@Override
	protected InlineRadioButtonStyleVariant createInstance() { return new InlineRadioButtonStyleVariant(); }

	/* Eigenschaften */

	public static final InlineRadioButtonStyleVariant.BuilderFactory FACTORY =
		new InlineRadioButtonStyleVariant.BuilderFactory();

	/**
	 * The constructor is private, so only code inside this class can create instances. That
	 * includes the nested Builder and the createInstance override.
	 */
	private InlineRadioButtonStyleVariant() {}

	/**
	 * Gives the same result as FACTORY.builder(parent): a fresh Builder for the given parent on
	 * every call.
	 */
	public static InlineRadioButtonStyleVariant.Builder builder(InlineRadioButtonStyle parent) {
		return new InlineRadioButtonStyleVariant.Builder(parent); }

}// Klasse
