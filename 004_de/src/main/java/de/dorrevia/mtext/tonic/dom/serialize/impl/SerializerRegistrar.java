/*
 * Fills a SerializerRegistry with one serializer factory for each model class under the dom
 * package, keyed by that model's Class object. The single register method makes 225 independent
 * calls. Each call pairs a class literal with a freshly constructed nested Factory of the matching
 * serializer. The class keeps no fields and no other state, so calling register again repeats
 * every call against whatever registry is passed in. The caller owns the registry and decides when
 * register runs.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.serialize.impl.additional.ImageDetailsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.additional.ImageMetadataSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.additional.PagesSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.annotations.AnnotationEndSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.annotations.AnnotationStartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.annotations.AnnotationsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.annotations.MessageSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.annotations.RepliesSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.element.TreePositionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.ContainerExtensionDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.ContainerExtensionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.DocumentExtensionDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.DocumentExtensionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.ParExtensionDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.ParExtensionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.RowExtensionDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.RowExtensionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.SectionExtensionDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.SectionExtensionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.TableExtensionDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.extensions.TableExtensionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.MarkerNumberingRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.MarkerPageRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.MarkerRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.MarkerSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.NoteRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.NoteSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.PageCountSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.marker.PageNumberSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.KeySerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.OutputSettingsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.ReplaceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.TargetParamDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.TargetParamSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.TargetSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.oms.UserDataSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ComplexOperationDataSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ElementDeleteSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ElementInsertSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ElementMoveOutSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ElementMoveSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ElementMoveToPositionOrAddSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ReplaceParamDefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.ReplacePartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SetPropertySerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanDataResolveSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanDeleteEndSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanDeleteTextSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanItemCopySerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanItemInsertSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanItemMoveSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanItemVerticalMoveSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanItemWrapToMarkerSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data.SpanModifyTextSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ContainerPartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ContainerPartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.DocumentPartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.DocumentPartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ForEachMarkerSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ForEachSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ModificationRightSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ModificationRightsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ParPartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ParPartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ResolvedForEachSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.RootPartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.RootPartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.RowPartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.RowPartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.SectionPartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.SectionPartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.TablePartInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.TablePartSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.VisibleIfMarkerSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.ContainerPartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.DataUriSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.DocumentPartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.FallbackContentSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.ParPartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.ParamSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.RowPartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.SectionPartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref.TablePartRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.ContainerPartSelectorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.DocumentPartSelectorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.ParPartSelectorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.RowPartSelectorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.SectionPartSelectorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.part.selector.TablePartSelectorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.pdf.PDFFormEventsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.pdf.PDFRadioGroupSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AttachmentSectionStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.AttachmentSectionStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.CellStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.CellStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ColumnStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ColumnStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ConstantsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ContainerStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ContainerStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.DocumentStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.DynamicStyleRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.EndnoteContainerStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.EndnoteContainerStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.FootnoteContainerStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.FootnoteContainerStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.HTMLEventSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.HTMLEventsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ImageStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ImageStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineFieldStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineFieldStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineImageStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineImageStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineLabelContainerStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineLabelContainerStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlinePushButtonStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlinePushButtonStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineRadioButtonStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineRadioButtonStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineSignatureStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.InlineSignatureStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.NoteStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.NoteStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.NumberingStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.NumberingStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.OptionalContainerStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.OptionalContainerStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.PDFFormEventsStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.PDFRadioGroupStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.PDFRadioGroupStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ParStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.ParStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.RowStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.RowStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.SectionStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.SpanStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.SpanStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.StaticContainerStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.StaticContainerStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.StyleCollectionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.TableFooterStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.TableFooterStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.TableHeaderStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.TableHeaderStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.TableStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.TableStyleVariantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.BordersSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.ColumnDefinitionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.ColumnRuleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.ColumnsDefinitionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.DecimalFormatSymbolsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.FontFamilySerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.IndentsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.InlineImageParamSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.InlineImageParamsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.LineSpacingSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.LineStyleSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.PageLayoutSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.PageLayoutsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.PageSizeSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.ReferenceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.RegionAnchorSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.RegionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.ResponsiveLayoutRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.SpacingSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.TabSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.TabsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.BaseFontSizeConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.CharHeightConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.ColorConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.ColumnWidthConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.ElementSizeConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.FontSizeConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.FontStyleValueConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.constants.UnitValueConstantSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.ImageDefinitionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.LevelSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.LevelsSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.NumberingRefSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.SymbolDefinitionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering.TextDefinitionSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.ActionLinkSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.ContentLinkSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.FieldSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.GroupSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.GuideContributionInstanceSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.GuideFolderSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.UIContributionContainerSerializer;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ui.UIContributionSerializer;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Implements the project's registrar interface, which shares its simple name with this class, so
 * the implements clause must spell that interface fully qualified; importing it by simple name
 * would clash with the class being declared. The class has no fields and only the default
 * constructor Java supplies, so every instance behaves the same. The annotation comes from the
 * project's shared service utilities, and its effect is defined there.
 */
