package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle;
import de.dorrevia.mtext.tonic.dom.style.NoteStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle;
import de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The style classes that the style views offer, with the factory of each (its static FACTORY
 * field, or one set by a plug-in), the child style classes that plug-ins add to a style class
 * (e.g. the charts plug-in: ChartStyle under ImageStyle) and the builder of a style's variant
 * (the class named as the style plus "Variant", with its FACTORY). Written from its callers (099,
 * 098, 100, 102); no part holds it.
 */
public final class StyleMaps {

	private static final Map<Class<? extends AbstractStyle>, AbstractStyle.BuilderFactory> STYLE_FACTORIES = new LinkedHashMap<>();

	private static final Map<Class<? extends AbstractStyle>, List<Class<? extends AbstractStyle>>> STYLE_CHILDREN = new LinkedHashMap<>();

	static {
		for (Class<? extends AbstractStyle> styleClass : Arrays.<Class<? extends AbstractStyle>>asList(ParStyle.class,
				SpanStyle.class, TableStyle.class, RowStyle.class, CellStyle.class, ColumnStyle.class, TableHeaderStyle.class,
				TableFooterStyle.class, ContainerStyle.class, StaticContainerStyle.class, InlineLabelContainerStyle.class,
				SectionStyle.class, AttachmentSectionStyle.class, DocumentStyle.class, NumberingStyle.class, NoteStyle.class,
				FootnoteContainerStyle.class, EndnoteContainerStyle.class, ImageStyle.class, InlineImageStyle.class,
				InlineFieldStyle.class, InlinePushButtonStyle.class, InlineRadioButtonStyle.class, InlineSignatureStyle.class,
				PDFFormEventsStyle.class, PDFRadioGroupStyle.class)) {
			AbstractStyle.BuilderFactory factory = (AbstractStyle.BuilderFactory) staticFactory(styleClass);
			if (factory != null)
				STYLE_FACTORIES.put(styleClass, factory);
		}
	}

	private StyleMaps() {
	}

	private static Object staticFactory(Class<?> cls) {
		try {
			Field field = cls.getField("FACTORY"); //$NON-NLS-1$
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** All style classes known, in the order they were registered. */
	public static List<Class<? extends AbstractStyle>> getAllStyleClasses() {
		return new ArrayList<>(STYLE_FACTORIES.keySet());
	}

	/** A new builder of the style class, or null when no factory is known for it. */
	public static AbstractStyle.Builder getStyleBuilder(Class<? extends AbstractStyle> styleClass) {
		AbstractStyle.BuilderFactory factory = STYLE_FACTORIES.get(styleClass);
		if (factory == null) {
			factory = (AbstractStyle.BuilderFactory) staticFactory(styleClass);
		}
		return factory == null ? null : factory.builder();
	}

	/** A new builder of the style class with the given simple name, or null. */
	public static AbstractStyle.Builder getStyleBuilderByName(String name) {
		for (Class<? extends AbstractStyle> styleClass : STYLE_FACTORIES.keySet()) {
			if (styleClass.getSimpleName().equals(name))
				return getStyleBuilder(styleClass);
		}
		for (List<Class<? extends AbstractStyle>> children : STYLE_CHILDREN.values()) {
			for (Class<? extends AbstractStyle> styleClass : children) {
				if (styleClass.getSimpleName().equals(name))
					return getStyleBuilder(styleClass);
			}
		}
		return null;
	}

	/**
	 * A new builder of a variant of the style (class named as the style's class plus "Variant"), or
	 * null when the style has no variants.
	 */
	public static AbstractStyleVariant.Builder getStyleVariantBuilderByStyle(AbstractStyle style) {
		try {
			Class<?> variantClass = Class.forName(style.getClass().getName() + "Variant", true, //$NON-NLS-1$
					style.getClass().getClassLoader());
			Object factory = staticFactory(variantClass);
			return factory instanceof AbstractStyleVariant.BuilderFactory
					? ((AbstractStyleVariant.BuilderFactory) factory).builder(style) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The child style classes added to the style class, or null when it has none. */
	public static List<Class<? extends AbstractStyle>> getChildrenClasses(Class<? extends AbstractStyle> styleClass) {
		return STYLE_CHILDREN.get(styleClass);
	}

	public static void addStyleChildren(Class<? extends AbstractStyle> styleClass, List<Class<? extends AbstractStyle>> children) {
		STYLE_CHILDREN.computeIfAbsent(styleClass, c -> new ArrayList<>()).addAll(children);
	}

	public static void setStyleFactory(Class<? extends AbstractStyle> styleClass, AbstractStyle.BuilderFactory factory) {
		STYLE_FACTORIES.put(styleClass, factory);
	}
}
