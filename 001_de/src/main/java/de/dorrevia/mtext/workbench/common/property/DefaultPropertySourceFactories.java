/*
 * Builds Eclipse property-sheet descriptors for the properties of syntax elements by choosing a
 * factory from one of two tables. A static initializer fills both tables once. One is keyed by the
 * exact Java class of a property value. The other is keyed by a 'SyntaxClassName.propertyName'
 * string for properties that need a tailored editor. Every nested factory implements
 * IPropertyDescriptorFactory and turns the model provider, property id, display name and syntax
 * element into one descriptor. Most use only id and name. Others read the project, the document
 * root, a test document or the element itself from their arguments, with help from two static
 * methods: one picks the command kind for an element, the other loads a test document syntax.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.CaseCorrectionType;
import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.editor.model.DecimalSeparatorValues;
import de.dorrevia.mtext.editor.model.DuplexMode;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.editor.model.ImageLayer;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.LineSpacing;
import de.dorrevia.mtext.editor.model.LinkStyle;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.NoteSeparator;
import de.dorrevia.mtext.editor.model.NoteType;
import de.dorrevia.mtext.editor.model.OnOffType;
import de.dorrevia.mtext.editor.model.OutputControlValidity;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.PageSide;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.SectionLayoutProperty;
import de.dorrevia.mtext.editor.model.SpaceResolution;
import de.dorrevia.mtext.editor.model.TableBorderStyle;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.BulletValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.syntax.AtomGrfMGrafSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomImageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomOclBarBeginSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomParSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomSectionSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTableCellSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTableRowSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTableSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomTextFrameSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ColorValues;
import de.dorrevia.mtext.workbench.common.syntax.FormFieldEvent;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.StringValues;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.TabStopList;
import de.dorrevia.mtext.workbench.common.syntax.UnitValues;
import de.dorrevia.mtext.workbench.common.views.IPropertyDescriptorFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Factories for property descriptors.<br>
 * 
 * Factories in {@link #PROPERTY_DESCRIPTORS} are registered under the class of
 * the property value. Factories in {@link #SPECIALIZED_PROPERTY_DESCRIPTORS}
 * are registered under a key of the form 'SyntaxClassName.propertyName' and
 * apply only to that property of that syntax element.
 */
@SuppressWarnings("rawtypes")
public class DefaultPropertySourceFactories
{
	/**
	 * Choices given for the vertical anchor of any element that is not an AtomTextFrameSyntax;
	 * VerticalAnchorPropertyDescriptorFactory passes this array unchanged. A descriptor built from
	 * it sees four entries, the first of them null, before ABSOLUTE.
	 */
	public static final Anchor.Vertical[] IMAGE_VERTICAL_ANCHOR_VALUES = { null,
			Anchor.Vertical.ABSOLUTE, Anchor.Vertical.RELATIVE_TOP, Anchor.Vertical.RELATIVE };
	/**
	 * An immutable one-element set from Collections.singleton. Only non-text-frame elements
	 * receive it, so RELATIVE is marked deprecated there. The text frame list also holds RELATIVE
	 * but is passed a null set instead.
	 */
	public static final Set<Anchor.Vertical> DEPRECATED_VERTICAL_IMAGE_ANCHORS = Collections
			.singleton(Anchor.Vertical.RELATIVE);
	/**
	 * Text frame variant of the anchor list: the same null, ABSOLUTE and RELATIVE entries, with
	 * ABSOLUTE_BASELINE in place of RELATIVE_TOP.
	 */
	private static final Anchor.Vertical[] TEXTFRAME_VERTICAL_ANCHOR_VALUES = { null,
			Anchor.Vertical.ABSOLUTE, Anchor.Vertical.ABSOLUTE_BASELINE, Anchor.Vertical.RELATIVE };
	/**
	 * Lookup by the exact Class of a property value. HashMap compares keys with Class.equals, so a
	 * subclass, or the boxed form of a primitive, finds nothing unless it is registered itself.
	 * That is why boolean and Boolean, and int and Integer, each appear.
	 */
	public static final HashMap<Class, IPropertyDescriptorFactory> PROPERTY_DESCRIPTORS;
	/**
	 * Lookup by the simple syntax class name and the property name joined with a dot. The keys are
	 * plain strings, so a renamed syntax class or property no longer matches its entry.
	 */
	public static final HashMap<String, IPropertyDescriptorFactory> SPECIALIZED_PROPERTY_DESCRIPTORS;
	/**
	 * Runs once during class initialization, so both tables are full before any code can read
	 * them. Every put below uses a distinct key; a second put with the same key would replace the
	 * earlier factory.
	 */
	static
	{
		PROPERTY_DESCRIPTORS = new HashMap<Class, IPropertyDescriptorFactory>();
		SPECIALIZED_PROPERTY_DESCRIPTORS = new HashMap<String, IPropertyDescriptorFactory>();
		// Shared by the table row and column count properties. The factory holds only three final
		// ints: 0 as minimum, Integer.MAX_VALUE as maximum and -1 as the default argument. It
		// copies them into each IntegerPropertyDescriptor, so one instance can serve several keys.
		IPropertyDescriptorFactory colFactory = new IntegerPropertyDescriptorFactory(0, Integer.MAX_VALUE, -1);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableSyntax.rows", colFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableSyntax.columns", colFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableRowSyntax.columns", colFactory);

		// One paragraph style factory serves paragraphs, styles and GUI style info names, plus the
		// paragraph style of tables, rows, cells and sections; the section entry is added further
		// down. It extends AbstractStyleListPropertyDescriptorFactory, so every call looks up the
		// project, root and test document again.
		IPropertyDescriptorFactory styleNameFactory = new ParagraphStylePropertyDescriptorFactory();
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.style", styleNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.style", styleNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomDscGuiStyleInfoSyntax.name", styleNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableSyntax.parStyle", styleNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableRowSyntax.parStyle", styleNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableCellSyntax.parStyle", styleNameFactory);
		// Column styles also need the table element itself, so they get their own factory rather
		// than the shared paragraph style one.
		IPropertyDescriptorFactory columnStylesFactory = new ColumnStylesPropertyDescriptorFactory();
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableSyntax.columnStyles", columnStylesFactory);

