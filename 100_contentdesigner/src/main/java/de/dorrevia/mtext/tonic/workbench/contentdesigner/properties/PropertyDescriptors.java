/*
 * Builds, for each kind of content-model element, an ordered list of property-sheet entries. Each
 * entry pairs a category label, a Property key and a factory that later makes the Eclipse property
 * descriptor. The base class keeps the list, and subclass constructors append to it through add.
 * Because every constructor runs its superclass constructor first, a list always starts with the
 * inherited entries, headed by ELEMENT_TYPE_PROPERTY unless a constructor passes false to
 * PropertyDescriptors(boolean). Each concrete set exposes a shared INSTANCE, while static helpers
 * find a Property by name and turn enum constants into localized combo-box labels.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.dom.PDFFormFieldMapping;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationType;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperation;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;
import de.dorrevia.mtext.tonic.dom.marker.NoteType;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPosition;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScope;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.dom.part.ref.IfNotExist;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorDefault;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.workbench.common.properties.BooleanTonicPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.common.properties.DataNodeDialogObjectFilter;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * The entry list is filled by add, which is protected and so reachable from subclasses and from
 * this package; in this file every add call sits inside a constructor.
 */
public class PropertyDescriptors {
	/**
	 * These name strings are reused as the names of the matching Property objects below, so for
	 * each one the property's getName() returns exactly this string. ALTERNATE_TEXT_PROPERTY
	 * repeats the same text as a literal.
	 */
	public static final String FOR_EACH_PROPERTY_NAME = "FOR_EACH_PROPERTY";
	public static final String FOR_EACH_ALIAS_PROPERTY_NAME = "FOR_EACH_ALIAS_PROPERTY";
	public static final String VISIBLE_IF_PROPERTY_NAME = "VISIBLE_IF_PROPERTY";
	public static final String SCRIPT_PROPERTY_NAME = "SCRIPT_PROPERTY";
	public static final String PART_SCRIPT_PROPERTY_NAME = "PART_SCRIPT_PROPERTY";
	public static final String VALIDATION_PROPERTY_NAME = "VALIDATION_PROPERTY";
	public static final String OUTPUT_FORMAT_SCRIPT_PROPERTY_NAME = "OUTPUT_FORMAT_SCRIPT_PROPERTY";
	public static final String INPUT_FORMAT_SCRIPT_PROPERTY_NAME = "INPUT_FORMAT_SCRIPT_PROPERTY";
	public static final String HYPERLINK_PROPERTY_NAME = "HYPERLINK_PROPERTY";
	public static final String ALTERNATE_TEXT_PROPERTY_NAME = "ALTERNATE_TEXT_PROPERTY";
	public static final String SWITCH_PROPERTY_NAME = "SWITCH_PROPERTY";
	public static final String CASE_PROPERTY_NAME = "CASE_PROPERTY";
	public static final String COLSPAN_PROPERTY_NAME = "COLSPAN_PROPERTY";
	public static final String ROWSPAN_PROPERTY_NAME = "ROWSPAN_PROPERTY";
	public static final String MODIFICATION_RIGHTS_ALLOWED_NAME = "MODIFICATION_RIGHTS_ALLOWED";
	public static final String MODIFICATION_RIGHTS_DENIED_NAME = "MODIFICATION_RIGHTS_DENIED";

	/**
	 * Category labels are fetched through Messages once, while the outer class initializes, and
	 * being final they keep that text for the run. Each key is "PropertyDescriptors." plus the
	 * category suffix, the same prefix getPropertyMessageKey uses for property labels.
	 */
	public static final String CATEGORY_BASIC = Messages.getString("PropertyDescriptors.CATEGORY_BASIC");
	public static final String CATEGORY_LOGIC = Messages.getString("PropertyDescriptors.CATEGORY_LOGIC");
	public static final String CATEGORY_FORMAT = Messages.getString("PropertyDescriptors.CATEGORY_FORMAT");
	public static final String CATEGORY_STYLE = Messages.getString("PropertyDescriptors.CATEGORY_STYLE");
	public static final String CATEGORY_MODIFICATION_RIGHTS = Messages.getString(
			"PropertyDescriptors.CATEGORY_MODIFICATION_RIGHTS");
	public static final String CATEGORY_NUMBERING = Messages.getString("PropertyDescriptors.CATEGORY_NUMBERING");
	public static final String CATEGORY_CELLS = Messages.getString("PropertyDescriptors.CATEGORY_CELLS");
	public static final String CATEGORY_PAGE = Messages.getString("PropertyDescriptors.CATEGORY_PAGE");
	public static final String CATEGORY_PART_SELECTOR = Messages.getString(
			"PropertyDescriptors.CATEGORY_PART_SELECTOR");
	public static final String CATEGORY_ANNOTATIONS = Messages.getString(
			"PropertyDescriptors.CATEGORY_ANNOTATIONS");

