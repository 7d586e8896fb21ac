/*
 * Maps each ExpressionType to one shared factory instance, which builds an ExpressionInfo for an
 * expression held by a document object. A static initializer fills two maps. One holds factories
 * that need only the expression object. The other holds factories that also need the element that
 * contains that object. getExpressionInfoFactory searches the second map first, then the first,
 * loads the given arguments into the factory it finds and returns it, and the caller then calls
 * createExpressionInfo. Each factory is a single instance that keeps the last arguments in fields,
 * so one caller's set-then-create sequence must finish before another caller reconfigures the same
 * factory.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.oms.AbstractOmsLogicElement;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.ModificationRight;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;
import de.dorrevia.mtext.tonic.dom.ui.Field;
import de.dorrevia.mtext.tonic.dom.ui.Group;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;

import java.util.HashMap;
import java.util.Map;

public class ExpressionInfoFactories {
	/**
	 * Factories here carry only the expression object and ignore any element passed to
	 * getExpressionInfoFactory. The map is created by this initializer, which runs before the
	 * static block below because Java runs static initializers in textual order. That is why the
	 * block can put into it straight away.
	 */
	private static Map<ExpressionType, AbstractExpressionElementInfoFactory> mExpressionElementInfoFactories =
			new HashMap<ExpressionType, AbstractExpressionElementInfoFactory>();

	/**
	 * Left unassigned here and created inside the static block before its first put. Either way,
	 * both maps are fully populated once class initialization finishes, which happens before any
	 * static method can run.
	 */
	private static Map<ExpressionType, AbstractExpressionNonElementInfoFactory> mExpressionNonElementInfoFactories;

	// Factories are shared per type; each call reconfigures the returned instance.
	public static <T, E extends Element> AbstractExpressionInfoFactory<T> getExpressionInfoFactory(
	        ExpressionType contentExpressionType, E expressionElement, T expressionObject) {
        // The raw map value is assigned to a generic type without any check, so nothing verifies
        // that T and E match the registered factory. A wrong object class only shows up later, as
        // a ClassCastException inside createExpressionInfo, when the erased field is cast for the
        // info constructor. For example, DATA finds ExpressionDataInfoFactory, which expects a
        // Data object and a Span element.
        AbstractExpressionInfoFactory<T> retval =
		        mExpressionNonElementInfoFactories.get(contentExpressionType);
		// The element map is searched first, so if a type were registered in both maps, the
		// element-carrying factory would win and the other would never be returned.
		if (retval != null) {
			((AbstractExpressionNonElementInfoFactory<T, E>)
			        retval).setExpressionElement(expressionElement);
			retval.setExpressionObject(expressionObject);
		} else {
			// Reached only when the type has no element-carrying factory. Here the
			// expressionElement argument is dropped, because these factories have nowhere to store
			// it.
			if ((retval = mExpressionElementInfoFactories.get(contentExpressionType)) != null) {
				retval.setExpressionObject(expressionObject);
			}
		}
		// Null when the type is in neither map, and no setter has run in that case. Callers must
		// check for null before calling createExpressionInfo.
		return retval;
	}

	/**
	 * Base for all factories. The expression type is fixed per instance at construction, while the
	 * expression object is replaced by every lookup. createExpressionInfo reads the fields at call
	 * time, so the info it builds reflects whatever was set last.
	 */
	public static abstract class AbstractExpressionInfoFactory<T> {
		/**
		 * Set once by the constructor. Most subclasses pass it on to the info they build, which
		 * lets one factory class serve several registered types.
		 */
		protected ExpressionType mExpressionType;
		/**
		 * Overwritten on each lookup through setExpressionObject. It stays null until the first
		 * lookup for this instance.
		 */
		protected T mExpressionObject;

		public AbstractExpressionInfoFactory(ExpressionType expressionType) {
			mExpressionType = expressionType;
		}

		/**
		 * No null check. A null object is stored as given and passed on to the next info
		 * constructor.
		 */
		public void setExpressionObject(T expressionObject) {
			mExpressionObject = expressionObject;
		}

		/**
		 * Builds a new info object from the current field values. Callers must set the object, and
		 * the element where one is used, before calling this.
		 */
		public abstract ExpressionInfo createExpressionInfo();
	}

	/**
	 * Adds the containing element, typed by E, so the info can see both the expression object and
	 * where it sits. This is the value type of the map that getExpressionInfoFactory searches
	 * first.
	 */
	private static abstract class AbstractExpressionNonElementInfoFactory<T, E extends Element>
	        extends AbstractExpressionInfoFactory<T> {
		/**
		 * Overwritten by setExpressionElement on every lookup, just like the expression object.
		 */
		protected E mExpressionElement;

		public AbstractExpressionNonElementInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		/**
		 * Called from getExpressionInfoFactory through an unchecked cast, so the argument's
		 * runtime class is not checked at this point.
		 */
		public void setExpressionElement(E expressionElement) {
			mExpressionElement = expressionElement;
		}
	}

	/**
	 * Adds no state. It exists only to type the map of factories that receive the expression
	 * object alone.
	 */
	private static abstract class AbstractExpressionElementInfoFactory<T>
	        extends AbstractExpressionInfoFactory<T> {

		public AbstractExpressionElementInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
	}

	/**
	 * Registered for DATA. It pairs a Data object with the Span that holds it.
	 */
	private static class ExpressionDataInfoFactory
	        extends AbstractExpressionNonElementInfoFactory<Data, Span> {
		public ExpressionDataInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionDataInfo(mExpressionObject, mExpressionType,
			        mExpressionElement);
		}
	}

	/**
	 * Registered for DYNAMIC_STYLE_REF. The style reference is paired with its ContentElement.
	 */
	private static class ExpressionDynamicStyleRefInfoFactory
	        extends AbstractExpressionNonElementInfoFactory<DynamicStyleRef, ContentElement> {
		public ExpressionDynamicStyleRefInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionDynamicStyleRefInfo(mExpressionObject, mExpressionType,
			        mExpressionElement);
		}
	}

	/**
	 * Registered for IMAGE_URI. It takes only the Image, so any element given at lookup is
	 * ignored.
	 */
	private static class ExpressionImageUriInfoFactory
	        extends AbstractExpressionElementInfoFactory<Image> {
		public ExpressionImageUriInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionImageUriInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for TABLE_CELL_ROW_SPAN and built from the Cell alone. The column-span factory
	 * below differs only in the info class it creates.
	 */
	private static class ExpressionCellRowSpanInfoFactory
			extends AbstractExpressionElementInfoFactory<Cell> {
		public ExpressionCellRowSpanInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionCellRowSpanInfo(mExpressionObject, mExpressionType);
		}
	}

	private static class ExpressionCellColSpanInfoFactory
			extends AbstractExpressionElementInfoFactory<Cell> {
		public ExpressionCellColSpanInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionCellColSpanInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for TABLE_COLUMN_VISIBLE_IF and built from the Column alone.
	 */
	private static class ExpressionColumnVisibleIfInfoFactory
			extends AbstractExpressionElementInfoFactory<Column> {
		public ExpressionColumnVisibleIfInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionColumnVisibleIfInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for ATTACHMENT_SECTION_DATA_URI and built from the AttachmentSection alone.
	 */
	private static class ExpressionAttachmentSectionDataUriInfoFactory
	        extends AbstractExpressionElementInfoFactory<AttachmentSection> {
		public ExpressionAttachmentSectionDataUriInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionAttachmentSectionDataUriInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for INLINE_FIELD. It pairs the InlineField with its Span, the same element type
	 * used for DATA.
	 */
	private static class ExpressionInlineFieldInfoFactory
	        extends AbstractExpressionNonElementInfoFactory<InlineField, Span> {
		public ExpressionInlineFieldInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionInlineFieldInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
	}

	/**
	 * Registered for INLINE_RADIO_BUTTON. It pairs the InlineRadioButton with its Span.
	 */
	private static class ExpressionInlineRadioButtonInfoFactory
	        extends AbstractExpressionNonElementInfoFactory<InlineRadioButton, Span> {
		public ExpressionInlineRadioButtonInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionInlineRadioButtonInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
	}

	/**
	 * One class registered under four types: ABSTRACT_PART_FOR_EACH, ABSTRACT_PART_VALIDATION,
	 * ABSTRACT_PART_VISIBLE_IF and ABSTRACT_PART_VISIBLE_IF_MARKER. Each registration is a
	 * separate instance, and the stored type passed to the info is what tells them apart.
	 */
	private static class ExpressionAbstractPartInfoFactory
			extends AbstractExpressionElementInfoFactory<AbstractPart> {
		public  ExpressionAbstractPartInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionAbstractPartInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for PART_REF_PARAM. A Param is paired with the PartRef that declares it.
	 */
	private static class ExpressionPartRefParamInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Param, PartRef> {
		public ExpressionPartRefParamInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionPartRefParamInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
	}

	/**
	 * Registered for PART_REF_DATA_URI. The PartRef is the expression object itself, with no
	 * separate element.
	 */
	private static class ExpressionPartRefDataUriInfoFactory
			extends AbstractExpressionElementInfoFactory<PartRef> {
		public ExpressionPartRefDataUriInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionPartRefDataUriInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for PART_REF_DATA_CONTENT. It uses the same PartRef input as the data-URI factory
	 * but builds a different info class.
	 */
	private static class ExpressionPartRefDataContentInfoFactory
			extends AbstractExpressionElementInfoFactory<PartRef> {
		public ExpressionPartRefDataContentInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionPartRefDataContentInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for REPLACEMENT only. REPLACEMENT_FOR_EACH and REPLACEMENT_FROM use their own
	 * classes below, even though all three take a Replace and an Element.
	 */
	private static class ExpressionReplacementInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Replace, Element> {
		public ExpressionReplacementInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionReplacementInfo(mExpressionObject, mExpressionType,
							mExpressionElement);
		}
	}

	/**
	 * Four registrations share this class: TARGET_COPIES, TARGET_INSTANCE_ID_EXPRESSION,
	 * TARGET_VISIBLE_IF and TARGET_FOR_EACH. Each gets its own instance, and the stored type is
	 * forwarded to the info.
	 */
	private static class ExpressionTargetInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Target, Element> {
		public ExpressionTargetInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionTargetInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for ACTION_LINK_SCRIPT and ACTION_LINK_VISIBLE_IF. The element is the Part that
	 * holds the link.
	 */
	private static class ExpressionActionLinkInfoFactory
			extends AbstractExpressionNonElementInfoFactory<ActionLink, Part> {
		public ExpressionActionLinkInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionGuideActionLinkInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for CONTENT_LINK_DATA_NODE and CONTENT_LINK_VISIBLE_IF. The ContentLink is paired
	 * with its Part.
	 */
	private static class ExpressionContentLinkInfoFactory
			extends AbstractExpressionNonElementInfoFactory<ContentLink, Part> {
		public ExpressionContentLinkInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionGuideContentLinkInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for GUIDE_FOLDER_VISIBLE_IF. The GuideFolder is paired with its Part.
	 */
	private static class ExpressionGuideFolderInfoFactory
			extends AbstractExpressionNonElementInfoFactory<GuideFolder, Part> {
		public ExpressionGuideFolderInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionGuideFolderInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for FIELD_DATA_NODE and FIELD_VISIBLE_IF. It builds an input-area field info from
	 * the Field and its Part.
	 */
	private static class ExpressionFieldInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Field, Part> {
		public ExpressionFieldInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionInputAreaFieldInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for GROUP_VISIBLE_IF. It builds an input-area group info from the Group and its
	 * Part.
	 */
	private static class ExpressionGroupInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Group, Part> {
		public ExpressionGroupInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionInputAreaGroupInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for TARGET_PARAM_DEF. Its for-each variant is served by the generic logic-element
	 * factory further down.
	 */
	private static class ExpressionTargetParamDefInfoFactory
			extends AbstractExpressionNonElementInfoFactory<TargetParamDef, Element> {
		public ExpressionTargetParamDefInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionTargetParamDefInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for ADDITIONAL_FOR_EACH. It takes a Part alone, just as ExpressionPartInfoFactory
	 * does, but builds a different info class.
	 */
	private static class ExpressionForEachAdditionalInfoFactory
			extends AbstractExpressionElementInfoFactory<Part> {
		public ExpressionForEachAdditionalInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionForEachAdditionalInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for MODIFICATION_RIGHT_APPLY_IF. The ModificationRight is paired with its Part.
	 */
	private static class ExpressionModificationRightInfoFactory
			extends AbstractExpressionNonElementInfoFactory<ModificationRight, Part> {
		public ExpressionModificationRightInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionModificationRightInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for CHART_DYNAMIC_DATA_ROW_EXPRESSION. Unlike most factories, it does not pass
	 * the stored expression type to the info constructor, so the info receives only the data row
	 * and its Chart.
	 */
	private static class ExpressionChartDynamicDataRowInfoFactory
			extends AbstractExpressionNonElementInfoFactory<ExpressionChartDynamicDataRowInfo.DataRowInfo, Chart> {
		public ExpressionChartDynamicDataRowInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionChartDynamicDataRowInfo(mExpressionObject, mExpressionElement);
		}
	}

	/**
	 * Registered for DATA_NODE_DEF_SCRIPT. Like the chart factory, it passes only the object and
	 * the element and leaves out the stored type.
	 */
	private static class ExpressionDataNodeDefInfoFactory
			extends AbstractExpressionNonElementInfoFactory<DataNodeDef, Part> {
		public ExpressionDataNodeDefInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionDataNodeDefInfo(mExpressionObject, mExpressionElement);
		}
	}

	/**
	 * Registered for REPLACEMENT_FOR_EACH and paired with the containing Element.
	 */
	private static class ExpressionReplacementForEachInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Replace, Element> {
		public ExpressionReplacementForEachInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionReplacementForEachInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Registered for REPLACEMENT_FROM and paired with the containing Element.
	 */
	private static class ExpressionReplacementFromInfoFactory
			extends AbstractExpressionNonElementInfoFactory<Replace, Element> {
		public ExpressionReplacementFromInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionReplacementFromInfo(mExpressionObject, mExpressionType,
					mExpressionElement);
		}
	}

	/**
	 * Generic over any AbstractOmsLogicElement and registered twice. T is erased at runtime and
	 * both instances are stored under the raw map type, so the registrations differ only in their
	 * stored expression type.
	 */
	private static class ExpressionOmsLogicElementForEachInfoFactory<T extends AbstractOmsLogicElement>
			extends AbstractExpressionNonElementInfoFactory<T, Element> {
		public ExpressionOmsLogicElementForEachInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionOmsLogicElementForEachInfo<T>(mExpressionObject, mExpressionType,
					 mExpressionElement);
		}
	}

	/**
	 * Registered for PART_SWITCH and PART_CASE, with a separate instance for each. The stored type
	 * is forwarded so the info can tell them apart.
	 */
	private static class ExpressionPartInfoFactory
			extends AbstractExpressionElementInfoFactory<Part> {
		public ExpressionPartInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionPartInfo(mExpressionObject, mExpressionType);
		}
	}

	/**
	 * Registered for BARCODE_INPUT_DATA_EXPRESSION. The expression object is a plain String,
	 * paired with the Image that holds it.
	 */
	private static class ExpressionBarcodeInputDataInfoFactory
			extends AbstractExpressionNonElementInfoFactory<String, Image> {
		public ExpressionBarcodeInputDataInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionBarcodeInputDataInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
	}

	/**
	 * Registered for INLINE_IMAGE_PARAM_EXPRESSION. An InlineImageParam is paired with its Image.
	 */
	private static class ExpressionInlineImageParamInfoFactory
			extends AbstractExpressionNonElementInfoFactory<InlineImageParam, Image> {
		public ExpressionInlineImageParamInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}

		@Override
		public ExpressionInfo createExpressionInfo() {
			return new ExpressionInlineImageParamInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
	}

	static {
		// Each put below creates a new instance and passes the map key into its constructor, so
		// key and stored type always match. Registering a new type means adding a put to the map
		// that matches the factory's base class.
		mExpressionElementInfoFactories.put(ExpressionType.IMAGE_URI,
		        new ExpressionImageUriInfoFactory(ExpressionType.IMAGE_URI));
		mExpressionElementInfoFactories.put(ExpressionType.ABSTRACT_PART_FOR_EACH,
				new ExpressionAbstractPartInfoFactory(ExpressionType.ABSTRACT_PART_FOR_EACH));
		mExpressionElementInfoFactories.put(ExpressionType.ABSTRACT_PART_VALIDATION,
				new ExpressionAbstractPartInfoFactory(ExpressionType.ABSTRACT_PART_VALIDATION));
		mExpressionElementInfoFactories.put(ExpressionType.ABSTRACT_PART_VISIBLE_IF,
				new ExpressionAbstractPartInfoFactory(ExpressionType.ABSTRACT_PART_VISIBLE_IF));
		mExpressionElementInfoFactories.put(ExpressionType.ABSTRACT_PART_VISIBLE_IF_MARKER,
				new ExpressionAbstractPartInfoFactory(ExpressionType.ABSTRACT_PART_VISIBLE_IF_MARKER));
		mExpressionElementInfoFactories.put(ExpressionType.ADDITIONAL_FOR_EACH,
				new ExpressionForEachAdditionalInfoFactory(ExpressionType.ADDITIONAL_FOR_EACH));
		mExpressionElementInfoFactories.put(ExpressionType.PART_REF_DATA_URI,
				new ExpressionPartRefDataUriInfoFactory(ExpressionType.PART_REF_DATA_URI));
		mExpressionElementInfoFactories.put(ExpressionType.PART_REF_DATA_CONTENT,
				new ExpressionPartRefDataContentInfoFactory(ExpressionType.PART_REF_DATA_CONTENT));
		mExpressionElementInfoFactories.put(ExpressionType.ATTACHMENT_SECTION_DATA_URI,
				new ExpressionAttachmentSectionDataUriInfoFactory(
				        ExpressionType.ATTACHMENT_SECTION_DATA_URI));
		// Both part keys get their own instance of the same class, so reconfiguring one does not
		// change the other.
		mExpressionElementInfoFactories.put(ExpressionType.PART_SWITCH,
				new ExpressionPartInfoFactory(ExpressionType.PART_SWITCH));
		mExpressionElementInfoFactories.put(ExpressionType.PART_CASE,
				new ExpressionPartInfoFactory(ExpressionType.PART_CASE));
		mExpressionElementInfoFactories.put(ExpressionType.TABLE_CELL_COL_SPAN,
				new ExpressionCellColSpanInfoFactory(ExpressionType.TABLE_CELL_COL_SPAN));
		mExpressionElementInfoFactories.put(ExpressionType.TABLE_CELL_ROW_SPAN,
				new ExpressionCellRowSpanInfoFactory(ExpressionType.TABLE_CELL_ROW_SPAN));
		mExpressionElementInfoFactories.put(ExpressionType.TABLE_COLUMN_VISIBLE_IF,
				new ExpressionColumnVisibleIfInfoFactory(ExpressionType.TABLE_COLUMN_VISIBLE_IF));

		// Created here, at the start of the second half of the block. Every put to this map comes
		// after this line, so none of them can hit a null map.
		mExpressionNonElementInfoFactories =
		        new HashMap<ExpressionType, AbstractExpressionNonElementInfoFactory>();
		mExpressionNonElementInfoFactories.put(ExpressionType.DATA,
		        new ExpressionDataInfoFactory(ExpressionType.DATA));
		mExpressionNonElementInfoFactories.put(ExpressionType.DYNAMIC_STYLE_REF,
		        new ExpressionDynamicStyleRefInfoFactory(ExpressionType.DYNAMIC_STYLE_REF));
		mExpressionNonElementInfoFactories.put(ExpressionType.INLINE_FIELD,
		        new ExpressionInlineFieldInfoFactory(ExpressionType.INLINE_FIELD));
		mExpressionNonElementInfoFactories.put(ExpressionType.INLINE_RADIO_BUTTON,
				new ExpressionInlineRadioButtonInfoFactory(ExpressionType.INLINE_RADIO_BUTTON));
		mExpressionNonElementInfoFactories.put(ExpressionType.PART_REF_PARAM,
				new ExpressionPartRefParamInfoFactory(ExpressionType.PART_REF_PARAM));
		mExpressionNonElementInfoFactories.put(ExpressionType.REPLACEMENT,
				new ExpressionReplacementInfoFactory(ExpressionType.REPLACEMENT));
		mExpressionNonElementInfoFactories.put(ExpressionType.REPLACEMENT_FOR_EACH,
				new ExpressionReplacementForEachInfoFactory(ExpressionType.REPLACEMENT_FOR_EACH));
		mExpressionNonElementInfoFactories.put(ExpressionType.REPLACEMENT_FROM,
				new ExpressionReplacementFromInfoFactory(ExpressionType.REPLACEMENT_FROM));
		// Target copies, instance id, visibility and for-each each get a separate
		// ExpressionTargetInfoFactory carrying its own key.
		mExpressionNonElementInfoFactories.put(ExpressionType.TARGET_COPIES,
				new ExpressionTargetInfoFactory(ExpressionType.TARGET_COPIES));
		mExpressionNonElementInfoFactories.put(ExpressionType.TARGET_INSTANCE_ID_EXPRESSION,
				new ExpressionTargetInfoFactory(ExpressionType.TARGET_INSTANCE_ID_EXPRESSION));
		mExpressionNonElementInfoFactories.put(ExpressionType.TARGET_VISIBLE_IF,
				new ExpressionTargetInfoFactory(ExpressionType.TARGET_VISIBLE_IF));
		mExpressionNonElementInfoFactories.put(ExpressionType.TARGET_FOR_EACH,
				new ExpressionTargetInfoFactory(ExpressionType.TARGET_FOR_EACH));
		mExpressionNonElementInfoFactories.put(ExpressionType.ACTION_LINK_SCRIPT,
				new ExpressionActionLinkInfoFactory(ExpressionType.ACTION_LINK_SCRIPT));
		mExpressionNonElementInfoFactories.put(ExpressionType.ACTION_LINK_VISIBLE_IF,
				new ExpressionActionLinkInfoFactory(ExpressionType.ACTION_LINK_VISIBLE_IF));
		mExpressionNonElementInfoFactories.put(ExpressionType.CONTENT_LINK_DATA_NODE,
				new ExpressionContentLinkInfoFactory(ExpressionType.CONTENT_LINK_DATA_NODE));
		mExpressionNonElementInfoFactories.put(ExpressionType.CONTENT_LINK_VISIBLE_IF,
				new ExpressionContentLinkInfoFactory(ExpressionType.CONTENT_LINK_VISIBLE_IF));
		mExpressionNonElementInfoFactories.put(ExpressionType.GUIDE_FOLDER_VISIBLE_IF,
				new ExpressionGuideFolderInfoFactory(ExpressionType.GUIDE_FOLDER_VISIBLE_IF));
		mExpressionNonElementInfoFactories.put(ExpressionType.FIELD_DATA_NODE,
				new ExpressionFieldInfoFactory(ExpressionType.FIELD_DATA_NODE));
		mExpressionNonElementInfoFactories.put(ExpressionType.FIELD_VISIBLE_IF,
				new ExpressionFieldInfoFactory(ExpressionType.FIELD_VISIBLE_IF));
		mExpressionNonElementInfoFactories.put(ExpressionType.GROUP_VISIBLE_IF,
				new ExpressionGroupInfoFactory(ExpressionType.GROUP_VISIBLE_IF));
		mExpressionNonElementInfoFactories.put(ExpressionType.TARGET_PARAM_DEF,
				new ExpressionTargetParamDefInfoFactory(ExpressionType.TARGET_PARAM_DEF));
		// The type argument is written out explicitly here. The next registration leaves it to the
		// diamond, and after erasure the two produce the same runtime class.
		mExpressionNonElementInfoFactories.put(ExpressionType.TARGET_PARAM_DEF_FOR_EACH,
				new ExpressionOmsLogicElementForEachInfoFactory<TargetParamDef>(
						ExpressionType.TARGET_PARAM_DEF_FOR_EACH));
		mExpressionNonElementInfoFactories.put(ExpressionType.RENDERER_METADATA_KEY_FOR_EACH,
				new ExpressionOmsLogicElementForEachInfoFactory<>(
						ExpressionType.RENDERER_METADATA_KEY_FOR_EACH));
		mExpressionNonElementInfoFactories.put(ExpressionType.MODIFICATION_RIGHT_APPLY_IF,
				new ExpressionModificationRightInfoFactory(ExpressionType.MODIFICATION_RIGHT_APPLY_IF));
		// The stored key is kept by this instance but is not read when it builds its info.
		mExpressionNonElementInfoFactories.put(ExpressionType.CHART_DYNAMIC_DATA_ROW_EXPRESSION,
				new ExpressionChartDynamicDataRowInfoFactory(ExpressionType.CHART_DYNAMIC_DATA_ROW_EXPRESSION));
		mExpressionNonElementInfoFactories.put(ExpressionType.DATA_NODE_DEF_SCRIPT,
				new ExpressionDataNodeDefInfoFactory(ExpressionType.DATA_NODE_DEF_SCRIPT));
		mExpressionNonElementInfoFactories.put(ExpressionType.BARCODE_INPUT_DATA_EXPRESSION,
				new ExpressionBarcodeInputDataInfoFactory(ExpressionType.BARCODE_INPUT_DATA_EXPRESSION));
		// The last registration. Any ExpressionType not put into either map makes
		// getExpressionInfoFactory return null.
		mExpressionNonElementInfoFactories.put(ExpressionType.INLINE_IMAGE_PARAM_EXPRESSION,
				new ExpressionInlineImageParamInfoFactory(ExpressionType.INLINE_IMAGE_PARAM_EXPRESSION));
	}
}