@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

	/**
	 * Registers every model-to-factory pair in one straight run with no branches or loops, so each
	 * pair is attempted once per call. The registry must not be null: the first call on it would
	 * throw NullPointerException before anything is registered. If any call throws, the pairs
	 * above it have already been handed over and the ones below it are never reached, so
	 * registration can end part way. Each line builds its own factory object, so two calls to
	 * register hand over different factory instances for the same class.
	 */
	@Override
	public void register(SerializerRegistry registry) {
		// Every line has the same shape, traced here. The first argument is the model's class
		// literal, a constant Class object. The second is a new instance of the nested type
		// Factory inside the serializer whose simple name is the model's simple name plus
		// Serializer, so ImageDetails pairs with ImageDetailsSerializer.Factory. A nested type
		// created with new from outside its owner like this needs no enclosing instance. The
		// serializer sits in the impl subpackage that mirrors the model's package, here
		// additional. The pairing rests on this line alone; nothing in this method checks that the
		// factory suits the class.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.additional.ImageDetails.class, new ImageDetailsSerializer.Factory());
		// Lines are kept in case-insensitive alphabetical order of the model's qualified name
		// below the dom package. ImageMetadata follows ImageDetails because, after the shared
		// prefix image, d sorts before m. This order drives no logic in this method; it only tells
		// a maintainer where a new pair belongs.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.additional.ImageMetadata.class, new ImageMetadataSerializer.Factory());
		// Pages is the last entry of the additional package, so the annotations package starts on
		// the next line. A new model type in additional goes before or after this line according
		// to its name.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.additional.Pages.class, new PagesSerializer.Factory());
		// The annotations group is sorted with case ignored and shorter prefixes first.
		// AnnotationEnd and Annotations match up to annotation, then e sorts before s. Annotations
		// is a whole prefix of AnnotationStart, so it comes between the two.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.annotations.AnnotationEnd.class, new AnnotationEndSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.annotations.Annotations.class, new AnnotationsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart.class, new AnnotationStartSerializer.Factory());
		// Message and Replies complete the annotations group, and their serializers come from the
		// annotations subpackage of impl, like every entry in the group.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.annotations.Message.class, new MessageSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.annotations.Replies.class, new RepliesSerializer.Factory());
		// From here on, model types that sit directly in the dom package are mixed in with the
		// subpackages, because the sort uses the qualified name with case ignored.
		// AttachmentSection follows annotations.Replies because t, its second letter, sorts after
		// n. Serializers for these direct dom types, such as AttachmentSectionSerializer, are not
		// imported, so their simple names resolve from this class's own impl package. This is the
		// one place where the package mirror drops a level.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.AttachmentSection.class, new AttachmentSectionSerializer.Factory());
		// Cell and Column sort after AttachmentSection because c follows a. Because their
		// serializers sit in this same package, a new direct dom type whose serializer also sits
		// here needs only a new line, not an import.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Cell.class, new CellSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Column.class, new ColumnSerializer.Factory());
		// Model classes are written fully qualified on every line, so the file imports no dom
		// types at all. The qualified name on each line shows directly which model package an
		// entry belongs to.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Comment.class, new CommentSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Container.class, new ContainerSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Data.class, new DataSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Document.class, new DocumentSerializer.Factory());
		// element.TreePosition falls between Document and EndnoteContainer because el sorts after
		// do and before en. Its serializer comes from the mirrored impl.element subpackage through
		// its import.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.element.TreePosition.class, new TreePositionSerializer.Factory());
		// EndnoteContainer, a direct dom type, comes after element.TreePosition because en sorts
		// after el. It comes before the extensions group because n sorts before x.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.EndnoteContainer.class, new EndnoteContainerSerializer.Factory());
		// The twelve extensions entries alternate between an extension type and its Def type on
		// the next line. A name that is a whole prefix of another sorts first, so
		// ContainerExtension precedes ContainerExtensionDef. Each of the two needs its own line
		// and its own factory.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.ContainerExtension.class, new ContainerExtensionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.ContainerExtensionDef.class, new ContainerExtensionDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.DocumentExtension.class, new DocumentExtensionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.DocumentExtensionDef.class, new DocumentExtensionDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.ParExtension.class, new ParExtensionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef.class, new ParExtensionDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.RowExtension.class, new RowExtensionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.RowExtensionDef.class, new RowExtensionDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.SectionExtension.class, new SectionExtensionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.SectionExtensionDef.class, new SectionExtensionDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.TableExtension.class, new TableExtensionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef.class, new TableExtensionDefSerializer.Factory());
		// FootnoteContainer sorts after extensions because f follows e. It sorts before
		// ForeignNamespaceObject because o, in foot, sorts before r, in fore. A direct dom type
		// named Footer would go above this line, since foote sorts before footn.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.FootnoteContainer.class, new FootnoteContainerSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ForeignNamespaceObject.class, new ForeignNamespaceObjectSerializer.Factory());
		// Image and the six Inline types after it are direct dom types, so their serializers
		// resolve from this package without imports. InlineField, InlineImage,
		// InlineLabelContainer, InlinePushButton, InlineRadioButton and InlineSignature are
		// ordered by the letter after inline.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Image.class, new ImageSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.InlineField.class, new InlineFieldSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.InlineImage.class, new InlineImageSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.InlineLabelContainer.class, new InlineLabelContainerSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.InlinePushButton.class, new InlinePushButtonSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.InlineRadioButton.class, new InlineRadioButtonSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.InlineSignature.class, new InlineSignatureSerializer.Factory());
		// The marker group begins after InlineSignature because m follows i. Marker comes first,
		// then MarkerNumberingRef, MarkerPageRef and MarkerRef: after the prefix marker, n, p and
		// r decide the order. The bare Marker is a prefix of all three, so it leads.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.Marker.class, new MarkerSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef.class, new MarkerNumberingRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef.class, new MarkerPageRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.MarkerRef.class, new MarkerRefSerializer.Factory());
		// Note and NoteRef, then PageCount and PageNumber, finish the marker group. Their
		// serializers come from impl.marker through imports, so a new marker type needs both an
		// import and a line here.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.Note.class, new NoteSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.NoteRef.class, new NoteRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.PageCount.class, new PageCountSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.marker.PageNumber.class, new PageNumberSerializer.Factory());
		// Numbering is a direct dom type placed between the marker and oms groups by the same
		// sort. It is a different class from NumberingStyle and from the numbering proptypes
		// further down, and each of those has its own registration.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Numbering.class, new NumberingSerializer.Factory());
		// The oms group runs from Key to UserData, seven entries whose serializers come from
		// impl.oms. oms.OutputSettings here is a different class from the direct dom type
		// OutputSettingsRef registered further down.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.Key.class, new KeySerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.OutputSettings.class, new OutputSettingsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.Replace.class, new ReplaceSerializer.Factory());
		// Target, TargetParam and TargetParamDef show the prefix rule again: each is a prefix of
		// the next. Each gets its own factory object, and no line shares one with another line.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.Target.class, new TargetSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.TargetParam.class, new TargetParamSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.TargetParamDef.class, new TargetParamDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.oms.UserData.class, new UserDataSerializer.Factory());
		// The operation.data group is the longest run from a single subpackage: eighteen entries
		// from ComplexOperationData to SpanModifyText. The model types and their serializers both
		// sit two levels deep, in operation.data, and the serializer imports mirror that path
		// exactly.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ComplexOperationData.class, new ComplexOperationDataSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ElementDelete.class, new ElementDeleteSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ElementInsert.class, new ElementInsertSerializer.Factory());
		// ElementMove, ElementMoveOut and ElementMoveToPositionOrAdd are three separate model
		// classes. The shortest name leads, and between the other two o sorts before t.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ElementMove.class, new ElementMoveSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveOut.class, new ElementMoveOutSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveToPositionOrAdd.class, new ElementMoveToPositionOrAddSerializer.Factory());
		// ReplaceParamDef precedes ReplacePartRef because, after the shared prefix replacepar, a
		// sorts before t.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ReplaceParamDef.class, new ReplaceParamDefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.ReplacePartRef.class, new ReplacePartRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SetProperty.class, new SetPropertySerializer.Factory());
		// The Span entries are ordered by the word after span: data, delete, item, then modify.
		// Within delete, end comes before text; within item the order is copy, insert, move,
		// verticalmove, wraptomarker.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanDataResolve.class, new SpanDataResolveSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteEnd.class, new SpanDeleteEndSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteText.class, new SpanDeleteTextSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanItemCopy.class, new SpanItemCopySerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanItemInsert.class, new SpanItemInsertSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanItemMove.class, new SpanItemMoveSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanItemVerticalMove.class, new SpanItemVerticalMoveSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanItemWrapToMarker.class, new SpanItemWrapToMarkerSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.operation.data.SpanModifyText.class, new SpanModifyTextSerializer.Factory());
		// OptionalContainer, a direct dom type, follows operation.data because, after op, t sorts
		// after e. OutputSettingsRef comes next, with its serializer from this package.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.OptionalContainer.class, new OptionalContainerSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.OutputSettingsRef.class, new OutputSettingsRefSerializer.Factory());
		// Par precedes the part group because par is a whole prefix of part, and a whole prefix
		// sorts first.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Par.class, new ParSerializer.Factory());
		// The part group pairs each part type with its Instance type. ContainerPart, DocumentPart
		// and ParPart, and later RootPart, RowPart, SectionPart and TablePart, each fill two
		// adjacent lines, with the bare name first by the prefix rule. ForEach, ModificationRight
		// and their related types sit between these pairs in sorted order.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ContainerPart.class, new ContainerPartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance.class, new ContainerPartInstanceSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.DocumentPart.class, new DocumentPartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance.class, new DocumentPartInstanceSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ForEach.class, new ForEachSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ForEachMarker.class, new ForEachMarkerSerializer.Factory());
		// ModificationRight and ModificationRights differ only by the final s, and each has its
		// own serializer and factory. The singular comes first because it is a prefix of the
		// plural.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ModificationRight.class, new ModificationRightSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ModificationRights.class, new ModificationRightsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ParPart.class, new ParPartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ParPartInstance.class, new ParPartInstanceSerializer.Factory());
		// The part.ref group sits inside the part group's sorted run. ref sorts after
		// parpartinstance because p precedes r, and before resolvedforeach because f precedes s.
		// Its serializers come from impl.part.ref through the imports.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef.class, new ContainerPartRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.DataUri.class, new DataUriSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef.class, new DocumentPartRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.FallbackContent.class, new FallbackContentSerializer.Factory());
		// Param precedes ParPartRef because, after par, a sorts before p. The sort runs on the
		// whole lowercased name, not on word boundaries.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.Param.class, new ParamSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef.class, new ParPartRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.RowPartRef.class, new RowPartRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef.class, new SectionPartRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef.class, new TablePartRefSerializer.Factory());
		// ResolvedForEach belongs to part, not part.ref, even though it sits right after
		// TablePartRef. Its model lives in dom.part and its serializer in impl.part, as the import
		// shows.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.ResolvedForEach.class, new ResolvedForEachSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.RootPart.class, new RootPartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.RootPartInstance.class, new RootPartInstanceSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.RowPart.class, new RowPartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.RowPartInstance.class, new RowPartInstanceSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.SectionPart.class, new SectionPartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.SectionPartInstance.class, new SectionPartInstanceSerializer.Factory());
		// The part.selector group has six entries, one for each part kind. It comes after
		// SectionPartInstance because sec sorts before sel. The TablePart pair resumes after it,
		// since selector sorts before tablepart.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.selector.ContainerPartSelector.class, new ContainerPartSelectorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.selector.DocumentPartSelector.class, new DocumentPartSelectorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector.class, new ParPartSelectorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.selector.RowPartSelector.class, new RowPartSelectorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.selector.SectionPartSelector.class, new SectionPartSelectorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.selector.TablePartSelector.class, new TablePartSelectorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.TablePart.class, new TablePartSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.TablePartInstance.class, new TablePartInstanceSerializer.Factory());
		// VisibleIfMarker closes the part group. pdf follows because, after p, a sorts before d.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker.class, new VisibleIfMarkerSerializer.Factory());
		// The two dom.pdf types, PDFFormEvents and PDFRadioGroup, are followed by the direct dom
		// types PDFFormField and PDFFormFieldMapping. Comparing pdf.pdfradiogroup with
		// pdfformfield, the dot after pdf sorts before f, so every pdf subpackage entry comes
		// first.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.pdf.PDFFormEvents.class, new PDFFormEventsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup.class, new PDFRadioGroupSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.PDFFormField.class, new PDFFormFieldSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping.class, new PDFFormFieldMappingSerializer.Factory());
		// Root, Row, ScriptableLanguage, Section, Span and StaticContainer are direct dom types
		// whose serializers resolve from this package. Only the sort places them between the pdf
		// entries and the style group.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Root.class, new RootSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Row.class, new RowSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ScriptableLanguage.class, new ScriptableLanguageSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Section.class, new SectionSerializer.Factory());
		// This Span is the direct dom type. It is keyed apart from the Span-named operation.data
		// types and from SpanStyle, each of which has its own class literal and factory.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Span.class, new SpanSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.StaticContainer.class, new StaticContainerSerializer.Factory());
		// The style group is the largest, running from AttachmentSectionStyle to
		// TableStyleVariant, with the proptypes subgroup nested inside it. Most style types sit
		// right next to a Variant type with the same stem, the bare name first. Constants,
		// DocumentStyle, DynamicStyleRef, HTMLEvent, HTMLEvents, PDFFormEventsStyle, SectionStyle
		// and StyleCollection have no Variant entry here.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle.class, new AttachmentSectionStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyleVariant.class, new AttachmentSectionStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.CellStyle.class, new CellStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.CellStyleVariant.class, new CellStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ColumnStyle.class, new ColumnStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ColumnStyleVariant.class, new ColumnStyleVariantSerializer.Factory());
		// Constants sorts after ColumnStyleVariant because, after co, n follows l. The
		// proptypes.constants classes further down are separate classes with their own
		// registrations.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.Constants.class, new ConstantsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ContainerStyle.class, new ContainerStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ContainerStyleVariant.class, new ContainerStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.DocumentStyle.class, new DocumentStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef.class, new DynamicStyleRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle.class, new EndnoteContainerStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyleVariant.class, new EndnoteContainerStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle.class, new FootnoteContainerStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyleVariant.class, new FootnoteContainerStyleVariantSerializer.Factory());
		// HTMLEvent and HTMLEvents are a singular and a plural class with separate factories. The
		// sort ignores case, so HTML sorts as html: after footnote and before image.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.HTMLEvent.class, new HTMLEventSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.HTMLEvents.class, new HTMLEventsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ImageStyle.class, new ImageStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ImageStyleVariant.class, new ImageStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle.class, new InlineFieldStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineFieldStyleVariant.class, new InlineFieldStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineImageStyle.class, new InlineImageStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineImageStyleVariant.class, new InlineImageStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyle.class, new InlineLabelContainerStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineLabelContainerStyleVariant.class, new InlineLabelContainerStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle.class, new InlinePushButtonStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyleVariant.class, new InlinePushButtonStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle.class, new InlineRadioButtonStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyleVariant.class, new InlineRadioButtonStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyle.class, new InlineSignatureStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.InlineSignatureStyleVariant.class, new InlineSignatureStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.NoteStyle.class, new NoteStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.NoteStyleVariant.class, new NoteStyleVariantSerializer.Factory());
		// NumberingStyle and its variant are style classes, registered apart from dom.Numbering
		// and from the proptypes.numbering types below.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.NumberingStyle.class, new NumberingStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.NumberingStyleVariant.class, new NumberingStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle.class, new OptionalContainerStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyleVariant.class, new OptionalContainerStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ParStyle.class, new ParStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.ParStyleVariant.class, new ParStyleVariantSerializer.Factory());
		// PDFFormEventsStyle, PDFRadioGroupStyle and its variant follow ParStyleVariant because,
		// after p, a sorts before d. They are style classes, separate from the dom.pdf types
		// registered earlier with serializers from impl.pdf.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.PDFFormEventsStyle.class, new PDFFormEventsStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyle.class, new PDFRadioGroupStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.PDFRadioGroupStyleVariant.class, new PDFRadioGroupStyleVariantSerializer.Factory());
		// The proptypes subgroup starts here because pro sorts after pdf. Its serializers come
		// from impl.style.proptypes and from its constants and numbering subpackages, which are
		// nested in the run at their sorted places.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Borders.class, new BordersSerializer.Factory());
		// ColumnDefinition, ColumnRule and ColumnsDefinition are ordered by the letter after
		// column: d, then r, then s.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition.class, new ColumnDefinitionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRule.class, new ColumnRuleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition.class, new ColumnsDefinitionSerializer.Factory());
		// The eight constants entries sit between ColumnsDefinition and DecimalFormatSymbols,
		// since con sorts after col and before dec. Each constant type has its own serializer from
		// impl.style.proptypes.constants.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstant.class, new BaseFontSizeConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstant.class, new CharHeightConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstant.class, new ColorConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstant.class, new ColumnWidthConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstant.class, new ElementSizeConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstant.class, new FontSizeConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstant.class, new FontStyleValueConstantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant.class, new UnitValueConstantSerializer.Factory());
		// This DecimalFormatSymbols is the model class in dom.style.proptypes, written fully
		// qualified, and its serializer is the project's own. java.text.DecimalFormatSymbols is
		// not imported, so it plays no part on this line.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols.class, new DecimalFormatSymbolsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily.class, new FontFamilySerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Indents.class, new IndentsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam.class, new InlineImageParamSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams.class, new InlineImageParamsSerializer.Factory());
		// LineSpacing and LineStyle close the first stretch of proptypes. A proptypes type named
		// Margins would go right after LineStyle, since linestyle sorts before margins and margins
		// sorts before numbering.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing.class, new LineSpacingSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle.class, new LineStyleSerializer.Factory());
		// The numbering subgroup runs from ImageDefinition to TextDefinition, with serializers
		// from impl.style.proptypes.numbering, except for NumberingPattern a few lines down.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition.class, new ImageDefinitionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level.class, new LevelSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels.class, new LevelsSerializer.Factory());
		// NumberingPatternSerializer is not imported, unlike its numbering neighbours, so its
		// simple name resolves from this class's own impl package. If that serializer moves into
		// the numbering subpackage, this file needs a matching import or this line no longer
		// compiles.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern.class, new NumberingPatternSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef.class, new NumberingRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition.class, new SymbolDefinitionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition.class, new TextDefinitionSerializer.Factory());
		// PageLayout, PageLayouts and PageSize resume the proptypes list after the numbering
		// subgroup, since pag sorts after num.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout.class, new PageLayoutSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts.class, new PageLayoutsSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize.class, new PageSizeSerializer.Factory());
		// Reference, Region, RegionAnchor and ResponsiveLayoutRef are ordered by the letter after
		// re: f, g, s. Region leads RegionAnchor because it is a prefix of it.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Reference.class, new ReferenceSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Region.class, new RegionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor.class, new RegionAnchorSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef.class, new ResponsiveLayoutRefSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing.class, new SpacingSerializer.Factory());
		// Tab and Tabs close proptypes. The singular leads because it is a prefix of the plural,
		// the same rule that puts HTMLEvent, InlineImageParam, Level and PageLayout before their
		// plurals.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Tab.class, new TabSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs.class, new TabsSerializer.Factory());
		// RowStyle resumes the plain style types after proptypes, since r sorts after p. The
		// remaining style entries run to TableStyleVariant.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.RowStyle.class, new RowStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.RowStyleVariant.class, new RowStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.SectionStyle.class, new SectionStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.SpanStyle.class, new SpanStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.SpanStyleVariant.class, new SpanStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle.class, new StaticContainerStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.StaticContainerStyleVariant.class, new StaticContainerStyleVariantSerializer.Factory());
		// StyleCollection follows StaticContainerStyleVariant because, after st, a sorts before y.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.StyleCollection.class, new StyleCollectionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.TableFooterStyle.class, new TableFooterStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.TableFooterStyleVariant.class, new TableFooterStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle.class, new TableHeaderStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.TableHeaderStyleVariant.class, new TableHeaderStyleVariantSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.TableStyle.class, new TableStyleSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.style.TableStyleVariant.class, new TableStyleVariantSerializer.Factory());
		// Table, TableFooter and TableHeader are direct dom types whose serializers resolve from
		// this package. They follow the whole style group because t sorts after s. They are
		// different classes from the TableStyle, TableFooterStyle and TableHeaderStyle entries
		// just above.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Table.class, new TableSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.TableFooter.class, new TableFooterSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.TableHeader.class, new TableHeaderSerializer.Factory());
		// Text and Translation are the last direct dom types; the ui group follows because u sorts
		// after t.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Text.class, new TextSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.Translation.class, new TranslationSerializer.Factory());
		// The ui group has eight entries, with serializers from impl.ui. GuideContributionInstance
		// precedes GuideFolder because, after guide, c sorts before f.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.ActionLink.class, new ActionLinkSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.ContentLink.class, new ContentLinkSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.Field.class, new FieldSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.Group.class, new GroupSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.GuideContributionInstance.class, new GuideContributionInstanceSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.GuideFolder.class, new GuideFolderSerializer.Factory());
		// UIContribution precedes UIContributionContainer by the prefix rule. No code follows the
		// final call, so register returns normally once all 225 pairs have been handed to the
		// registry without an exception.
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.UIContribution.class, new UIContributionSerializer.Factory());
		registry.registerSerializerFactory(de.dorrevia.mtext.tonic.dom.ui.UIContributionContainer.class, new UIContributionContainerSerializer.Factory());
	}
}