		IPropertyDescriptorFactory fontNameFactory = new FontNamePropertyDescriptorFactory();
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFonSyntax.fontName", fontNameFactory);
		// Font line spacing is keyed by property here and builds
		// FontLinespacingPropertyDescriptor. LineSpacing values reached through the class table
		// build a LineSpacingPropertyDescriptor instead.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFonSyntax.lineSpacing",
				new FontLineSpacingPropertyDescriptorFactory());

		// ResultType.string is shared by every model reference below except model calls, which use
		// documentName. Page headers and footers use header and footer and are registered by value
		// class. All of them pass WorkbenchResourceType.MODEL and the provider's project.
		IPropertyDescriptorFactory modelNameFactory = new ModelnamePropertyDescriptorFactory(
				ResourceNamePropertyDescriptor.ResultType.string);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomAliSyntax.modelName", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomAliSyntax.replacement", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomBsmSyntax.modelName", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomErrSyntax.errorModelName", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomNewSyntax.modelName", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomBotSyntax.model", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomBotExitSyntax.modelName", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTopSyntax.model", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTopExitSyntax.modelName", modelNameFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomWatermarkSyntax.model", modelNameFactory);
		// model calls resolve to document names
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomModelCallSyntax.modelName",
				new ModelnamePropertyDescriptorFactory(ResourceNamePropertyDescriptor.ResultType.documentName));
		// AtomPagSyntax page breaks build a BreakTypePropertyDescriptor. A BreakType value found
		// through the class table gets a SectionBreakTypePropertyDescriptor, and paragraph and
		// style breaks get ParBreakTypePropertyDescriptor. That makes three descriptor types for
		// the same value class.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomPagSyntax.pageBreakType",
				new PageBreakTypePropertyDescriptorFactory());
		// Same factory type as the ImageLayer class entry below, but each registration has its own
		// instance.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomImageSyntax.layer",
				new ImageLayerPropertyDescriptorFactory());
		// Section column positions use UnitValuesPropertyDescriptor with true as third argument;
		// UnitValues values found through the class table get false.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomSectionSyntax.columnLefts",
				new StyleColumnLeftsPropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomSectionSyntax.paperSource",
				new PaperSourcePropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomSectionSyntax.outputTray",
				new OutputTrayPropertyDescriptorFactory());
		// The section paragraph style reuses styleNameFactory from above, so it gets the same
		// project, root and test document lookup.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomSectionSyntax.parStyle", styleNameFactory);
		// ... and the standard factory for translatable string values
		IPropertyDescriptorFactory translatableStringFactory = new ResourceBundleStringPropertyDescriptorFactory();
		// This factory returns null when the provider has no document root, so each of these
		// translatable properties may come back without a descriptor. Callers of the table must
		// accept a null result.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomMsgSyntax.message", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomDscSyntax.description", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomDscDpySyntax.description", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomImgMessageSyntax.message", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomImgLabelSyntax.label", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomModelSyntax.title", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomImageSyntax.description", translatableStringFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomDscGuiStyleInfoSyntax.displayName",
				translatableStringFactory);
		IPropertyDescriptorFactory parBreakTypeFactory = new ParPageBreakTypePropertyDescriptorFactory();
		// One ParPageBreakTypePropertyDescriptorFactory instance serves breakBefore and breakAfter
		// of both paragraphs and styles.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.breakBefore", parBreakTypeFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.breakAfter", parBreakTypeFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.breakBefore", parBreakTypeFactory);
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.breakAfter", parBreakTypeFactory);
		// Parent layout builds the same ParagraphStylePropertyDescriptor as styleNameFactory, but
		// with true as the last argument instead of false.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomLayoutSyntax.parentLayout",
				new LayoutParentStylePropertyDescriptorFactory());

		// Special form fields
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldTextfieldSyntax.editorValue",
				new DataProviderNamePropertyDescriptorFactory());
		// Unlike the shared factories above, each form field entry gets a fresh instance. These
		// factories hold no fields, so one shared instance would behave the same.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldTextfieldSyntax.applyChanges",
				new ApplyChangesPropertyDescriptorFactory());
		// Only the text field registers an alignment entry; checkbox, combobox and radio button
		// register editorValue and applyChanges only.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldTextfieldSyntax.alignment",
				new AlignmentPropertyDescriptorFactory());
		// DataProviderNamePropertyDescriptorFactory calls syntaxElement.getParent(), so every
		// editorValue entry needs a non-null element.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldCheckboxSyntax.editorValue",
				new DataProviderNamePropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldCheckboxSyntax.applyChanges",
				new ApplyChangesPropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldComboboxSyntax.editorValue",
				new DataProviderNamePropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldComboboxSyntax.applyChanges",
				new ApplyChangesPropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldRadiobuttonSyntax.editorValue",
				new DataProviderNamePropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldRadiobuttonSyntax.applyChanges",
				new ApplyChangesPropertyDescriptorFactory());

		// Background colors that may also be set to no color
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableRowSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		// The (false, true) pair reaches ColorPropertyDescriptor as showDefaultColorOption false
		// and showNoneColorOption true. Plain Color values in the class table get (false, false)
		// instead.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTableCellSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomTextFrameSyntax.frameBackgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.bulletBgColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.textBgColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.bulletBgColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.textBgColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.frameBackgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.frameBackgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		// Bullet values of paragraphs and styles are keyed here. BulletType values go through the
		// class table to a separate factory.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomParSyntax.bulletValue",
				new BulletValuePropertyDescriptorFactory());
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomStyleSyntax.bulletValue",
				new BulletValuePropertyDescriptorFactory());

		// Special Bg Color factories for form fields
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldTextfieldSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldCheckboxSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldComboboxSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldRadiobuttonSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		// Button and signature fields register only a background color here, with no editorValue
		// or applyChanges entry.
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldButtonSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));
		SPECIALIZED_PROPERTY_DESCRIPTORS.put("AtomFormFieldSignatureSyntax.backgroundColor",
				new ColorPropertyDescriptorFactory(false, true));

		// === factories registered by property value class ===
		PROPERTY_DESCRIPTORS.put(boolean.class, new BooleanPropertyDescriptorFactory());
		// Both the primitive and the boxed class are needed because the table matches Class
		// objects exactly; the two registrations use separate instances.
		PROPERTY_DESCRIPTORS.put(Boolean.class, new BooleanPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(Border.class, new BorderPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(BorderStyle.class, new BorderStylePropertyDescriptorFactory());
		// BreakType by class yields section break descriptors. Paragraph, style and page break
		// properties have their own keyed entries above.
		PROPERTY_DESCRIPTORS.put(BreakType.class, new SectionPageBreakTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(ImageLayer.class, new ImageLayerPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(BrushStyle.class, new BrushStylePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(BulletType.class, new BulletTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(DuplexMode.class, new SectionDuplexModePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(Character.class, new CharacterPropertyDescriptorFactory());
		// The only color registration with both flags false; every keyed background color above
		// uses (false, true).
		PROPERTY_DESCRIPTORS.put(Color.class, new ColorPropertyDescriptorFactory(false, false));
		PROPERTY_DESCRIPTORS.put(ColorValues.class, new ColorValuesPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(CommandNewInsertPositionOption.class,
				new CommandNewInsertPositionOptionPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(Condition.class, new ConditionPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(DecimalSeparatorValues.class, new DecimalSeparatorValuesPropertyDescriptorFactory());
		// Double values use the no-argument DoublePropertyDescriptorFactory; see its constructor
		// for the bounds and default it passes on.
		PROPERTY_DESCRIPTORS.put(Double.class, new DoublePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(FontInformation.class, new FontPropertyDescriptorFactory());
		// Headers and footers reuse the model name factory with their own result types. A
		// PageHeader value gets the same project-based ResourceNamePropertyDescriptor as a model
		// name, but with ResultType.header.
		PROPERTY_DESCRIPTORS.put(PageHeader.class,
				new ModelnamePropertyDescriptorFactory(ResourceNamePropertyDescriptor.ResultType.header));
		PROPERTY_DESCRIPTORS.put(PageFooter.class,
				new ModelnamePropertyDescriptorFactory(ResourceNamePropertyDescriptor.ResultType.footer));
		PROPERTY_DESCRIPTORS.put(PageSize.class, new SectionPageSizePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(PageSide.class, new SectionPageSidePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(GraphicsBulletType.class, new GraphicBulletTypeDescriptorFactory());
		// int and Integer use the full-range integer factory. Only the table count keys above use
		// the bounded one.
		PROPERTY_DESCRIPTORS.put(int.class, new IntegerPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(Integer.class, new IntegerPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(Locale.class, new LocalePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(OutputControlValidity.class, new OutputControlValidityPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(ParagraphAlign.class, new ParagraphAlignPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(String.class, new StringPropertyDescriptorFactory());
		// StringValues gets the same plain StringPropertyDescriptor as String; nothing here tells
		// the two apart.
		PROPERTY_DESCRIPTORS.put(StringValues.class, new StringPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(TableBorderStyle.class, new TableBorderStylePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(UnitValue.class, new UnitValuePropertyDescriptorFactory());
		// The UnitValues descriptor receives the syntax element and false.
		// StyleColumnLeftsPropertyDescriptorFactory builds the true variant for section column
		// positions.
		PROPERTY_DESCRIPTORS.put(UnitValues.class, new UnitValuesPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(VariableName.class, new VariableNamePropertyDescriptorFactory());

		PROPERTY_DESCRIPTORS.put(TabStopList.class, new TabStopListPropertyDescriptorFactory());
		// Watermark descriptors read the project from the provider, so this entry needs a provider
		// with non-null model properties.
		PROPERTY_DESCRIPTORS.put(Watermark.class, new WatermarkPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(SpaceResolution.class, new SpaceResolutionPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(CaseCorrectionType.class, new CaseCorrectionPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(Anchor.Horizontal.class, new HorizontalAnchorPropertyDescriptorFactory());
		// The vertical anchor factory chooses between the text frame list and the image list on
		// each call, from the element's type.
		PROPERTY_DESCRIPTORS.put(Anchor.Vertical.class, new VerticalAnchorPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(ImageProperty.Wrap.class, new ImageWrapPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(VerticalAlignment.class, new VerticalAlignmentPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(SectionLayoutProperty.class, new SectionLayoutPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(PageRange.class, new PageRangePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(LineSpacing.class, new LineSpacingPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(OnOffType.class, new OnOffTypePropertyDescriptorFactory());
		// Element role descriptors also receive a command kind, which getMTextCommand derives from
		// the syntax element.
		PROPERTY_DESCRIPTORS.put(ElementRoleType.class, new ElementRoleTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(NoteSeparator.class, new NoteSeparatorPropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(WatermarkLayerType.class, new WatermarkLayerTypePropertyDescriptorFactory());

		PROPERTY_DESCRIPTORS.put(NoteType.class, new NoteTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(OverflowType.class, new OverflowTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(MTextModelSingletonType.class, new MTextModelSingletonTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(MTextModelType.class, new MTextModelTypePropertyDescriptorFactory());
		PROPERTY_DESCRIPTORS.put(LinkStyle.class, new LinkStylePropertyDescriptorFactory());
		// FormFieldEvent comes from the workbench syntax package rather than the editor model, but
		// it is registered by class like the others.
		PROPERTY_DESCRIPTORS.put(FormFieldEvent.class, new FormFieldEventPropertyDescriptorFactory());
	}

	private static class BooleanPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		/**
		 * Uses only id and displayName, so each boolean property gets the same kind of descriptor
		 * whatever the provider or element.
		 */
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BooleanPropertyDescriptor(id, displayName, true);
		}
	}

	private static class BorderPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BorderPropertyDescriptor(id, displayName);
		}
	}

	private static class BorderStylePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BorderStylePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Used only for the AtomPagSyntax.pageBreakType key. It builds a BreakTypePropertyDescriptor,
	 * not the section or paragraph variant.
	 */
	private static class PageBreakTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BreakTypePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Registered twice, under the AtomImageSyntax.layer key and the ImageLayer class, as two
	 * separate instances.
	 */
	private static class ImageLayerPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ImageLayerPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Reached only through the BreakType class entry.
	 */
	private static class SectionPageBreakTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new SectionBreakTypePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * The one instance of this factory serves the four paragraph and style break keys.
	 */
	private static class ParPageBreakTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ParBreakTypePropertyDescriptor(id, displayName);
		}
	}

	private static class OutputControlValidityPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new OutputControlValidityPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Reached through the DuplexMode class entry; provider and element are ignored.
	 */
	private static class SectionDuplexModePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new DuplexModePropertyDescriptor(id, displayName, true);
		}
	}

	private static class SectionPageSizePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new PageSizePropertyDescriptor(id, displayName);
		}
	}

	private static class SectionPageSidePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new PageSidePropertyDescriptor(id, displayName);
		}
	}

	private static class WatermarkPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			// Dereferences syntaxProvider and its model properties without checks, so a null
			// provider or null model properties raises NullPointerException. The project is read
			// again on every call.
			return new WatermarkPropertyDescriptor(id, displayName, syntaxProvider.getModelProperties().getProject());
		}
	}

	private static class BrushStylePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BrushStylePropertyDescriptor(id, displayName);
		}
	}

	private static class BulletTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BulletTypePropertyDescriptor(id, displayName);
		}
	}

	private static class BulletValuePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new BulletValuePropertyDescriptor(id, displayName);
		}
	}

	private static class CharacterPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new CharacterPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Holds two option flags fixed at construction and copies them into each
	 * ColorPropertyDescriptor. The class table uses (false, false) and every keyed background
	 * color uses (false, true); no registration here sets the default option.
	 */
	private static class ColorPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		private boolean mShowDefaultColorOption;
		private boolean mShowNoneColorOption;

		public ColorPropertyDescriptorFactory(boolean showDefaultColorOption, boolean showNoneColorOption)
		{
			mShowDefaultColorOption = showDefaultColorOption;
			mShowNoneColorOption = showNoneColorOption;
		}

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ColorPropertyDescriptor(id, displayName, mShowDefaultColorOption, mShowNoneColorOption);
		}
	}

	private static class ColorValuesPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			// Unlike the single Color descriptor, which gets only the option flags, this one
			// receives the syntax element itself.
			return new ColorValuesPropertyDescriptor(id, displayName, syntaxElement);
		}
	}

	private static class CommandNewInsertPositionOptionPropertyDescriptorFactory implements
			IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new CommandNewInsertPositionOptionPropertyDescriptor(id, displayName);
		}
	}

	private static class ConditionPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ConditionPropertyDescriptor(id, displayName);
		}
	}

	private static class DecimalSeparatorValuesPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new DecimalSeparatorValuesPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * One instance is built per use of a ResultType: four here, for string, documentName, header
	 * and footer. The result type is fixed for the life of the factory.
	 */
	private static class ModelnamePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		private final ResourceNamePropertyDescriptor.ResultType mResultType;

		public ModelnamePropertyDescriptorFactory(ResourceNamePropertyDescriptor.ResultType resultType)
		{
			mResultType = resultType;
		}

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			// Needs a non-null syntaxProvider with non-null model properties, since both are
			// dereferenced to get the project. The resource type is MODEL whatever mResultType is.
			return new ResourceNamePropertyDescriptor(id, displayName, mResultType, syntaxProvider
					.getModelProperties().getProject(), WorkbenchResourceType.MODEL);
		}
	}

	/**
	 * Bounds and default are fixed at construction and copied into each DoublePropertyDescriptor.
	 * The class table uses only the no-argument constructor.
	 */
	private static class DoublePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		private final double mMin;
		private final double mMax;
		private final double mDefault;

		public DoublePropertyDescriptorFactory()
		{
			// -Double.MAX_VALUE is the lowest finite double. Double.MIN_VALUE is the smallest
			// positive double, about 4.9e-324, so the default argument is a tiny positive number,
			// not a large negative one.
			this(-Double.MAX_VALUE, Double.MAX_VALUE, Double.MIN_VALUE);
		}

		public DoublePropertyDescriptorFactory(double min, double max, double defaultValue)
		{
			mMin = min;
			mMax = max;
			mDefault = defaultValue;
		}

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new DoublePropertyDescriptor(id, displayName, mMin, mMax, true, mDefault);
		}
	}

	/**
	 * Used only for AtomFonSyntax.lineSpacing. It builds FontLinespacingPropertyDescriptor, a
	 * different type from the one LineSpacing values get by class.
	 */
	private static class FontLineSpacingPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new FontLinespacingPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Used only for AtomFonSyntax.fontName. Other string properties get the plain string
	 * descriptor.
	 */
	private static class FontNamePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new FontNamePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Reached through the FontInformation class entry.
	 */
	private static class FontPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new FontPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Reached through the GraphicsBulletType class entry; BulletType values use
	 * BulletTypePropertyDescriptorFactory instead.
	 */
	private static class GraphicBulletTypeDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new GraphicBulletTypePropertyDescriptor(id, displayName);
		}
	}

	private static class CaseCorrectionPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new CaseCorrectionPropertyDescriptor(id, displayName);
		}
	}

	private static class OnOffTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new OnOffTypePropertyDescriptor(id, displayName);
		}
	}

	private static class ElementRoleTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			// The command kind comes from getMTextCommand. It is null for any element type that
			// method does not list, and for a null element.
			return new ElementRoleTypePropertyDescriptor(id, displayName, getMTextCommand(syntaxElement));
		}
	}

	private static class HorizontalAnchorPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new HorizontalAnchorPropertyDescriptor(id, displayName);
		}
	}

	private static class WatermarkLayerTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		@Override
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new WatermarkLayerTypePropertyDescriptor(id, displayName);
		}
	}

	private static class NoteTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new NoteTypePropertyDescriptor(id, displayName);
		}
	}

	private static class OverflowTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new OverflowTypePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Chooses the anchor list from the element type on each call. An AtomTextFrameSyntax gets
	 * null, ABSOLUTE, ABSOLUTE_BASELINE and RELATIVE, with no deprecated set. Any other element
	 * gets null, ABSOLUTE, RELATIVE_TOP and RELATIVE, with RELATIVE marked deprecated. A null
	 * element counts as "other", since instanceof is false for null.
	 */
	private static class VerticalAnchorPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			boolean textframe = syntaxElement instanceof AtomTextFrameSyntax;
			Anchor.Vertical[] values = textframe ? TEXTFRAME_VERTICAL_ANCHOR_VALUES : IMAGE_VERTICAL_ANCHOR_VALUES;
			// Text frames get a null set, not an empty one, so the descriptor must accept null
			// here.
			Set<Anchor.Vertical> deprecated = textframe ? null : DEPRECATED_VERTICAL_IMAGE_ANCHORS;
			return new VerticalAnchorPropertyDescriptor(id, displayName, values, deprecated);
		}
	}

	private static class VerticalAlignmentPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new VerticalAlignmentPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Used only for the AtomSectionSyntax.paperSource key.
	 */
	private static class PaperSourcePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new PaperSourcePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Used only for the AtomSectionSyntax.outputTray key.
	 */
	private static class OutputTrayPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new OutputTrayPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Maps an element to the command kind that ElementRoleTypePropertyDescriptorFactory passes on.
	 * The checks run top to bottom and the first match wins. Image, GrfMGraf and OclBarBegin
	 * elements all map to IMAGE, and tables, rows and cells map to their own kinds.
	 */
	private static MTextCommand getMTextCommand(ISyntaxElement syntaxElement)
	{
		if (syntaxElement instanceof AtomTextFrameSyntax)
			return MTextCommand.TEXTFRAME;
		else if (syntaxElement instanceof AtomParSyntax)
			return MTextCommand.PAR;
		else if (syntaxElement instanceof AtomImageSyntax || syntaxElement instanceof AtomGrfMGrafSyntax
				|| syntaxElement instanceof AtomOclBarBeginSyntax)
		{
			return MTextCommand.IMAGE;
		}
		else if (syntaxElement instanceof AtomSectionSyntax)
			return MTextCommand.SECTION;
		else if (syntaxElement instanceof AtomTableSyntax)
			return MTextCommand.TABLE;
		else if (syntaxElement instanceof AtomTableRowSyntax)
			return MTextCommand.ROW;
		else if (syntaxElement instanceof AtomTableCellSyntax)
			return MTextCommand.CELL;
		// Reached for any type not listed above and for null, so callers get null rather than an
		// exception.
		return null;
	}

	/**
	 * Bounds and default are fixed at construction and copied into each IntegerPropertyDescriptor.
	 * Two configurations exist here: the full int range for int and Integer, and 0 to
	 * Integer.MAX_VALUE with default -1 for table row and column counts.
	 */
	private static class IntegerPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		private final int mMin;
		private final int mMax;
		private final int mDefault;

		public IntegerPropertyDescriptorFactory()
		{
			// Full int range. The default argument equals the minimum, Integer.MIN_VALUE.
			this(Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE);
		}

		public IntegerPropertyDescriptorFactory(int min, int max, int defaultValue)
		{
			mMin = min;
			mMax = max;
			mDefault = defaultValue;
		}

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new IntegerPropertyDescriptor(id, displayName, mMin, mMax, true, mDefault);
		}
	}

	private static class LocalePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new LocalePropertyDescriptor(id, displayName);
		}
	}

	private static class ParagraphAlignPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ParagraphAlignPropertyDescriptor(id, displayName);
		}
	}

	private static class ImageWrapPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ImageWrapPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Template for factories that need style context. createPropertyDescriptor gathers the
	 * document root, the test document syntax and the project from the provider, then hands them
	 * to createDescriptor. Each of the three is null when it cannot be found, so subclasses must
	 * accept null for any of them.
	 */
	private static abstract class AbstractStyleListPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			MTextDocumentSyntax testDocumentSyntax = null;
			ISyntaxElement modelRoot = null;
			IProject project = null;
			// A null provider leaves all three values null instead of failing.
			if (syntaxProvider != null)
			{
				modelRoot = syntaxProvider.getRootElement();
				ResourceProperties modelProperties = syntaxProvider.getModelProperties();
				// Model properties are checked separately. A provider with a root but no
				// properties still yields modelRoot, while project and test document stay null.
				if (modelProperties != null)
				{
					// getTestDocumentSyntax returns null when the properties cannot supply a test
					// document or reading one fails.
					testDocumentSyntax = getTestDocumentSyntax(modelProperties);
					project = modelProperties.getProject();
				}
			}
			return createDescriptor(id, displayName, testDocumentSyntax, modelRoot, project);
		}

		/**
		 * Package-private hook. It receives only the values gathered above, not the provider or
		 * the syntax element.
		 */
		abstract IPropertyDescriptor createDescriptor(Object id, String displayName,
				MTextDocumentSyntax testDocumentSyntax, ISyntaxElement modelRoot, IProject project);
	}

	/**
	 * Builds ParagraphStylePropertyDescriptor with false as its last argument.
	 * LayoutParentStylePropertyDescriptorFactory builds the same type with true, and the two
	 * differ in nothing else.
	 */
	private static class ParagraphStylePropertyDescriptorFactory extends AbstractStyleListPropertyDescriptorFactory
			implements IPropertyDescriptorFactory
	{
		IPropertyDescriptor createDescriptor(Object id, String displayName,
				MTextDocumentSyntax testDocumentSyntax, ISyntaxElement modelRoot, IProject project)
		{
			return new ParagraphStylePropertyDescriptor(id, displayName, project, modelRoot,
					testDocumentSyntax, false);
		}
	}

	/**
	 * Used only for the AtomLayoutSyntax.parentLayout key.
	 */
	private static class LayoutParentStylePropertyDescriptorFactory extends AbstractStyleListPropertyDescriptorFactory
			implements IPropertyDescriptorFactory
	{
		IPropertyDescriptor createDescriptor(Object id, String displayName,
				MTextDocumentSyntax testDocumentSyntax, ISyntaxElement modelRoot, IProject project)
		{
			return new ParagraphStylePropertyDescriptor(id, displayName, project, modelRoot,
					testDocumentSyntax, true);
		}
	}

	private static class DataProviderNamePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			// Passes null as the third argument and the element's parent as the fourth. The parent
			// lookup dereferences syntaxElement, so a null element raises NullPointerException
			// here.
			return new DataProviderNamePropertyDescriptor(id, displayName, null, syntaxElement.getParent());
		}
	}

	/**
	 * Serves applyChanges of the text field, checkbox, combobox and radio button form fields, with
	 * one instance per entry.
	 */
	private static class ApplyChangesPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new ApplyChangesPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Used only for the text field alignment key.
	 */
	private static class AlignmentPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new AlignmentPropertyDescriptor(id, displayName);
		}
	}

	private static class SpaceResolutionPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new SpaceResolutionPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Builds the table column style descriptor from the same project, root and test document as
	 * the style list factories. It also passes the table element itself, which
	 * AbstractStyleListPropertyDescriptorFactory.createDescriptor does not receive.
	 */
	private static class ColumnStylesPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			MTextDocumentSyntax testDocumentSyntax = null;
			ISyntaxElement modelRoot = null;
			IProject project = null;
			if (syntaxProvider != null)
			{
				// Unlike the abstract style factory, model properties are not checked for null
				// here. getTestDocumentSyntax returns null for null properties, but getProject()
				// is then called on them directly, so a non-null provider must also supply
				// non-null model properties.
				ResourceProperties modelProperties = syntaxProvider.getModelProperties();
				testDocumentSyntax = getTestDocumentSyntax(modelProperties);
				modelRoot = syntaxProvider.getRootElement();
				project = modelProperties.getProject();
			}
			return new ColumnStylesPropertyDescriptor(id, displayName, project, modelRoot, testDocumentSyntax,
					syntaxElement);
		}
	}

	private static class StringPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			// Shared descriptor type for both String and StringValues values.
			return new StringPropertyDescriptor(id, displayName);
		}
	}

	private static class PageRangePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new PageRangePropertyDescriptor(id, displayName);
		}
	}

	private static class LineSpacingPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new LineSpacingPropertyDescriptor(id, displayName);
		}
	}

	private static class TabStopListPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new TabStopListPropertyDescriptor(id, displayName);
		}
	}

	private static class TableBorderStylePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new TableBorderStylePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * <code>ResourceBundleStringPropertyDescriptorFactory</code> implements a PropertyDescriptorFactory for
	 * translatable string values, represented as ResourceBundleString.<br>
	 * 
	 */
	static class ResourceBundleStringPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		/**
		 * Private, yet the enclosing class can still call it, as the static initializer does.
		 * Other classes in the package can see the class but cannot construct it.
		 */
		private ResourceBundleStringPropertyDescriptorFactory()
		{
		}

		/**
		 * Creates a property descriptor with {@link ResourceBundleStringPropertyDescriptor}, or returns
		 * <code>null</code> if no document root is available.
		 */
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, final ISyntaxElement syntaxElement)
		{
			// A null provider, or a provider with no root element, leads to the null return below.
			ISyntaxElement rootElement = syntaxProvider == null ? null : syntaxProvider.getRootElement();
			// Both the root element and its own root must exist. That inner root is cast to
			// MTextDocumentSyntax, so a root of any other type raises ClassCastException.
			if (rootElement != null && rootElement.getRoot() != null)
			{
				MTextDocumentSyntax mTextDocumentSyntax = (MTextDocumentSyntax) rootElement.getRoot();
				// The anonymous helper reads and writes the property on syntaxElement, not on the
				// root. Its propertyName field is set while the helper is built, inside this call.
				// An id of 'par#message' gives 'message'. An id without '#' puts index 1 outside
				// the split array and throws ArrayIndexOutOfBoundsException. With more than one
				// '#', only the second segment is used.
				return new ResourceBundleStringPropertyDescriptor(id, displayName,
						mTextDocumentSyntax.getDocumentName(), new IResourceBundleStringEditorHelper() {
							// the id has the form 'syntaxid#property'
							String propertyName = id.toString().split("#")[1];

							public String getFreeTranslationResourceKey()
							{
								// Asks the plug-in for the key on every call, based on the
								// element's root at that moment rather than the root seen when the
								// descriptor was built.
								return CommonPlugin.getInstance().getFreeTranslationResourceKey(
										syntaxElement.getRoot());
							}

							public void setDefaultLanguageValue(String value)
							{
								// Stores the default-language text straight into the element's
								// property under propertyName, with no conversion.
								syntaxElement.setPropertyValue(propertyName, value);
							}

							public String getDefaultLanguageValue()
							{
								// Converts the stored value with toString and returns an empty
								// string when the property is unset, so this method never returns
								// null.
								Object value = syntaxElement.getPropertyValue(propertyName);
								if (value != null)
									return value.toString();
								return "";
							}

							public Locale getCurrentLocale()
							{
								// Always returns null; the helper reports no current locale.
								return null;
							}

							public List<Locale> getAvailableTranslations(DocumentName documentName)
									throws CoreException
							{
								// Delegates to the plug-in and lets its CoreException reach the
								// caller.
								return CommonPlugin.getInstance().getAllTranslations(documentName);
							}
						}, true);
			}
			// Reached when no document root is available; this property then gets no descriptor.
			return null;
		}

	}

	private static class UnitValuePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new UnitValuePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Passes false and the element. StyleColumnLeftsPropertyDescriptorFactory is the same except
	 * that it passes true.
	 */
	private static class UnitValuesPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new UnitValuesPropertyDescriptor(id, displayName, false, syntaxElement);
		}
	}

	/**
	 * Used only for the AtomSectionSyntax.columnLefts key.
	 */
	private static class StyleColumnLeftsPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{

		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new UnitValuesPropertyDescriptor(id, displayName, true, syntaxElement);
		}
	}

	/**
	 * Reached through the VariableName class entry; it builds a VariablePropertyDescriptor.
	 */
	private static class VariableNamePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new VariablePropertyDescriptor(id, displayName);
		}
	}

	private static class SectionLayoutPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{

		/**
		 * Gathers the same project, root and test document as the style list factories, but builds
		 * a SectionLayoutPropertyDescriptor instead.
		 */
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			MTextDocumentSyntax testDocumentSyntax = null;
			ISyntaxElement modelRoot = null;
			IProject project = null;
			if (syntaxProvider != null)
			{
				// As in ColumnStylesPropertyDescriptorFactory, model properties are used without a
				// null check, so a non-null provider must supply them.
				ResourceProperties modelProperties = syntaxProvider.getModelProperties();
				testDocumentSyntax = getTestDocumentSyntax(modelProperties);
				modelRoot = syntaxProvider.getRootElement();
				project = modelProperties.getProject();
			}
			return new SectionLayoutPropertyDescriptor(id, displayName, project, modelRoot, testDocumentSyntax);
		}
	}

	private static class NoteSeparatorPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new NoteSeparatorPropertyDescriptor(id, displayName);
		}
	}

	private static class MTextModelSingletonTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new MTextModelSingletonTypePropertyDescriptor(id, displayName);
		}
	}

	private static class MTextModelTypePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new MTextModelTypePropertyDescriptor(id, displayName);
		}
	}

	private static class LinkStylePropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new LinkStylePropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Last of the class-table factories; provider and element are ignored.
	 */
	private static class FormFieldEventPropertyDescriptorFactory implements IPropertyDescriptorFactory
	{
		public IPropertyDescriptor createPropertyDescriptor(IModelProvider syntaxProvider, Object id,
				String displayName, ISyntaxElement syntaxElement)
		{
			return new FormFieldEventPropertyDescriptor(id, displayName);
		}
	}

	/**
	 * Gets the TestDocumentSyntax from specified ModelResourceProperties.
	 * 
	 * @param modelProperties
	 *            - the ModelResourceProperties
	 * @return the TestDocumentSyntax, or <code>null</code> if none is available or it cannot be read
	 */
	private static MTextDocumentSyntax getTestDocumentSyntax(ResourceProperties modelProperties)
	{
		// Only properties that implement TestDocumentSyntaxProvider can supply a test document.
		// Any other implementation, or null, yields null without touching the plug-in.
		if (modelProperties instanceof TestDocumentSyntaxProvider)
		{
			// The syntax analysis helper comes from the plug-in singleton and is handed to the
			// provider when it builds the test document.
			SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
			try
			{
				TestDocumentSyntaxProvider provider = (TestDocumentSyntaxProvider) modelProperties;
				return provider.getTestDocumentSyntax(helper, false);
			}
			catch (IOException e)
			{
				// A read failure gives null, the same result as having no test document, so
				// callers cannot tell the two cases apart.
				return null;
			}
		}
		return null;
	}
}