	/**
	 * Each Property pairs a name string with the class of value it holds. The name, not the Java
	 * field name, is what getPropertyByName matches and what getPropertyMessageKey builds its key
	 * from.
	 */
	public static final Property ID_PROPERTY = new Property("ID_PROPERTY", String.class);
	public static final Property COMMENT_PROPERTY = new Property("COMMENT_PROPERTY", String.class);
	public static final Property COMMENT_TYPE_PROPERTY = new Property("COMMENT_TYPE_PROPERTY", CommentType.class);
	public static final Property COMMENT_PRIORITY_PROPERTY = new Property("COMMENT_PRIORITY_PROPERTY", CommentType.class);
	public static final Property ELEMENT_TYPE_PROPERTY = new Property("ELEMENT_TYPE_PROPERTY", String.class);
	public static final Property LANGUAGE_PROPERTY = new Property("LANGUAGE_PROPERTY", String.class);
	public static final Property FOR_EACH_PROPERTY = new Property(FOR_EACH_PROPERTY_NAME, String.class);
	public static final Property FOR_EACH_ALIAS_PROPERTY = new Property(FOR_EACH_ALIAS_PROPERTY_NAME, String.class);
	public static final Property VISIBLE_IF_PROPERTY = new Property(VISIBLE_IF_PROPERTY_NAME, String.class);
	public static final Property LOGICAL_DOCUMENT_PROPERTY = new Property("LOGICAL_DOCUMENT_PROPERTY", Boolean.class);
	/**
	 * The for-each marker itself is offered in the part sets, while its scope appears only in
	 * ForEachMarkerPropertySourcePropertyDescriptors, the nested set near the end.
	 */
	public static final Property FOR_EACH_MARKER_PROPERTY = new Property("FOR_EACH_MARKER_PROPERTY", ForEachMarker.class);
	public static final Property FOR_EACH_MARKER_SCOPE_PROPERTY = new Property("FOR_EACH_MARKER_SCOPE_PROPERTY", ForEachMarkerScope.class);
	public static final Property VALIDATION_PROPERTY = new Property(VALIDATION_PROPERTY_NAME, String.class);
	public static final Property OUTPUT_FORMAT_SCRIPT_PROPERTY = new Property(OUTPUT_FORMAT_SCRIPT_PROPERTY_NAME,
			String.class);
	public static final Property INPUT_FORMAT_SCRIPT_PROPERTY = new Property(INPUT_FORMAT_SCRIPT_PROPERTY_NAME,
			String.class);
	public static final Property URI_PROPERTY = new Property("URI_PROPERTY", String.class);
	public static final Property URL_PROPERTY = new Property("URL_PROPERTY", String.class);
	public static final Property DATA_URI_PROPERTY = new Property("DATA_URI_PROPERTY", String.class);
	/**
	 * The if-not-exist choice and the alternative URI are added only by the data-URI
	 * property-source sets near the end, which file them under a null category.
	 */
	public static final Property DATA_URI_IF_NOT_EXIST_PROPERTY = new Property("DATA_URI_IF_NOT_EXIST_PROPERTY",
			IfNotExist.class);
	public static final Property DATA_URI_ALTERNATIVE_URI_PROPERTY = new Property("DATA_URI_ALTERNATIVE_URI_PROPERTY",
			String.class);
	public static final Property DATA_CONTENT_PROPERTY = new Property("DATA_CONTENT_PROPERTY", String.class);
	public static final Property INLINE_DATA_PROPERTY = new Property("INLINE_DATA_PROPERTY", String.class);
	public static final Property IMAGE_TYPE_PROPERTY = new Property("IMAGE_TYPE_PROPERTY", String.class);
	public static final Property NAME_PROPERTY = new Property("NAME_PROPERTY", String.class);
	public static final Property PRODUCE_HYPERLINK_PROPERTY = new Property("PRODUCE_HYPERLINK_PROPERTY",
			Boolean.class);
	public static final Property PLACEHOLDER_PROPERTY = new Property("PLACEHOLDER_PROPERTY", String.class);
	public static final Property SCRIPT_PROPERTY = new Property(SCRIPT_PROPERTY_NAME, String.class);
	public static final Property PART_SCRIPT_PROPERTY = new Property(PART_SCRIPT_PROPERTY_NAME, String.class);
	public static final Property MARKER_SCOPE_PROPERTY = new Property("MARKER_SCOPE_PROPERTY", MarkerScope.class);
	/**
	 * The name string here is MARKER_POSITION_PROPERTY, so lookups and label keys use that text.
	 * getPropertyMessageKey yields "PropertyDescriptors.MARKER_POSITION_PROPERTY", and
	 * getPropertyByName("MARKER_POSITION_PROPERTY") returns this field.
	 */
	public static final Property MARKER_OCCURRENCE_PROPERTY = new Property("MARKER_POSITION_PROPERTY",
			MarkerOccurrence.class);
	public static final Property MARKER_OPERATION_PROPERTY = new Property("MARKER_OPERATION_PROPERTY",
			MarkerOperation.class);
	public static final Property MARKER_RENDERED_PROPERTY = new Property("MARKER_RENDERED_PROPERTY", Boolean.class);
	/**
	 * Holds a ValueFormatInfo, a type nested in ValueFormatPropertyDescriptorFactory, whereas
	 * OUTPUT_FORMAT_PROPERTY holds an AbstractValueFormat. Both are still shown through a
	 * ValueFormatPropertyDescriptorFactory in the marker reference sets.
	 */
	public static final Property VALUE_FORMAT_PROPERTY = new Property("VALUE_FORMAT_PROPERTY",
			ValueFormatPropertyDescriptorFactory.ValueFormatInfo.class);
	public static final Property OUTPUT_FORMAT_PROPERTY = new Property("OUTPUT_FORMAT_PROPERTY",
			AbstractValueFormat.class);
	public static final Property PAGE_RANGE_PROPERTY = new Property("PAGE_RANGE_PROPERTY", String.class);
	public static final Property FIELD_ID_PROPERTY = new Property("FIELD_ID_PROPERTY", String.class);
	/**
	 * Title and description hold Localizable values, and every set below that adds either of them
	 * uses a LocalizablePropertyDescriptorFactory for it.
	 */
	public static final Property DESCRIPTION_PROPERTY = new Property("DESCRIPTION_PROPERTY", Localizable.class);
	public static final Property SHARE_USER_INPUT_PROPERTY = new Property("SHARE_USER_INPUT_PROPERTY",
			Boolean.class);
	public static final Property DATA_NODE_PROPERTY = new Property("DATA_NODE_PROPERTY", String.class);
	public static final Property TITLE_PROPERTY = new Property("TITLE_PROPERTY", Localizable.class);
	public static final Property GROUP_ID_PROPERTY = new Property("GROUP_ID_PROPERTY", String.class);
	/**
	 * The only Integer-typed property; the radio button set edits it through
	 * IntegerPropertyDescriptorFactory.
	 */
	public static final Property VALUE_INDEX_PROPERTY = new Property("VALUE_INDEX_PROPERTY", Integer.class);
	public static final Property INSTANCE_ID_EXPRESSION_PROPERTY = new Property("INSTANCE_ID_EXPRESSION_PROPERTY",
			String.class);
	public static final Property TARGET_MEDIUM_PROPERTY = new Property("TARGET_MEDIUM_PROPERTY", String.class);
	/**
	 * Target parameters, replacements, renderer metadata keys, the rights, fragments and reasons
	 * are List-typed. Each is paired below with a dedicated descriptor factory.
	 */
	public static final Property TARGET_PARAMS_PROPERTY = new Property("TARGET_PARAMS_PROPERTY", List.class);
	public static final Property TARGET_REPLACEMENTS_PROPERTY = new Property("TARGET_REPLACEMENTS_PROPERTY",
			List.class);
	public static final Property TARGET_COPIES_PROPERTY = new Property("TARGET_COPIES_PROPERTY", String.class);
	public static final Property TARGET_OUTPUT_PAGING_PROPERTY = new Property("TARGET_OUTPUT_PAGING_PROPERTY",
			OutputPaging.class);
	public static final Property TARGET_COMPUTE_ALL_DATA_PROPERTY = new Property("TARGET_COMPUTE_ALL_DATA_PROPERTY",
			Boolean.class);
	public static final Property STAPLE_PROPERTY = new Property("STAPLE_PROPERTY", Boolean.class);
	public static final Property RENDERER_METADATA_KEYS_PROPERTY = new Property("RENDERER_METADATA_KEYS_PROPERTY",
			List.class);
	/**
	 * Both rights properties are added under CATEGORY_MODIFICATION_RIGHTS, each with its own
	 * ModificationRightsPropertyDescriptorFactory instance, in the document set and in the part
	 * set.
	 */
	public static final Property MODIFICATION_RIGHTS_ALLOWED = new Property(MODIFICATION_RIGHTS_ALLOWED_NAME, List.class);
	public static final Property MODIFICATION_RIGHTS_DENIED = new Property(MODIFICATION_RIGHTS_DENIED_NAME, List.class);
	/**
	 * These three names drop the _PROPERTY suffix, so their label keys are shorter;
	 * ICON_URI_PROPERTY, for example, gives "PropertyDescriptors.ICON_URI". The icon and preview
	 * image hold Localizable values, the insertion point a String.
	 */
	public static final Property ICON_URI_PROPERTY = new Property("ICON_URI", Localizable.class);
	public static final Property INSERTION_POINT_PROPERTY = new Property("INSERTION_POINT", String.class);
	public static final Property PREVIEW_IMAGE_URI_PROPERTY = new Property("PREVIEW_IMAGE_URI", Localizable.class);
	public static final Property DATA_EDITABLE_PROPERTY = new Property("DATA_EDITABLE_PROPERTY", Boolean.class);
	public static final Property DATA_RESOLVE_PROPERTY = new Property("DATA_RESOLVE_PROPERTY", Boolean.class);
	public static final Property DATA_EXPRESSION_PROPERTY = new Property("DATA_EXPRESSION_PROPERTY", String.class);
	public static final Property NOTE_ID_PROPERTY = new Property("NOTE_ID_PROPERTY", String.class);
	public static final Property NOTE_TYPE_PROPERTY = new Property("NOTE_TYPE_PROPERTY", NoteType.class);
	public static final Property NUMBERING_FORMAT_PROPERTY = new Property("NUMBERING_FORMAT_PROPERTY",
			NumberingFormat.class);
	public static final Property LEVEL_PROPERTY = new Property("LEVEL_PROPERTY", String.class);
	public static final Property NUMBERING_ID_PROPERTY = new Property("NUMBERING_ID_PROPERTY", String.class);
	public static final Property PAGE_NUMBER_POSITION_PROPERTY = new Property("PAGE_NUMBER_POSITION_PROPERTY",
			PageNumberPosition.class);
	public static final Property PAGE_NUMBER_SCOPE_PROPERTY = new Property("PAGE_NUMBER_SCOPE_PROPERTY",
			PageNumberScope.class);
	public static final Property SPELLCHECKING_PROPERTY = new Property("SPELLCHECKING_PROPERTY", Boolean.class);
	public static final Property FRAGMENTS_PROPERTY = new Property("FRAGMENTS_PROPERTY", List.class);
	public static final Property RESOLVE_LOOP_ON_EDIT_PROPERTY = new Property("RESOLVE_LOOP_ON_EDIT_PROPERTY",
			Boolean.class);
	/**
	 * The literal equals ALTERNATE_TEXT_PROPERTY_NAME, so a comparison against that constant
	 * matches this property's name.
	 */
	public static final Property ALTERNATE_TEXT_PROPERTY = new Property("ALTERNATE_TEXT_PROPERTY", String.class);
	public static final Property INLINE_IMAGE_PARAMS_PROPERTY = new Property("INLINE_IMAGE_PARAMS_PROPERTY",
			List.class);
	public static final Property FORM_ID_PROPERTY = new Property("FORM_ID_PROPERTY", String.class);
	/**
	 * The visible-if marker is offered in the part sets, while the marker name is offered only
	 * inside the visible-if marker property-source set.
	 */
	public static final Property VISIBLE_IF_MARKER_PROPERTY = new Property("VISIBLE_IF_MARKER_PROPERTY",
			VisibleIfMarker.class);
	public static final Property VISIBLE_IF_MARKER_NAME_PROPERTY = new Property("VISIBLE_IF_MARKER_NAME_PROPERTY",
			String.class);
	public static final Property PART_SELECTOR_CONSTRAINT_PROPERTY = new Property("PART_SELECTOR_CONSTRAINT_PROPERTY",
			PartSelectorConstraint.class);
	public static final Property PART_SELECTOR_OPTIONAL_PROPERTY = new Property("PART_SELECTOR_OPTIONAL_PROPERTY",
			Boolean.class);
	public static final Property PART_SELECTOR_DEFAULT_PROPERTY = new Property("PART_SELECTOR_DEFAULT_PROPERTY",
			PartSelectorDefault.class);
	/**
	 * These two properties carry null as value class. Each is added with a factory that returns a
	 * PropertySheetIndirectionDescriptor built from an indirection object and a nested
	 * PropertyDescriptors set, instead of a text or combo factory.
	 */
	public static final Property PART_SELECTOR_SELECTION_PROPERTY = new Property(
			"PART_SELECTOR_SELECTION_PROPERTY", null);
	public static final Property PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY = new Property(
			"PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY", null);
	public static final Property MODEL_EDITING_TARGET_PROPERTY = new Property("MODEL_EDITING_TARGET_PROPERTY",
			String.class);
	public static final Property SWITCH_PROPERTY = new Property(SWITCH_PROPERTY_NAME, String.class);
	public static final Property CASE_PROPERTY = new Property(CASE_PROPERTY_NAME, String.class);
	public static final Property COLSPAN_PROPERTY = new Property(COLSPAN_PROPERTY_NAME, String.class);
	public static final Property ROWSPAN_PROPERTY = new Property(ROWSPAN_PROPERTY_NAME, String.class);
	public static final Property HEADERS_PROPERTY = new Property("HEADERS_PROPERTY", String.class);
	public static final Property REASONS_PROPERTY = new Property("REASONS_PROPERTY", List.class);
	public static final Property REASON_OPTIONAL_PROPERTY = new Property("REASON_OPTIONAL_PROPERTY", Boolean.class);
	public static final Property OPTIONAL_CONTAINER_GROUP_ID_PROPERTY = new Property(
			"OPTIONAL_CONTAINER_GROUP_ID_PROPERTY", String.class);
	public static final Property HYPERLINK_PROPERTY = new Property(HYPERLINK_PROPERTY_NAME, String.class);
	public static final Property PDF_FIELDS_PROPERTY = new Property("PDF_FIELDS_PROPERTY", PDFFormFieldMapping.class);
	/**
	 * Its name string is USER_DATA_MAP_PROPERTY, so that is the text getPropertyByName matches and
	 * the text the label key ends with.
	 */
	public static final Property USER_DATA_KEYS_PROPERTY = new Property("USER_DATA_MAP_PROPERTY",
			List.class);
	public static final Property ANNOTATION_ID_PROPERTY = new Property("ANNOTATION_ID_PROPERTY", String.class);
	public static final Property ANNOTATION_START_TYPE_PROPERTY = new Property("ANNOTATION_START_TYPE_PROPERTY",
			AnnotationType.class);
	public static final Property MESSAGE_AUTHOR_ID_PROPERTY = new Property("MESSAGE_AUTHOR_ID_PROPERTY", String.class);
	public static final Property MESSAGE_AUTHOR_NAME_PROPERTY = new Property("MESSAGE_AUTHOR_NAME_PROPERTY", String.class);
	/**
	 * The two Date properties are shown in MessagePropertyDescriptors through a
	 * ReadOnlyDateCellEditor.
	 */
	public static final Property MESSAGE_DATE_PROPERTY = new Property("MESSAGE_DATE_PROPERTY", Date.class);
	public static final Property MESSAGE_COMPLETION_AUTHOR_ID_PROPERTY = new Property(
			"MESSAGE_COMPLETION_AUTHOR_ID_PROPERTY", String.class);
	public static final Property MESSAGE_COMPLETION_AUTHOR_NAME_PROPERTY = new Property(
			"MESSAGE_COMPLETION_AUTHOR_NAME_PROPERTY", String.class);
	public static final Property MESSAGE_COMPLETION_DATE_PROPERTY = new Property(
			"MESSAGE_COMPLETION_DATE_PROPERTY", Date.class);
	public static final Property MESSAGE_TEXT_PROPERTY = new Property("MESSAGE_TEXT_PROPERTY", String.class);

	/**
	 * Lookup table for getPropertyByName, searched in insertion order. It is declared after every
	 * Property it adds because static fields initialize in textual order; placed earlier, the add
	 * calls would store nulls. The double-brace form makes an anonymous ArrayList subclass whose
	 * instance initializer runs the adds. Only properties added here, plus what BARCODE_PROPERTIES
	 * holds, can be found by name; COMMENT_PROPERTY and LOGICAL_DOCUMENT_PROPERTY, for instance,
	 * are absent, so looking up their names returns null.
	 */
	static final List<Property> PROPERTIES = new ArrayList<Property>()
	{
		{
			// Order here sets search order only; the order of entries in a sheet comes from the
			// add calls in the constructors.
			add(ID_PROPERTY);
			add(ELEMENT_TYPE_PROPERTY);
			add(LANGUAGE_PROPERTY);
			add(FOR_EACH_PROPERTY);
			add(VISIBLE_IF_PROPERTY);
			add(FOR_EACH_MARKER_PROPERTY);
			add(URI_PROPERTY);
			add(URL_PROPERTY);
			add(DATA_URI_PROPERTY);
			add(INLINE_DATA_PROPERTY);
			add(IMAGE_TYPE_PROPERTY);
			add(NAME_PROPERTY);
			add(PLACEHOLDER_PROPERTY);
			add(SCRIPT_PROPERTY);
			add(MARKER_SCOPE_PROPERTY);
			add(MARKER_OCCURRENCE_PROPERTY);
			add(MARKER_OPERATION_PROPERTY);
			add(VALUE_FORMAT_PROPERTY);
			add(OUTPUT_FORMAT_PROPERTY);
			add(PAGE_RANGE_PROPERTY);
			add(FIELD_ID_PROPERTY);
			add(DESCRIPTION_PROPERTY);
			add(DATA_NODE_PROPERTY);
			add(TITLE_PROPERTY);
			add(GROUP_ID_PROPERTY);
			add(VALUE_INDEX_PROPERTY);
			add(TARGET_MEDIUM_PROPERTY);
			add(INSTANCE_ID_EXPRESSION_PROPERTY);
			add(TARGET_PARAMS_PROPERTY);
			add(TARGET_REPLACEMENTS_PROPERTY);
			add(TARGET_COPIES_PROPERTY);
			add(STAPLE_PROPERTY);
			add(MODIFICATION_RIGHTS_ALLOWED);
			add(MODIFICATION_RIGHTS_DENIED);
			add(ICON_URI_PROPERTY);
			add(PREVIEW_IMAGE_URI_PROPERTY);
			add(DATA_EDITABLE_PROPERTY);
			add(SPELLCHECKING_PROPERTY);
			add(DATA_EXPRESSION_PROPERTY);
			add(NOTE_ID_PROPERTY);
			add(NOTE_TYPE_PROPERTY);
			add(NUMBERING_FORMAT_PROPERTY);
			add(LEVEL_PROPERTY);
			add(NUMBERING_ID_PROPERTY);
			add(VALIDATION_PROPERTY);
			add(OUTPUT_FORMAT_SCRIPT_PROPERTY);
			add(INPUT_FORMAT_SCRIPT_PROPERTY);
			add(FRAGMENTS_PROPERTY);
			add(RESOLVE_LOOP_ON_EDIT_PROPERTY);
			add(ALTERNATE_TEXT_PROPERTY);
			add(INLINE_IMAGE_PARAMS_PROPERTY);
			// All barcode properties are appended at this point, so in search order they sit
			// between INLINE_IMAGE_PARAMS_PROPERTY and COLSPAN_PROPERTY.
			addAll(BarcodePropertyDescriptorFactory.BARCODE_PROPERTIES);
			add(COLSPAN_PROPERTY);
			add(ROWSPAN_PROPERTY);
			add(HEADERS_PROPERTY);
			add(OPTIONAL_CONTAINER_GROUP_ID_PROPERTY);
			add(MARKER_RENDERED_PROPERTY);
			add(HYPERLINK_PROPERTY);
			add(PDF_FIELDS_PROPERTY);
			add(USER_DATA_KEYS_PROPERTY);
			add(VISIBLE_IF_MARKER_PROPERTY);
			add(VISIBLE_IF_MARKER_NAME_PROPERTY);
			add(PART_SELECTOR_CONSTRAINT_PROPERTY);
			add(PART_SELECTOR_OPTIONAL_PROPERTY);
			// The two indirection properties have null value classes but are found by name like
			// any other entry.
			add(PART_SELECTOR_SELECTION_PROPERTY);
			add(PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY);
		}
	};

	/**
	 * Entries are kept in the order add was called, which puts superclass entries before subclass
	 * ones; getPropertyDescriptors preserves that order. Each object owns its list, so two
	 * instances of one class hold separate lists with the same properties in the same order.
	 */
	private final ArrayList<PropertyDescriptorInfo> mDescriptors = new ArrayList<PropertyDescriptorInfo>();

	/**
	 * Every subclass constructor that does not call a PropertyDescriptors constructor explicitly
	 * ends up here, so ELEMENT_TYPE_PROPERTY becomes the first entry of those sets.
	 */
	public PropertyDescriptors()
	{
		this(true);
	}

	/**
	 * With false the set starts empty. The nested property-source and part-selector sets pass
	 * false, so their sheets list only the entries they add themselves.
	 */
	public PropertyDescriptors(boolean includeElementType)
	{
		if (includeElementType)
		{
			// The element type gets a plain JFace PropertyDescriptor, which supplies no cell
			// editor, so the value is shown in the sheet but cannot be edited there.
			add(CATEGORY_BASIC, ELEMENT_TYPE_PROPERTY, new IPropertyDescriptorFactory() {
				@Override
				public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
						String displayName)
				{
					return new PropertyDescriptor(id, displayName);
				}
			});
		}
	}

	/**
	 * Copies the list into a new array sized to the entry count, in add order. Because the array
	 * is new on each call, changing it leaves this set untouched, though the
	 * PropertyDescriptorInfo objects inside are the ones the set holds. An empty set yields an
	 * empty array.
	 */
	public PropertyDescriptorInfo[] getPropertyDescriptors()
	{
		return mDescriptors.toArray(new PropertyDescriptorInfo[mDescriptors.size()]);
	}

	/**
	 * Wraps the three arguments in a PropertyDescriptorInfo and appends it. This method makes no
	 * duplicate check, so adding one Property twice gives two entries. A null category is passed
	 * in by the property-source sets below.
	 */
	protected void add(String category, Property property, IPropertyDescriptorFactory descriptorFactory)
	{
		mDescriptors.add(new PropertyDescriptorInfo(category, property, descriptorFactory));
	}

	/**
	 * Appends a ready-made entry unchanged, at the end of the list like the other add.
	 */
	protected void add(PropertyDescriptorInfo info)
	{
		mDescriptors.add(info);
	}

	/**
	 * Holds only the ELEMENT_TYPE entry from the base constructor. The marker, page number, page
	 * count, annotation and message sets build on it, so they have an element type but no ID
	 * entry.
	 */
	public static class AbstractObjectPropertyDescriptors extends PropertyDescriptors
	{
		/**
		 * Like every INSTANCE field here, this is created when its nested class is first
		 * initialized. Initializing a subclass first initializes its superclasses, which creates
		 * their INSTANCE objects as well.
		 */
		public static final AbstractObjectPropertyDescriptors INSTANCE = new AbstractObjectPropertyDescriptors();
	}

	/**
	 * Adds ID_PROPERTY after the inherited element type. Its constructors reach
	 * PropertyDescriptors() through an implicit super() call, so the element type is always
	 * present and the boolean decides only whether the ID entry follows.
	 */
	public static class AbstractElementObjectPropertyDescriptors extends PropertyDescriptors
	{
		public static final AbstractElementObjectPropertyDescriptors INSTANCE = new AbstractElementObjectPropertyDescriptors();

		/**
		 * The no-argument form keeps the ID entry, and most subclasses reach it implicitly.
		 */
		public AbstractElementObjectPropertyDescriptors()
		{
			this(true);
		}

		public AbstractElementObjectPropertyDescriptors(boolean includeId)
		{
			if (includeId)
			{
				add(CATEGORY_BASIC, ID_PROPERTY, new TextPropertyDescriptorFactory());
			}
		}
	}

	/**
	 * Entry order for this set: ELEMENT_TYPE, ID and LANGUAGE from the superclasses, then
	 * fragments, title, description, icon, preview image, insertion point, the two rights entries
	 * and, last, the part script.
	 */
	public static class DocumentPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final DocumentPropertyDescriptors INSTANCE = new DocumentPropertyDescriptors();

		public DocumentPropertyDescriptors()
		{
			add(CATEGORY_BASIC, FRAGMENTS_PROPERTY, new FragmentsDescriptorFactory());
			// Title and description are built with arguments 128 and 254, as in
			// PartPropertyDescriptors. The section, push button, part selector, inline field and
			// radio group sets use the no-argument constructor instead.
			add(CATEGORY_BASIC, TITLE_PROPERTY, new LocalizablePropertyDescriptorFactory(128));
			add(CATEGORY_BASIC, DESCRIPTION_PROPERTY, new LocalizablePropertyDescriptorFactory(254));
			// Icon and preview image both pick IMAGE resources through a localizable file
			// selection factory, matching the Localizable value class declared for both
			// properties.
			add(CATEGORY_BASIC, ICON_URI_PROPERTY,
					new LocalizableFileSelectionDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, false));
			add(CATEGORY_BASIC, PREVIEW_IMAGE_URI_PROPERTY,
					new LocalizableFileSelectionDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, false));
			// Insertion point and part script use the same file dialog factory. They differ in
			// resource type and in the last flag, which is false for insertion point rules and
			// true for JavaScript files.
			add(CATEGORY_BASIC, INSERTION_POINT_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.INSERTION_POINT_RULES }, true, true,
							false));
			add(CATEGORY_MODIFICATION_RIGHTS, MODIFICATION_RIGHTS_ALLOWED,
					new ModificationRightsPropertyDescriptorFactory());
			add(CATEGORY_MODIFICATION_RIGHTS, MODIFICATION_RIGHTS_DENIED,
					new ModificationRightsPropertyDescriptorFactory());
			// Here the part script is the last entry, whereas AbstractPartPropertyDescriptors adds
			// the same entry right after ID.
			add(CATEGORY_BASIC, PART_SCRIPT_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.JAVASCRIPT_FILE }, true, true, true));

		}
	}

	/**
	 * Adds nothing, so a container gets ELEMENT_TYPE, ID and LANGUAGE, held in its own INSTANCE
	 * separate from the non-leaf base's INSTANCE.
	 */
	public static class ContainerPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final ContainerPropertyDescriptors INSTANCE = new ContainerPropertyDescriptors();
	}

	/**
	 * Extends the container set by one entry, giving the order ELEMENT_TYPE, ID, LANGUAGE,
	 * OPTIONAL_CONTAINER_GROUP_ID.
	 */
	public static class OptionalContainerPropertyDescriptors extends ContainerPropertyDescriptors
	{
		public static final OptionalContainerPropertyDescriptors INSTANCE = new OptionalContainerPropertyDescriptors();

		public OptionalContainerPropertyDescriptors()
		{
			add(CATEGORY_BASIC, OPTIONAL_CONTAINER_GROUP_ID_PROPERTY, new TextPropertyDescriptorFactory());
		}
	}

	public static class SectionPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final SectionPropertyDescriptors INSTANCE = new SectionPropertyDescriptors();

		public SectionPropertyDescriptors()
		{
			add(CATEGORY_BASIC, TITLE_PROPERTY, new LocalizablePropertyDescriptorFactory());
		}
	}

	/**
	 * Numbering ID and level are filed under CATEGORY_NUMBERING, after the inherited basic
	 * entries, in that order.
	 */
	public static class ParPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final ParPropertyDescriptors INSTANCE = new ParPropertyDescriptors();

		public ParPropertyDescriptors()
		{
			add(CATEGORY_NUMBERING, NUMBERING_ID_PROPERTY, new NumberingIdPropertyDescriptorFactory());
			add(CATEGORY_NUMBERING, LEVEL_PROPERTY, new LevelPropertyDescriptorFactory());
		}
	}

	/**
	 * Holds only ELEMENT_TYPE and ID, since nothing is added beyond
	 * AbstractElementObjectPropertyDescriptors.
	 */
	public static class ExtensionDefObjectPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final ExtensionDefObjectPropertyDescriptors INSTANCE = new ExtensionDefObjectPropertyDescriptors();
	}

	/**
	 * Same two entries as the extension definition set, ELEMENT_TYPE and ID, in a separate
	 * INSTANCE.
	 */
	public static class NumberingPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final NumberingPropertyDescriptors INSTANCE = new NumberingPropertyDescriptors();
	}

	/**
	 * Extends PropertyDescriptors directly, so there is no ID entry. After ELEMENT_TYPE comes a
	 * URI picked through the output-settings file dialog, then the same four entries as
	 * OutputSettingsPropertyDescriptors, though there staple comes second instead of last.
	 */
	public static class OutputSettingsRefPropertyDescriptors extends PropertyDescriptors
	{
		public static final OutputSettingsRefPropertyDescriptors INSTANCE = new OutputSettingsRefPropertyDescriptors();

		public OutputSettingsRefPropertyDescriptors()
		{
			add(CATEGORY_BASIC, URI_PROPERTY, new OutputSettingsFileDialogPropertyDescriptorFactory());
			add(CATEGORY_BASIC, TARGET_PARAMS_PROPERTY, new TargetParamsDescriptorFactory());
			add(CATEGORY_BASIC, RENDERER_METADATA_KEYS_PROPERTY, new RendererMetadataKeysDescriptorFactory());
			add(CATEGORY_BASIC, USER_DATA_KEYS_PROPERTY, new UserDataDescriptorFactory());
			add(CATEGORY_BASIC, STAPLE_PROPERTY, new BooleanTonicPropertyDescriptorFactory(false));
		}
	}

	/**
	 * Hyperlink and alternate text are entered through data-node factories with a null filter,
	 * built with the same arguments that ImagePropertyDescriptors uses for them.
	 */
	public static class SpanPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final SpanPropertyDescriptors INSTANCE = new SpanPropertyDescriptors();

		public SpanPropertyDescriptors()
		{
			add(CATEGORY_BASIC, HYPERLINK_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
			add(CATEGORY_BASIC, ALTERNATE_TEXT_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
		}
	}

	/**
	 * The table, header/footer and row sets add nothing to the non-leaf base; only the cell set
	 * below extends it.
	 */
	public static class TablePropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final TablePropertyDescriptors INSTANCE = new TablePropertyDescriptors();
	}

	public static class TableHeaderFooterPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final TableHeaderFooterPropertyDescriptors INSTANCE = new TableHeaderFooterPropertyDescriptors();
	}

	public static class TableRowPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final TableRowPropertyDescriptors INSTANCE = new TableRowPropertyDescriptors();
	}

	public static class TableCellPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final TableCellPropertyDescriptors INSTANCE = new TableCellPropertyDescriptors();

		/**
		 * Colspan and rowspan are String-typed and use data-node factories with a null filter,
		 * while headers uses HeaderCellIdsDescriptorFactory. All three are filed under
		 * CATEGORY_CELLS after the inherited basic entries.
		 */
		public TableCellPropertyDescriptors()
		{
			add(CATEGORY_CELLS, PropertyDescriptors.COLSPAN_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
			add(CATEGORY_CELLS, PropertyDescriptors.ROWSPAN_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
			add(CATEGORY_CELLS, PropertyDescriptors.HEADERS_PROPERTY, new HeaderCellIdsDescriptorFactory());
		}
	}

	public static class NotePropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final NotePropertyDescriptors INSTANCE = new NotePropertyDescriptors();

		public NotePropertyDescriptors()
		{
			// super(false) reaches NonLeafContentElementPropertyDescriptors(boolean includeId), so
			// it drops only the ID entry. The note set still starts with ELEMENT_TYPE and
			// LANGUAGE, followed by note ID and note type.
			super(false);
			add(CATEGORY_BASIC, NOTE_ID_PROPERTY, new TextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, NOTE_TYPE_PROPERTY, new NoteTypePropertyDescriptorFactory());
		}
	}

	public static class NoteRefPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final NoteRefPropertyDescriptors INSTANCE = new NoteRefPropertyDescriptors();

		public NoteRefPropertyDescriptors()
		{
			// Here false drops the ID entry of AbstractElementObjectPropertyDescriptors, so the
			// set is ELEMENT_TYPE, NOTE_ID, PRODUCE_HYPERLINK.
			super(false);
			add(CATEGORY_BASIC, NOTE_ID_PROPERTY, new TextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, PRODUCE_HYPERLINK_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
		}
	}

	/**
	 * A combo-box factory whose items are the localized labels of the NoteType constants.
	 */
	private static class NoteTypePropertyDescriptorFactory extends ComboBoxPropertyDescriptorFactory
	{
		public NoteTypePropertyDescriptorFactory()
		{
			// getItems is static because an argument to super(...) cannot use the object being
			// built; Java allows no instance members before the superclass constructor returns.
			super(getItems());
		}

		/**
		 * Returns one label per NoteType constant in values() order, so item i belongs to the
		 * constant with ordinal i. Each key is "NoteType." plus the constant's toString() plus
		 * ".Label"; a constant whose toString is X gives NoteType.X.Label. getEnumNames instead
		 * uses name() and no suffix.
		 */
		static String[] getItems()
		{
			final NoteType[] values = NoteType.values();
			final String[] items = new String[values.length];
			for (int i = 0; i < values.length; i++)
			{
				items[i] = Messages.getString("NoteType." + values[i].toString() + ".Label");
			}
			return items;
		}
	}

	/**
	 * Shared base for part-like sets. After ELEMENT_TYPE and ID it adds the part script, then
	 * seven logic entries, and finally share-user-input under the basic category. Entries of one
	 * category are therefore not contiguous in the list.
	 */
	public static class AbstractPartPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final AbstractPartPropertyDescriptors INSTANCE = new AbstractPartPropertyDescriptors();

		public AbstractPartPropertyDescriptors()
		{
			add(CATEGORY_BASIC, PART_SCRIPT_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.JAVASCRIPT_FILE }, true, true, true));
			add(CATEGORY_LOGIC, VISIBLE_IF_PROPERTY,
					new VisibleIfDataNodePropertyDescriptorFactory(null, false));
			// For-each uses the multiple-data-node filter, while visible-if and validation pass a
			// null filter. TargetPropertyDescriptors uses the same filter with the plain
			// DataNodePropertyDescriptorFactory instead of the loop variant.
			add(CATEGORY_LOGIC, FOR_EACH_PROPERTY, new DataNodeLoopEachPropertyDescriptorFactory(
					DataNodeDialogObjectFilter.createMultipleDataNodeFilter(), false));
			add(CATEGORY_LOGIC, FOR_EACH_ALIAS_PROPERTY, new ForEachAliasPropertyDescriptorFactory());
			add(CATEGORY_LOGIC, VALIDATION_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));

			add(CATEGORY_LOGIC, RESOLVE_LOOP_ON_EDIT_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
			add(CATEGORY_LOGIC, FOR_EACH_MARKER_PROPERTY, new ForEachMarkerPropertyDescriptorFactory());
			add(CATEGORY_LOGIC, VISIBLE_IF_MARKER_PROPERTY,
					new VisibleIfMarkerDataNodePropertyDescriptorFactory(null, false));
			// Share-user-input is the one basic entry this constructor adds after its logic
			// entries.
			add(CATEGORY_BASIC, SHARE_USER_INPUT_PROPERTY, new BooleanTonicPropertyDescriptorFactory(false));
		}
	}

	/**
	 * The private constructor keeps creation inside the PropertyDescriptors top-level class. Java
	 * lets nested classes reach each other's private members, which is how
	 * DocumentPartSelectorChildPropertyDescriptors can extend this class.
	 */
	public static class DocumentPartPropertyDescriptors extends PartPropertyDescriptors
	{
		public static DocumentPartPropertyDescriptors INSTANCE = new DocumentPartPropertyDescriptors();

		private DocumentPartPropertyDescriptors()
		{
			// Full order: ELEMENT_TYPE, ID, part script, the logic entries and share-user-input
			// from AbstractPartPropertyDescriptors, then the PartPropertyDescriptors entries, then
			// LOGICAL_DOCUMENT last.
			add(CATEGORY_BASIC, LOGICAL_DOCUMENT_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
		}
	}

	public static class ImagePropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final ImagePropertyDescriptors INSTANCE = new ImagePropertyDescriptors(true, true, true);

		/**
		 * Three flags trim the set: showInlineData adds the inline-data text dialog,
		 * editableImageType picks an editable or read-only text factory for the image type, and
		 * showHyperlink adds the hyperlink entry. INSTANCE passes true for all three. With (false,
		 * false, true) the order is ELEMENT_TYPE, ID, URI, DATA_URI, read-only IMAGE_TYPE,
		 * ALTERNATE_TEXT, HYPERLINK.
		 */
		public ImagePropertyDescriptors(boolean showInlineData, boolean editableImageType, boolean showHyperlink)
		{
			add(CATEGORY_BASIC, URI_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, false));
			add(CATEGORY_BASIC, DATA_URI_PROPERTY,
					new DataUriPropertyDescriptorFactory(null, false));
			if (showInlineData)
			{
				add(CATEGORY_BASIC, INLINE_DATA_PROPERTY, new TextDialogPropertyDescriptorFactory());
			}
			// The image type entry is added in both cases, so its place in the list does not
			// depend on the flag; only the factory changes.
			add(CATEGORY_BASIC, IMAGE_TYPE_PROPERTY,
					editableImageType ? new TextPropertyDescriptorFactory()
							: new ReadOnlyTextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, ALTERNATE_TEXT_PROPERTY, new DataNodePropertyDescriptorFactory(null, false));
			if (showHyperlink)
			{
				add(CATEGORY_BASIC, HYPERLINK_PROPERTY, new DataNodePropertyDescriptorFactory(null, false));
			}
		}
	}

	/**
	 * Package-private abstract base for markers, holding ELEMENT_TYPE from
	 * AbstractObjectPropertyDescriptors followed by the marker name.
	 */
	static abstract class AbstractMarkerPropertyDescriptors extends AbstractObjectPropertyDescriptors
	{
		AbstractMarkerPropertyDescriptors()
		{
			add(CATEGORY_BASIC, NAME_PROPERTY, new MarkerNamePropertyDescriptorFactory());
		}
	}

	public static class MarkerPropertyDescriptors extends AbstractMarkerPropertyDescriptors
	{
		public static final MarkerPropertyDescriptors INSTANCE = new MarkerPropertyDescriptors();

		public MarkerPropertyDescriptors()
		{
			// Only plain markers get the rendered flag; the reference sets extend the abstract
			// base, not this class.
			add(CATEGORY_BASIC, MARKER_RENDERED_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
		}
	}

	/**
	 * Marker references extend AbstractMarkerPropertyDescriptors, not MarkerPropertyDescriptors,
	 * so they get the name but not MARKER_RENDERED. After the name come produce-hyperlink, scope,
	 * placeholder, occurrence, operation and script, all under the basic category.
	 */
	static abstract class AbstractMarkerRefPropertyDescriptors extends AbstractMarkerPropertyDescriptors
	{
		AbstractMarkerRefPropertyDescriptors()
		{
			add(CATEGORY_BASIC, PRODUCE_HYPERLINK_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
			// items is reassigned for each enum. getEnumNames returns a new list on every call,
			// and toArray copies it into a String array sized to the list, which the combo-box
			// factory receives.
			List<String> items = getEnumNames(EnumSet.allOf(MarkerScope.class));
			add(CATEGORY_BASIC, MARKER_SCOPE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(CATEGORY_BASIC, PLACEHOLDER_PROPERTY, new TextPropertyDescriptorFactory());
			items = getEnumNames(EnumSet.allOf(MarkerOccurrence.class));
			add(CATEGORY_BASIC, MARKER_OCCURRENCE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			items = getEnumNames(EnumSet.allOf(MarkerOperation.class));
			add(CATEGORY_BASIC, MARKER_OPERATION_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(CATEGORY_BASIC, SCRIPT_PROPERTY, new TextPropertyDescriptorFactory());
		}
	}

	public static class MarkerRefPropertyDescriptors extends AbstractMarkerRefPropertyDescriptors
	{
		public static final MarkerRefPropertyDescriptors INSTANCE = new MarkerRefPropertyDescriptors();

		public MarkerRefPropertyDescriptors()
		{
			// Adds VALUE_FORMAT under CATEGORY_FORMAT after the shared reference entries.
			add(CATEGORY_FORMAT, VALUE_FORMAT_PROPERTY, new ValueFormatPropertyDescriptorFactory());
		}
	}

	public static class MarkerPageRefPropertyDescriptors extends AbstractMarkerRefPropertyDescriptors
	{
		public static final MarkerPageRefPropertyDescriptors INSTANCE = new MarkerPageRefPropertyDescriptors();

		public MarkerPageRefPropertyDescriptors()
		{
			// Same position and scope combos as PageNumberPropertyDescriptors, but filed under
			// CATEGORY_PAGE instead of CATEGORY_BASIC, after the marker reference entries.
			List<String> items = getEnumNames(EnumSet.allOf(PageNumberPosition.class));
			add(CATEGORY_PAGE, PAGE_NUMBER_POSITION_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			items = getEnumNames(EnumSet.allOf(PageNumberScope.class));
			add(CATEGORY_PAGE, PAGE_NUMBER_SCOPE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));

		}
	}

	public static class MarkerNumberingRefPropertyDescriptors extends AbstractMarkerRefPropertyDescriptors
	{
		public static final MarkerNumberingRefPropertyDescriptors INSTANCE = new MarkerNumberingRefPropertyDescriptors();

		public MarkerNumberingRefPropertyDescriptors()
		{
			// Uses the same factory class as VALUE_FORMAT in MarkerRefPropertyDescriptors, but
			// bound to OUTPUT_FORMAT_PROPERTY, whose value class is AbstractValueFormat.
			add(CATEGORY_FORMAT, OUTPUT_FORMAT_PROPERTY, new ValueFormatPropertyDescriptorFactory());
		}
	}

	/**
	 * Page count offers only the scope combo after ELEMENT_TYPE; unlike
	 * PageNumberPropertyDescriptors it has no position entry.
	 */
	public static class PageCountPropertyDescriptors extends AbstractObjectPropertyDescriptors
	{
		public static final PageCountPropertyDescriptors INSTANCE = new PageCountPropertyDescriptors();

		public PageCountPropertyDescriptors()
		{
			List<String> scopes = getEnumNames(EnumSet.allOf(PageNumberScope.class));
			add(CATEGORY_BASIC, PAGE_NUMBER_SCOPE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(scopes.toArray(new String[scopes.size()])));
		}
	}

	/**
	 * After the non-leaf entries come a URL file pick, a data URI, a page range text and the PDF
	 * field mapping, in that order.
	 */
	public static class AttachmentSectionPropertyDescriptors
			extends NonLeafContentElementPropertyDescriptors
	{
		public static final AttachmentSectionPropertyDescriptors INSTANCE = new AttachmentSectionPropertyDescriptors();

		public AttachmentSectionPropertyDescriptors()
		{
			add(CATEGORY_BASIC, URL_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, true));
			add(CATEGORY_BASIC, DATA_URI_PROPERTY,
					new DataUriPropertyDescriptorFactory(null, false));
			add(CATEGORY_BASIC, PAGE_RANGE_PROPERTY, new TextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, PDF_FIELDS_PROPERTY, new PdfFieldsPropertyDescriptorFactory());
		}
	}

	/**
	 * Base for inline form fields. Field ID uses a data-node factory whose second argument is
	 * true, unlike the false most logic entries pass, and form ID and description follow;
	 * subclasses append after description.
	 */
	public static class AbstractInlineFieldPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final AbstractInlineFieldPropertyDescriptors INSTANCE = new AbstractInlineFieldPropertyDescriptors();

		public AbstractInlineFieldPropertyDescriptors()
		{
			add(CATEGORY_BASIC, FIELD_ID_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, true));
			add(CATEGORY_BASIC, FORM_ID_PROPERTY, new TextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, DESCRIPTION_PROPERTY, new LocalizablePropertyDescriptorFactory());
		}
	}

	/**
	 * REASONS is a List property shown with a localizable list factory, followed by the
	 * reason-optional boolean.
	 */
	public static class InlineSignaturePropertyDescriptors extends AbstractInlineFieldPropertyDescriptors
	{
		public static final InlineSignaturePropertyDescriptors INSTANCE = new InlineSignaturePropertyDescriptors();

		public InlineSignaturePropertyDescriptors()
		{
			add(CATEGORY_BASIC, REASONS_PROPERTY, new LocalizableListPropertyDescriptorFactory());
			add(CATEGORY_BASIC, REASON_OPTIONAL_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
		}
	}

	/**
	 * Offers position and scope combos, both under CATEGORY_BASIC, after ELEMENT_TYPE.
	 */
	public static class PageNumberPropertyDescriptors extends AbstractObjectPropertyDescriptors
	{
		public static final PageNumberPropertyDescriptors INSTANCE = new PageNumberPropertyDescriptors();

		public PageNumberPropertyDescriptors()
		{
			List<String> items = getEnumNames(EnumSet.allOf(PageNumberPosition.class));
			add(CATEGORY_BASIC, PAGE_NUMBER_POSITION_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			items = getEnumNames(EnumSet.allOf(PageNumberScope.class));
			add(CATEGORY_BASIC, PAGE_NUMBER_SCOPE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
		}
	}

	/**
	 * Adds DATA_NODE through a data-node factory with second argument true, then a spellchecking
	 * boolean built with true; DataPropertyDescriptors builds the same property's factory with
	 * false.
	 */
	public static class InlineFieldPropertyDescriptors extends AbstractInlineFieldPropertyDescriptors
	{
		public static final InlineFieldPropertyDescriptors INSTANCE = new InlineFieldPropertyDescriptors();

		public InlineFieldPropertyDescriptors()
		{
			add(CATEGORY_BASIC, DATA_NODE_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, true));
			add(CATEGORY_BASIC, SPELLCHECKING_PROPERTY, new BooleanTonicPropertyDescriptorFactory(true));
		}
	}

	public static class InlinePushButtonPropertyDescriptors extends AbstractInlineFieldPropertyDescriptors
	{
		public static final InlinePushButtonPropertyDescriptors INSTANCE = new InlinePushButtonPropertyDescriptors();

		public InlinePushButtonPropertyDescriptors()
		{
			add(CATEGORY_BASIC, TITLE_PROPERTY, new LocalizablePropertyDescriptorFactory());
		}
	}

	/**
	 * DATA_NODE and GROUP_ID both go through data-node factories, and VALUE_INDEX through an
	 * integer factory. PDFRadioGroupPropertyDescriptors edits GROUP_ID as plain text instead.
	 */
	public static class InlineRadioButtonPropertyDescriptors extends AbstractInlineFieldPropertyDescriptors
	{
		public static final InlineRadioButtonPropertyDescriptors INSTANCE = new InlineRadioButtonPropertyDescriptors();

		public InlineRadioButtonPropertyDescriptors()
		{
			add(CATEGORY_BASIC, DATA_NODE_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, true));
			add(CATEGORY_BASIC, GROUP_ID_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, true));
			add(CATEGORY_BASIC, VALUE_INDEX_PROPERTY, new IntegerPropertyDescriptorFactory());
		}
	}

	/**
	 * Extends PropertyDescriptors directly, so the set has ELEMENT_TYPE but no ID. Its logic
	 * entries come first, followed by the basic output entries.
	 */
	public static class TargetPropertyDescriptors extends PropertyDescriptors
	{
		public static final TargetPropertyDescriptors INSTANCE = new TargetPropertyDescriptors();

		public TargetPropertyDescriptors()
		{

			// Visible-if here uses the general data-node factory, not the
			// VisibleIfDataNodePropertyDescriptorFactory used by parts and columns.
			add(CATEGORY_LOGIC, VISIBLE_IF_PROPERTY, new DataNodePropertyDescriptorFactory(null, false));
			add(CATEGORY_LOGIC, FOR_EACH_PROPERTY, new DataNodePropertyDescriptorFactory(
					DataNodeDialogObjectFilter.createMultipleDataNodeFilter(), false));
			add(CATEGORY_LOGIC, FOR_EACH_ALIAS_PROPERTY, new ForEachAliasPropertyDescriptorFactory());
			add(CATEGORY_BASIC, TARGET_MEDIUM_PROPERTY, new TextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, INSTANCE_ID_EXPRESSION_PROPERTY, new DataNodePropertyDescriptorFactory(
					null, false));
			add(CATEGORY_BASIC, TARGET_PARAMS_PROPERTY, new TargetParamsDescriptorFactory());
			add(CATEGORY_BASIC, TARGET_COPIES_PROPERTY, new DataNodePropertyDescriptorFactory(null,
					false));
			add(CATEGORY_BASIC, TARGET_REPLACEMENTS_PROPERTY, new TargetReplacementsDescriptorFactory());
			// Output paging is picked from a combo of localized OutputPaging names, listed in
			// ordinal order.
			List<String> items = getEnumNames(EnumSet.allOf(OutputPaging.class));
			add(CATEGORY_BASIC, TARGET_OUTPUT_PAGING_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(CATEGORY_BASIC, TARGET_COMPUTE_ALL_DATA_PROPERTY,
					new BooleanTonicPropertyDescriptorFactory(false));
		}
	}

	public static class OutputSettingsPropertyDescriptors extends PropertyDescriptors
	{
		public static final OutputSettingsPropertyDescriptors INSTANCE = new OutputSettingsPropertyDescriptors();

		public OutputSettingsPropertyDescriptors()
		{
			add(CATEGORY_BASIC, TARGET_PARAMS_PROPERTY, new TargetParamsDescriptorFactory());
			add(CATEGORY_BASIC, STAPLE_PROPERTY, new BooleanTonicPropertyDescriptorFactory(false));
			add(CATEGORY_BASIC, RENDERER_METADATA_KEYS_PROPERTY, new RendererMetadataKeysDescriptorFactory());
			add(CATEGORY_BASIC, USER_DATA_KEYS_PROPERTY, new UserDataDescriptorFactory());
		}
	}

	/**
	 * An editable text dialog for the comment, then type and priority through their own factories.
	 * The class extends PropertyDescriptors, so ELEMENT_TYPE leads and there is no ID.
	 */
	public static class CommentPropertyDescriptors extends PropertyDescriptors
	{
		public static final CommentPropertyDescriptors INSTANCE = new CommentPropertyDescriptors();

		public CommentPropertyDescriptors()
		{
			add(CATEGORY_BASIC, COMMENT_PROPERTY, new EditableTextDialogPropertyDescriptorFactory());
			add(CATEGORY_BASIC, COMMENT_TYPE_PROPERTY, new CommentTypePropertyDescriptorFactory());
			add(CATEGORY_BASIC, COMMENT_PRIORITY_PROPERTY, new CommentPriorityPropertyDescriptorFactory());
		}
	}

	/**
	 * After the AbstractPartPropertyDescriptors entries it adds title, description, rights allowed
	 * and denied, insertion point, then switch and case as data-node entries under CATEGORY_LOGIC.
	 * The document part and part selector child sets build on this one.
	 */
	public static class PartPropertyDescriptors extends AbstractPartPropertyDescriptors
	{
		public static final PartPropertyDescriptors INSTANCE = new PartPropertyDescriptors();

		public PartPropertyDescriptors()
		{
			add(CATEGORY_BASIC, TITLE_PROPERTY, new LocalizablePropertyDescriptorFactory(128));
			add(CATEGORY_BASIC, DESCRIPTION_PROPERTY, new LocalizablePropertyDescriptorFactory(254));
			add(CATEGORY_MODIFICATION_RIGHTS, MODIFICATION_RIGHTS_ALLOWED,
					new ModificationRightsPropertyDescriptorFactory());
			add(CATEGORY_MODIFICATION_RIGHTS, MODIFICATION_RIGHTS_DENIED,
					new ModificationRightsPropertyDescriptorFactory());
			add(CATEGORY_BASIC, INSERTION_POINT_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.INSERTION_POINT_RULES }, true, true,
							false));
			add(CATEGORY_LOGIC, SWITCH_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
			add(CATEGORY_LOGIC, CASE_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
		}
	}

	/**
	 * After the AbstractPartPropertyDescriptors entries it adds the model URI through a model
	 * dialog given TONIC_MODEL as its only resource type, then a data URI and the editing target.
	 */
	public static class ModelPropertyDescriptors extends AbstractPartPropertyDescriptors
	{
		public static final ModelPropertyDescriptors INSTANCE = new ModelPropertyDescriptors();

		public ModelPropertyDescriptors()
		{
			add(CATEGORY_BASIC, URI_PROPERTY,
					new ModelDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_MODEL }, true, true, false));
			add(CATEGORY_BASIC, DATA_URI_PROPERTY,
					new DataUriPropertyDescriptorFactory(null, false));
			add(CATEGORY_BASIC, MODEL_EDITING_TARGET_PROPERTY, new ModelEditingTargetPropertyDescriptorFactory());
		}
	}

	public static class PartSelectorPropertyDescriptors extends AbstractPartPropertyDescriptors
	{
		public static final PartSelectorPropertyDescriptors INSTANCE = new PartSelectorPropertyDescriptors();

		public PartSelectorPropertyDescriptors()
		{
			add(CATEGORY_BASIC, TITLE_PROPERTY, new LocalizablePropertyDescriptorFactory());
			// The selection entry's factory returns a PropertySheetIndirectionDescriptor that
			// joins a PartSelectorSelectionIndirection with a
			// PartSelectorSelectionPropertyDescriptors, whose constraint and optional entries form
			// the nested set.
			add(CATEGORY_LOGIC, PART_SELECTOR_SELECTION_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							// A new indirection and a new nested set are made on every call
							// instead of reusing INSTANCE, so each descriptor gets its own
							// objects.
							return new PropertySheetIndirectionDescriptor(displayName,
									new PartSelectorSelectionIndirection(), new PartSelectorSelectionPropertyDescriptors());
						}
					});
		}
	}

	/**
	 * super(false) drops ELEMENT_TYPE, leaving just the constraint combo and the optional boolean
	 * under CATEGORY_PART_SELECTOR.
	 */
	public static class PartSelectorSelectionPropertyDescriptors extends PropertyDescriptors
	{
		public static final PartSelectorSelectionPropertyDescriptors INSTANCE = new PartSelectorSelectionPropertyDescriptors();

		public PartSelectorSelectionPropertyDescriptors()
		{
			super(false);
			List<String> items = getEnumNames(EnumSet.allOf(PartSelectorConstraint.class));
			add(CATEGORY_PART_SELECTOR, PART_SELECTOR_CONSTRAINT_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(CATEGORY_PART_SELECTOR, PART_SELECTOR_OPTIONAL_PROPERTY,
					new BooleanTonicPropertyDescriptorFactory(false));
		}
	}

	/**
	 * No element type; the only entry is the default combo built from PartSelectorDefault names.
	 */
	public static class PartSelectorChildSelectionMembershipPropertyDescriptors extends PropertyDescriptors
	{
		public static final PartSelectorChildSelectionMembershipPropertyDescriptors INSTANCE = new PartSelectorChildSelectionMembershipPropertyDescriptors();

		public PartSelectorChildSelectionMembershipPropertyDescriptors()
		{
			super(false);
			List<String> items = getEnumNames(EnumSet.allOf(PartSelectorDefault.class));
			add(CATEGORY_PART_SELECTOR, PART_SELECTOR_DEFAULT_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
		}
	}

	/**
	 * Adds the membership entry after everything in PartSelectorPropertyDescriptors, so this set
	 * carries both the selection entry and the membership entry.
	 */
	public static class PartSelectorSelectorChildPropertyDescriptors extends PartSelectorPropertyDescriptors
	{
		public static final PartSelectorSelectorChildPropertyDescriptors INSTANCE = new PartSelectorSelectorChildPropertyDescriptors();

		public PartSelectorSelectorChildPropertyDescriptors()
		{
			add(CATEGORY_LOGIC, PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							return new PropertySheetIndirectionDescriptor(displayName,
									new PartSelectorChildSelectionMembershipIndirection(),
									new PartSelectorChildSelectionMembershipPropertyDescriptors());
						}
					});
		}
	}

	/**
	 * This set and the part selector child, document part selector child and
	 * model-with-data-content selector child sets each append the same membership entry to their
	 * parent's list. The factory is written out as a separate anonymous class in each.
	 */
	public static class ModelSelectorChildPropertyDescriptors extends ModelPropertyDescriptors
	{
		public static final ModelSelectorChildPropertyDescriptors INSTANCE = new ModelSelectorChildPropertyDescriptors();

		public ModelSelectorChildPropertyDescriptors()
		{
			add(CATEGORY_LOGIC, PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							return new PropertySheetIndirectionDescriptor(displayName,
									new PartSelectorChildSelectionMembershipIndirection(),
									new PartSelectorChildSelectionMembershipPropertyDescriptors());
						}
					});
		}
	}

	public static class PartSelectorChildPropertyDescriptors extends PartPropertyDescriptors
	{
		public static final PartSelectorChildPropertyDescriptors INSTANCE = new PartSelectorChildPropertyDescriptors();

		public PartSelectorChildPropertyDescriptors()
		{
			add(CATEGORY_LOGIC, PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							return new PropertySheetIndirectionDescriptor(displayName,
									new PartSelectorChildSelectionMembershipIndirection(),
									new PartSelectorChildSelectionMembershipPropertyDescriptors());
						}
					});
		}
	}

	public static class DocumentPartSelectorChildPropertyDescriptors extends DocumentPartPropertyDescriptors
	{
		public static DocumentPartSelectorChildPropertyDescriptors INSTANCE = new DocumentPartSelectorChildPropertyDescriptors();

		private DocumentPartSelectorChildPropertyDescriptors()
		{
			add(CATEGORY_LOGIC, PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							return new PropertySheetIndirectionDescriptor(displayName,
									new PartSelectorChildSelectionMembershipIndirection(),
									new PartSelectorChildSelectionMembershipPropertyDescriptors());
						}
					});

		}
	}

	/**
	 * ModelPropertyDescriptors entries plus DATA_CONTENT, entered through a data-node factory with
	 * a null filter.
	 */
	public static class ModelWithDataContentPropertyDescriptors extends ModelPropertyDescriptors
	{
		public static final ModelWithDataContentPropertyDescriptors INSTANCE = new ModelWithDataContentPropertyDescriptors();

		public ModelWithDataContentPropertyDescriptors()
		{
			add(CATEGORY_BASIC, DATA_CONTENT_PROPERTY,
					new DataNodePropertyDescriptorFactory(null, false));
		}
	}

	public static class ModelWithDataContentSelectorChildPropertyDescriptors
			extends ModelWithDataContentPropertyDescriptors
	{
		public static final ModelWithDataContentSelectorChildPropertyDescriptors INSTANCE = new ModelWithDataContentSelectorChildPropertyDescriptors();

		public ModelWithDataContentSelectorChildPropertyDescriptors()
		{
			add(CATEGORY_LOGIC, PART_SELECTOR_CHILD_SELECTION_MEMBERSHIP_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							return new PropertySheetIndirectionDescriptor(displayName,
									new PartSelectorChildSelectionMembershipIndirection(),
									new PartSelectorChildSelectionMembershipPropertyDescriptors());
						}
					});
		}
	}

	/**
	 * ELEMENT_TYPE, then expression, editable, resolve and spellchecking; the three boolean
	 * factories are all built with false.
	 */
	public static class DataPropertyDescriptors extends PropertyDescriptors
	{
		public static final DataPropertyDescriptors INSTANCE = new DataPropertyDescriptors();

		public DataPropertyDescriptors()
		{
			add(CATEGORY_BASIC, DATA_EXPRESSION_PROPERTY, new DataExpressionPropertyDescriptorFactory());
			add(CATEGORY_BASIC, DATA_EDITABLE_PROPERTY, new BooleanTonicPropertyDescriptorFactory(false));
			add(CATEGORY_BASIC, DATA_RESOLVE_PROPERTY, new BooleanTonicPropertyDescriptorFactory(false));
			add(CATEGORY_BASIC, SPELLCHECKING_PROPERTY, new BooleanTonicPropertyDescriptorFactory(false));
		}
	}

	/**
	 * ID plus a visible-if entry in CATEGORY_LOGIC, using the same visible-if factory as the part
	 * sets.
	 */
	public static class ColumnPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final ColumnPropertyDescriptors INSTANCE = new ColumnPropertyDescriptors();

		public ColumnPropertyDescriptors()
		{
			add(CATEGORY_LOGIC, VISIBLE_IF_PROPERTY, new VisibleIfDataNodePropertyDescriptorFactory(null, false));
		}
	}

	/**
	 * Group ID as plain text and a description built with the no-argument localizable factory.
	 */
	public static class PDFRadioGroupPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final PDFRadioGroupPropertyDescriptors INSTANCE = new PDFRadioGroupPropertyDescriptors();

		public PDFRadioGroupPropertyDescriptors()
		{
			add(CATEGORY_BASIC, GROUP_ID_PROPERTY, new TextPropertyDescriptorFactory());
			add(CATEGORY_BASIC, DESCRIPTION_PROPERTY, new LocalizablePropertyDescriptorFactory());
		}
	}

	/**
	 * Adds nothing, so the set is ELEMENT_TYPE and ID in its own INSTANCE.
	 */
	public static class PDFFormEventsPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final PDFFormEventsPropertyDescriptors INSTANCE = new PDFFormEventsPropertyDescriptors();
	}

	/**
	 * The footnote, endnote and inline label container sets add nothing; each holds ELEMENT_TYPE,
	 * ID and LANGUAGE in its own INSTANCE.
	 */
	public static class FootnotePropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final FootnotePropertyDescriptors INSTANCE = new FootnotePropertyDescriptors();
	}

	public static class EndnotePropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final EndnotePropertyDescriptors INSTANCE = new EndnotePropertyDescriptors();
	}

	public static class InlineLabelContainerPropertyDescriptors extends NonLeafContentElementPropertyDescriptors
	{
		public static final InlineLabelContainerPropertyDescriptors INSTANCE = new InlineLabelContainerPropertyDescriptors();
	}

	/**
	 * A nested set with one entry and no element type, the for-each marker scope combo. Its
	 * category is null, as for every entry of the property-source sets that follow.
	 */
	public static class ForEachMarkerPropertySourcePropertyDescriptors extends PropertyDescriptors
	{
		public static final ForEachMarkerPropertySourcePropertyDescriptors INSTANCE = new ForEachMarkerPropertySourcePropertyDescriptors();

		public ForEachMarkerPropertySourcePropertyDescriptors()
		{
			super(false);
			List<String> items = getEnumNames(EnumSet.allOf(ForEachMarkerScope.class));
			add(null, FOR_EACH_MARKER_SCOPE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
		}
	}

	/**
	 * The if-not-exist combo, then an alternative URI chosen through a model dialog for
	 * TONIC_MODEL resources. The image and attachment variants below keep the combo but pick the
	 * alternative URI from IMAGE resources through a file dialog; they differ from each other only
	 * in the last flag.
	 */
	public static class DataUriPropertySourcePropertyDescriptors extends PropertyDescriptors
	{
		public static final DataUriPropertySourcePropertyDescriptors INSTANCE = new DataUriPropertySourcePropertyDescriptors();

		public DataUriPropertySourcePropertyDescriptors()
		{
			super(false);
			List<String> items = getEnumNames(EnumSet.allOf(IfNotExist.class));
			add(null, DATA_URI_IF_NOT_EXIST_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(null, DATA_URI_ALTERNATIVE_URI_PROPERTY,
					new ModelDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.TONIC_MODEL }, true, true, false));
		}
	}

	public static class ImageDataUriPropertySourcePropertyDescriptors extends PropertyDescriptors
	{
		public static final ImageDataUriPropertySourcePropertyDescriptors INSTANCE = new ImageDataUriPropertySourcePropertyDescriptors();

		public ImageDataUriPropertySourcePropertyDescriptors()
		{
			super(false);
			List<String> items = getEnumNames(EnumSet.allOf(IfNotExist.class));
			add(null, DATA_URI_IF_NOT_EXIST_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(null, DATA_URI_ALTERNATIVE_URI_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, false));
		}
	}

	public static class AttachmentDataUriPropertySourcePropertyDescriptors extends PropertyDescriptors
	{
		public static final AttachmentDataUriPropertySourcePropertyDescriptors INSTANCE = new AttachmentDataUriPropertySourcePropertyDescriptors();

		public AttachmentDataUriPropertySourcePropertyDescriptors()
		{
			super(false);
			List<String> items = getEnumNames(EnumSet.allOf(IfNotExist.class));
			add(null, DATA_URI_IF_NOT_EXIST_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			add(null, DATA_URI_ALTERNATIVE_URI_PROPERTY,
					new FileDialogPropertyDescriptorFactory(true,
							new WorkbenchResourceType[] { WorkbenchResourceType.IMAGE }, true, true, true));
		}
	}

	/**
	 * Marker name first, then a scope combo and an occurrence combo, all without category and
	 * without an element type.
	 */
	public static class VisibleIfMarkerPropertySourcePropertyDescriptors extends PropertyDescriptors
	{
		public static final VisibleIfMarkerPropertySourcePropertyDescriptors INSTANCE = new VisibleIfMarkerPropertySourcePropertyDescriptors();

		public VisibleIfMarkerPropertySourcePropertyDescriptors()
		{
			super(false);
			add(null, VISIBLE_IF_MARKER_NAME_PROPERTY, new VisibleIfMarkerNamePropertyDescriptorFactory());
			List<String> items = getEnumNames(EnumSet.allOf(ForEachMarkerScope.class));
			add(null, MARKER_SCOPE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
			items = getEnumNames(EnumSet.allOf(MarkerOccurrence.class));
			add(null, MARKER_OCCURRENCE_PROPERTY,
					new ComboBoxPropertyDescriptorFactory(items.toArray(new String[items.size()])));
		}
	}

	/**
	 * Base for content elements with children. The ID entry depends on includeId, and LANGUAGE is
	 * always added after it through a data-node factory. Many sets above extend this class
	 * although it is declared later, since declaration order in the file does not affect class
	 * initialization.
	 */
	public static class NonLeafContentElementPropertyDescriptors extends AbstractElementObjectPropertyDescriptors
	{
		public static final NonLeafContentElementPropertyDescriptors INSTANCE = new NonLeafContentElementPropertyDescriptors();

		public NonLeafContentElementPropertyDescriptors()
		{
			this(true);
		}

		public NonLeafContentElementPropertyDescriptors(boolean includeId)
		{
			super(includeId);
			add(CATEGORY_BASIC, LANGUAGE_PROPERTY, new DataNodePropertyDescriptorFactory(null, false));
		}
	}

	/**
	 * Abstract base with a protected constructor that adds the annotation ID under
	 * CATEGORY_ANNOTATIONS after the inherited element type. The end set adds nothing more, while
	 * the start set adds the start type.
	 */
	public static abstract class AnnotationPropertyDescriptors extends AbstractObjectPropertyDescriptors
	{
		protected AnnotationPropertyDescriptors()
		{
			add(CATEGORY_ANNOTATIONS, ANNOTATION_ID_PROPERTY, new TextPropertyDescriptorFactory());
		}
	}

	public static class AnnotationStartPropertyDescriptors extends AnnotationPropertyDescriptors
	{
		public static final AnnotationStartPropertyDescriptors INSTANCE = new AnnotationStartPropertyDescriptors();

		public AnnotationStartPropertyDescriptors()
		{
			add(CATEGORY_ANNOTATIONS, ANNOTATION_START_TYPE_PROPERTY,
					new IPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							// If the model is an IdRef, the edit value is its ID; any other model,
							// including null, is used as is.
							Object editValue = model instanceof IdRef ? ((IdRef) model).getId() : model;
							// The delegate refers to AnnotationStartPropertyDescriptors.INSTANCE,
							// which is read only when createPropertyDescriptor runs. While this
							// constructor builds INSTANCE itself the field is still unassigned,
							// but the factory body is only stored here, not executed.
							IPropertyDescriptor delegate = new PropertySheetIndirectionDescriptor(id,
									displayName, new AnnotationStartIndirection(),
									AnnotationStartPropertyDescriptors.INSTANCE);
							// A plain text descriptor keyed by ANNOTATION_START_TYPE_PROPERTY is
							// built for the edit value and handed to the wrapper with the
							// delegate; the wrapper gets the id and label passed to the factory.
							IPropertyDescriptor editValueDescriptor = new TextPropertyDescriptor(
									ANNOTATION_START_TYPE_PROPERTY, displayName);
							return new WrapperPropertyDescriptor(id, displayName, editValue, delegate,
									editValueDescriptor);
						}
					});
		}
	}

	public static class AnnotationEndPropertyDescriptors extends AnnotationPropertyDescriptors
	{
		public static final AnnotationEndPropertyDescriptors INSTANCE = new AnnotationEndPropertyDescriptors();
	}

	/**
	 * Every entry added here is filed under CATEGORY_ANNOTATIONS. Author and completion author
	 * each appear twice, once as an ID and once as a name, and each pair goes to
	 * UserPropertyDescriptors through an indirection.
	 */
	public static class MessagePropertyDescriptors extends AbstractObjectPropertyDescriptors
	{
		public static final MessagePropertyDescriptors INSTANCE = new MessagePropertyDescriptors();

		public MessagePropertyDescriptors()
		{
			add(CATEGORY_ANNOTATIONS, MESSAGE_AUTHOR_ID_PROPERTY,
					new ReadOnlyTextPropertyDescriptorFactory() {
						// The anonymous subclass replaces createPropertyDescriptor outright, so
						// the descriptor comes only from this method.
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							// The ID row delegates to UserPropertyDescriptors.INSTANCE through the
							// message author indirection, with no filter set.
							return new PropertySheetIndirectionDescriptor(id, displayName,
									new MessageAuthorIndirection(), UserPropertyDescriptors.INSTANCE);
						}
					});
			add(CATEGORY_ANNOTATIONS, MESSAGE_AUTHOR_NAME_PROPERTY,
					new ReadOnlyTextPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							PropertySheetIndirectionDescriptor descriptor = new PropertySheetIndirectionDescriptor(
									id, displayName, new MessageAuthorIndirection(),
									UserPropertyDescriptors.INSTANCE);
							// The name row uses the same kind of indirection as the ID row, but
							// sets a PropertySheetIndirectionFilter on
							// UserPropertyDescriptors.NAME_PROPERTY.
							descriptor.setFilters(new IPropertySheetEntryFilter[] {
									new PropertySheetIndirectionFilter(UserPropertyDescriptors.NAME_PROPERTY) });
							return descriptor;
						}
					});

			// Dates use a read-only factory with a cell editor factory that makes a new
			// ReadOnlyDateCellEditor for each parent composite it is given.
			add(CATEGORY_ANNOTATIONS, MESSAGE_DATE_PROPERTY,
					new ReadOnlyPropertyDescriptorFactory(
							new ReadOnlyPropertyDescriptorFactory.AbstractCellEditorFactory() {
								@Override
								public CellEditor createCellEditor(Composite parent, Object model)
								{
									return new ReadOnlyDateCellEditor(parent);
								}
							}));
			// The completion author entries mirror the author pair, with
			// MessageCompletionAuthorIndirection in place of MessageAuthorIndirection.
			add(CATEGORY_ANNOTATIONS, MESSAGE_COMPLETION_AUTHOR_ID_PROPERTY,
					new ReadOnlyTextPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							return new PropertySheetIndirectionDescriptor(id, displayName,
									new MessageCompletionAuthorIndirection(), UserPropertyDescriptors.INSTANCE);
						}
					});
			add(CATEGORY_ANNOTATIONS, MESSAGE_COMPLETION_AUTHOR_NAME_PROPERTY,
					new ReadOnlyTextPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							PropertySheetIndirectionDescriptor descriptor = new PropertySheetIndirectionDescriptor(
									id, displayName, new MessageCompletionAuthorIndirection(),
									UserPropertyDescriptors.INSTANCE);
							descriptor.setFilters(new IPropertySheetEntryFilter[] {
									new PropertySheetIndirectionFilter(UserPropertyDescriptors.NAME_PROPERTY) });
							return descriptor;
						}
					});
			add(CATEGORY_ANNOTATIONS, MESSAGE_COMPLETION_DATE_PROPERTY,
					new ReadOnlyPropertyDescriptorFactory(
							new ReadOnlyPropertyDescriptorFactory.AbstractCellEditorFactory() {
								@Override
								public CellEditor createCellEditor(Composite parent, Object model)
								{
									return new ReadOnlyDateCellEditor(parent);
								}
							}));
			// The message text uses a TextPropertyDescriptor subclass whose editor is built here
			// instead of by TextPropertyDescriptor's own createPropertyEditor.
			add(CATEGORY_ANNOTATIONS, MESSAGE_TEXT_PROPERTY,
					new ReadOnlyTextPropertyDescriptorFactory() {
						@Override
						public IPropertyDescriptor createPropertyDescriptor(Object model, Property id,
								String displayName)
						{
							// Shows the message text on one line, line breaks become spaces
							return new TextPropertyDescriptor(id, displayName) {
								@Override
								public CellEditor createPropertyEditor(Composite parent)
								{
									CellEditor editor = new TextPropertyCellEditor(parent) {
										protected Object doGetValue()
										{
											// The cast expects the inherited value to be a String
											// or null; a value of another type would throw
											// ClassCastException.
											String str = (String) super.doGetValue();
											if (str == null)
											{
												return null;
											}
											// Each '\n' becomes one space, so "a\nb" is returned
											// as "a b"; a null value has already returned null
											// before replace is reached.
											return str.replace('\n', ' ');
										};

										// The empty body replaces whatever TextPropertyCellEditor
										// does on activation.
										@Override
										public void activate()
										{
											// read-only
										}
									};
									// Since createPropertyEditor is overridden, the descriptor's
									// validator reaches the editor only through this call; it may
									// be null.
									editor.setValidator(getValidator());
									return editor;
								}
							};
						}
					});
		}
	}

	/**
	 * Label key for a property, built as "PropertyDescriptors." plus its name string.
	 * NAME_PROPERTY gives "PropertyDescriptors.NAME_PROPERTY" and ICON_URI_PROPERTY gives
	 * "PropertyDescriptors.ICON_URI". Being protected and not final, it can be overridden by a
	 * subclass.
	 */
	protected String getPropertyMessageKey( Property property )
	{
		return "PropertyDescriptors." + property.getName();
	}

	/**
	 * Scans PROPERTIES in list order with a case-sensitive String.equals and returns the first
	 * Property whose name matches exactly; a name not in the list gives null. For example,
	 * getPropertyByName("MARKER_POSITION_PROPERTY") returns MARKER_OCCURRENCE_PROPERTY, while
	 * "MARKER_OCCURRENCE_PROPERTY" returns null.
	 */
	public static Property getPropertyByName(String name)
	{
		for (Property property : PROPERTIES)
		{
			if (property.getName().equals(name))
			{
				return property;
			}
		}
		return null;
	}

	/**
	 * Maps each constant of the set, in the ordinal order EnumSet iterates, to the message for
	 * "<simple class name>.<constant name>", so MarkerScope constants give keys starting with
	 * "MarkerScope.". Position i of the result matches the i-th constant present, which with
	 * EnumSet.allOf is ordinal i. An empty set gives an empty list.
	 */
	protected <E extends Enum<E>> List<String> getEnumNames(EnumSet<E> enumType)
	{
		List<String> items = new ArrayList<String>();
		for (E type : enumType)
		{
			// The prefix equals the enum's simple name for plain constants; for a constant
			// declared with its own class body, getSimpleName() returns the empty string.
			String prefix = type.getClass().getSimpleName() + ".";
			items.add(Messages.getString(prefix + type.name()));
		}
		return items;
	}
}
