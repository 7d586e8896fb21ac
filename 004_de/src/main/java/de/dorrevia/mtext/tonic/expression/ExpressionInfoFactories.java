/*
 * Maps each ExpressionType to a factory that wraps an expression object, and for some types its
 * enclosing element, into an ExpressionInfo. A static initializer fills two lookup tables once,
 * with one factory instance per type. getExpressionInfoFactory loads the caller's object, and
 * where the table calls for it the element, into the matching instance and returns that same
 * shared instance. The caller then calls createExpressionInfo, which builds a new info from
 * whatever the instance holds at that moment. Because instances are reused, a later lookup of the
 * same type overwrites the stored values before any pending createExpressionInfo on the earlier
 * result.
 */
package de.dorrevia.mtext.tonic.expression;

import static de.dorrevia.mtext.tonic.expression.ExpressionType.*;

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

/**
 * Has only static members and nested factories; the two tables below are the whole registry, and a
 * type missing from both yields null from the lookup.
 */
public class ExpressionInfoFactories {

	/**
	 * Factories whose info needs only the expression object, such as an Image for IMAGE_URI; the
	 * raw value type lets one map hold factories of different object types, so type arguments are
	 * not checked at lookup.
	 */
	private static Map<ExpressionType, AbstractExpressionElementInfoFactory> mExpressionElementInfoFactories;
	
	/**
	 * Factories whose info also needs the element that contains the expression object, such as the
	 * Span around a Data; no key appears in both tables, so the order in which the lookup tries
	 * them never changes which factory is found.
	 */
	private static Map<ExpressionType, AbstractExpressionNonElementInfoFactory> mExpressionNonElementInfoFactories;
	
	static {
	    // Each entry gets its own instance even where the class repeats, so the four abstract-part
	    // types below share a class but not the stored object.
	    mExpressionElementInfoFactories = new HashMap<ExpressionType, AbstractExpressionElementInfoFactory>();
	    // The type given to each constructor is kept in mExpressionType and, for most factories,
	    // forwarded to the info; this is how one class such as ExpressionAbstractPartInfoFactory
	    // serves several types.
	    mExpressionElementInfoFactories.put(IMAGE_URI, new ExpressionImageUriInfoFactory(IMAGE_URI));
	    mExpressionElementInfoFactories.put(ABSTRACT_PART_FOR_EACH, new ExpressionAbstractPartInfoFactory(ABSTRACT_PART_FOR_EACH));
	    mExpressionElementInfoFactories.put(ABSTRACT_PART_VALIDATION, new ExpressionAbstractPartInfoFactory(ABSTRACT_PART_VALIDATION));
	    mExpressionElementInfoFactories.put(ABSTRACT_PART_VISIBLE_IF, new ExpressionAbstractPartInfoFactory(ABSTRACT_PART_VISIBLE_IF));
	    mExpressionElementInfoFactories.put(ABSTRACT_PART_VISIBLE_IF_MARKER, new ExpressionAbstractPartInfoFactory(ABSTRACT_PART_VISIBLE_IF_MARKER));
	    mExpressionElementInfoFactories.put(ADDITIONAL_FOR_EACH, new ExpressionForEachAdditionalInfoFactory(ADDITIONAL_FOR_EACH));
	    mExpressionElementInfoFactories.put(PART_REF_DATA_URI, new ExpressionPartRefDataUriInfoFactory(PART_REF_DATA_URI));
	    mExpressionElementInfoFactories.put(PART_REF_DATA_CONTENT, new ExpressionPartRefDataContentInfoFactory(PART_REF_DATA_CONTENT));
	    mExpressionElementInfoFactories.put(ATTACHMENT_SECTION_DATA_URI, new ExpressionAttachmentSectionDataUriInfoFactory(ATTACHMENT_SECTION_DATA_URI));
	    // PART_SWITCH and PART_CASE both build an ExpressionPartInfo from a Part; only the
	    // forwarded type tells them apart.
	    mExpressionElementInfoFactories.put(PART_SWITCH, new ExpressionPartInfoFactory(PART_SWITCH));
	    mExpressionElementInfoFactories.put(PART_CASE, new ExpressionPartInfoFactory(PART_CASE));
	    mExpressionElementInfoFactories.put(TABLE_CELL_COL_SPAN, new ExpressionCellColSpanInfoFactory(TABLE_CELL_COL_SPAN));
	    mExpressionElementInfoFactories.put(TABLE_CELL_ROW_SPAN, new ExpressionCellRowSpanInfoFactory(TABLE_CELL_ROW_SPAN));
	    mExpressionElementInfoFactories.put(TABLE_COLUMN_VISIBLE_IF, new ExpressionColumnVisibleIfInfoFactory(TABLE_COLUMN_VISIBLE_IF));
	    
	    // Types whose info is built from an object plus its enclosing element; the element type
	    // differs per factory: Span, ContentElement, PartRef, Part, Chart, Image or any Element.
	    mExpressionNonElementInfoFactories = new HashMap<ExpressionType, AbstractExpressionNonElementInfoFactory>();
	    mExpressionNonElementInfoFactories.put(DATA, new ExpressionDataInfoFactory(DATA));
	    mExpressionNonElementInfoFactories.put(DYNAMIC_STYLE_REF, new ExpressionDynamicStyleRefInfoFactory(DYNAMIC_STYLE_REF));
	    mExpressionNonElementInfoFactories.put(INLINE_FIELD, new ExpressionInlineFieldInfoFactory(INLINE_FIELD));
	    mExpressionNonElementInfoFactories.put(INLINE_RADIO_BUTTON, new ExpressionInlineRadioButtonInfoFactory(INLINE_RADIO_BUTTON));
	    mExpressionNonElementInfoFactories.put(PART_REF_PARAM, new ExpressionPartRefParamInfoFactory(PART_REF_PARAM));
	    mExpressionNonElementInfoFactories.put(REPLACEMENT, new ExpressionReplacementInfoFactory(REPLACEMENT));
	    mExpressionNonElementInfoFactories.put(REPLACEMENT_FOR_EACH, new ExpressionReplacementForEachInfoFactory(REPLACEMENT_FOR_EACH));
	    mExpressionNonElementInfoFactories.put(REPLACEMENT_FROM, new ExpressionReplacementFromInfoFactory(REPLACEMENT_FROM));
	    // Four target-related types reuse ExpressionTargetInfoFactory, each with its own instance
	    // and its own forwarded type.
	    mExpressionNonElementInfoFactories.put(TARGET_COPIES, new ExpressionTargetInfoFactory(TARGET_COPIES));
	    mExpressionNonElementInfoFactories.put(TARGET_INSTANCE_ID_EXPRESSION, new ExpressionTargetInfoFactory(TARGET_INSTANCE_ID_EXPRESSION));
	    mExpressionNonElementInfoFactories.put(TARGET_VISIBLE_IF, new ExpressionTargetInfoFactory(TARGET_VISIBLE_IF));
	    mExpressionNonElementInfoFactories.put(TARGET_FOR_EACH, new ExpressionTargetInfoFactory(TARGET_FOR_EACH));
	    mExpressionNonElementInfoFactories.put(ACTION_LINK_SCRIPT, new ExpressionActionLinkInfoFactory(ACTION_LINK_SCRIPT));
	    mExpressionNonElementInfoFactories.put(ACTION_LINK_VISIBLE_IF, new ExpressionActionLinkInfoFactory(ACTION_LINK_VISIBLE_IF));
	    mExpressionNonElementInfoFactories.put(CONTENT_LINK_DATA_NODE, new ExpressionContentLinkInfoFactory(CONTENT_LINK_DATA_NODE));
	    mExpressionNonElementInfoFactories.put(CONTENT_LINK_VISIBLE_IF, new ExpressionContentLinkInfoFactory(CONTENT_LINK_VISIBLE_IF));
	    mExpressionNonElementInfoFactories.put(GUIDE_FOLDER_VISIBLE_IF, new ExpressionGuideFolderInfoFactory(GUIDE_FOLDER_VISIBLE_IF));
        mExpressionNonElementInfoFactories.put(FIELD_DATA_NODE, new ExpressionFieldInfoFactory(FIELD_DATA_NODE));
        mExpressionNonElementInfoFactories.put(FIELD_VISIBLE_IF, new ExpressionFieldInfoFactory(FIELD_VISIBLE_IF));
        mExpressionNonElementInfoFactories.put(GROUP_VISIBLE_IF, new ExpressionGroupInfoFactory(GROUP_VISIBLE_IF));
	    mExpressionNonElementInfoFactories.put(TARGET_PARAM_DEF, new ExpressionTargetParamDefInfoFactory(TARGET_PARAM_DEF));
	    // ExpressionOmsLogicElementForEachInfoFactory is created without a type argument here, so
	    // the lookup does not check which AbstractOmsLogicElement subtype the caller supplies for
	    // either of these two for-each types.
	    mExpressionNonElementInfoFactories.put(TARGET_PARAM_DEF_FOR_EACH, 
	    		new ExpressionOmsLogicElementForEachInfoFactory(TARGET_PARAM_DEF_FOR_EACH));
	    mExpressionNonElementInfoFactories.put(
	    		RENDERER_METADATA_KEY_FOR_EACH, new ExpressionOmsLogicElementForEachInfoFactory(RENDERER_METADATA_KEY_FOR_EACH));	    
	    mExpressionNonElementInfoFactories.put(MODIFICATION_RIGHT_APPLY_IF, new ExpressionModificationRightInfoFactory(MODIFICATION_RIGHT_APPLY_IF));
	    mExpressionNonElementInfoFactories.put(
	    		CHART_DYNAMIC_DATA_ROW_EXPRESSION, new ExpressionChartDynamicDataRowInfoFactory(CHART_DYNAMIC_DATA_ROW_EXPRESSION));
        mExpressionNonElementInfoFactories.put(
                DATA_NODE_DEF_SCRIPT, new ExpressionDataNodeDefInfoFactory(DATA_NODE_DEF_SCRIPT));
	    // BARCODE_INPUT_DATA_EXPRESSION takes a plain String as its expression object, with an
	    // Image as its element.
	    mExpressionNonElementInfoFactories.put(
	    		BARCODE_INPUT_DATA_EXPRESSION, new ExpressionBarcodeInputDataInfoFactory(BARCODE_INPUT_DATA_EXPRESSION));
	    mExpressionNonElementInfoFactories.put(
	    		INLINE_IMAGE_PARAM_EXPRESSION, new ExpressionInlineImageParamInfoFactory(INLINE_IMAGE_PARAM_EXPRESSION));	    
	}
	
	/**
	 * Returns the shared factory for expressionType after loading the caller's values into it, or
	 * null when neither table has the type. Example: for DATA it returns the
	 * ExpressionDataInfoFactory holding the given Data and Span; for IMAGE_URI it returns the
	 * image factory with only the object set, and expressionElement is dropped. T and E are
	 * inferred from the arguments, not from the factory, so in a factory with fixed types a
	 * mismatch surfaces as a ClassCastException when createExpressionInfo reads the field, not
	 * here.
	 */
	public static <T, E extends Element> AbstractExpressionInfoFactory<T> getExpressionInfoFactory(
			ExpressionType expressionType, E expressionElement, T expressionObject) {
		// The raw map value is assigned to a parameterized variable as an unchecked conversion;
		// the non-element table is tried first.
		AbstractExpressionNonElementInfoFactory<T, E> nonElementFactory = mExpressionNonElementInfoFactories.get(expressionType);
		// A hit stores both values on the shared instance, replacing those left by any earlier
		// lookup of the same type.
		if (nonElementFactory != null) {
			nonElementFactory.setExpressionElement(expressionElement);
			nonElementFactory.setExpressionObject(expressionObject);
			return nonElementFactory;
		}
		// Element-only factories have no element field, so expressionElement is unused on this
		// path.
		AbstractExpressionElementInfoFactory<T> elementFactory = mExpressionElementInfoFactories.get(expressionType);
		if (elementFactory != null) {			
			elementFactory.setExpressionObject(expressionObject);
			return elementFactory;
		}
		// Null signals that the type has no registered factory; calling createExpressionInfo on
		// the result without checking would throw a NullPointerException.
		return null;
	}
	
	/**
	 * Base of every factory: keeps the type fixed at construction and the per-lookup expression
	 * object, and leaves building the ExpressionInfo to subclasses. It is public because
	 * getExpressionInfoFactory returns it, while the two intermediate bases below are private.
	 */
	public abstract static class AbstractExpressionInfoFactory<T> {
		
		/**
		 * Set once by the constructor and passed to most infos; the chart data-row and
		 * data-node-def factories do not forward it.
		 */
		protected ExpressionType mExpressionType;
		
		/**
		 * Replaced on every lookup of this factory's type; until then it keeps the previous
		 * caller's object, and it is null before the first lookup.
		 */
		protected T mExpressionObject;
		
		public AbstractExpressionInfoFactory(ExpressionType expressionType) {
			super();
			mExpressionType = expressionType;
		}

		/**
		 * Called by getExpressionInfoFactory for factories from both tables; nothing beyond the
		 * generic signature checks the object's type.
		 */
		public void setExpressionObject(T expressionObject) {
			this.mExpressionObject = expressionObject;
		}

		/**
		 * Builds a new ExpressionInfo from the fields as they are at call time, so it has to run
		 * after the lookup that loaded them and before another lookup of the same type.
		 */
		public abstract ExpressionInfo createExpressionInfo();
		
	}
	
	/**
	 * Base for factories whose info also needs the containing element; E fixes the element type
	 * each subclass expects.
	 */
	private abstract static class AbstractExpressionNonElementInfoFactory<T, E extends Element> 
			extends AbstractExpressionInfoFactory<T> {
		
		/**
		 * Set together with mExpressionObject by getExpressionInfoFactory and, like it, shared by
		 * every lookup of the same type.
		 */
		protected E mExpressionElement;

		public AbstractExpressionNonElementInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		public void setExpressionElement(E expressionElement) {
			mExpressionElement = expressionElement;
		}
		
	}
	
	/**
	 * Adds nothing to its parent; its separate type keeps these factories in their own table, so
	 * getExpressionInfoFactory never calls setExpressionElement on them.
	 */
	private abstract static class AbstractExpressionElementInfoFactory<T> 
			extends AbstractExpressionInfoFactory<T> {
		
		public AbstractExpressionElementInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
	}
	
	/**
	 * Builds an ExpressionDataInfo for DATA from a Data object and the Span that holds it.
	 */
	private static class ExpressionDataInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Data, Span> {

		public ExpressionDataInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionDataInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}
	
	/**
	 * For DYNAMIC_STYLE_REF; here the element may be any ContentElement rather than a Span.
	 */
	private static class ExpressionDynamicStyleRefInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<DynamicStyleRef, ContentElement> {

		public ExpressionDynamicStyleRefInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionDynamicStyleRefInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * For IMAGE_URI; the info receives only the Image and the type.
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
	 * Row span and column span use separate classes, each building its own info class from a Cell.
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
	 * For TABLE_COLUMN_VISIBLE_IF, built from the Column alone.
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
	 * For ATTACHMENT_SECTION_DATA_URI, built from the AttachmentSection alone.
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
	 * For INLINE_FIELD; like the radio-button factory below, it pairs the inline object with the
	 * Span around it.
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
	 * One class for all four ABSTRACT_PART_* types; only the forwarded type differs between the
	 * infos it builds.
	 */
	private static class ExpressionAbstractPartInfoFactory 
			extends AbstractExpressionElementInfoFactory<AbstractPart> {

		public ExpressionAbstractPartInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionAbstractPartInfo((AbstractPart) mExpressionObject, mExpressionType);
		}
		
	}

	/**
	 * For PART_REF_PARAM: the Param is the expression object and its PartRef the element.
	 */
	private static class ExpressionPartRefParamInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Param, PartRef> {

		public ExpressionPartRefParamInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionPartRefParamInfo(mExpressionObject, mExpressionType, 
					(PartRef) mExpressionElement);
		}
		
	}

	/**
	 * PART_REF_DATA_URI and PART_REF_DATA_CONTENT build different info classes from a PartRef, so
	 * each has its own factory class rather than one class with two types.
	 */
	private static class ExpressionPartRefDataUriInfoFactory 
			extends AbstractExpressionElementInfoFactory<PartRef> {

		public ExpressionPartRefDataUriInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionPartRefDataUriInfo((PartRef) mExpressionObject, mExpressionType);
		}
		
	}

	private static class ExpressionPartRefDataContentInfoFactory 
			extends AbstractExpressionElementInfoFactory<PartRef> {

		public ExpressionPartRefDataContentInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionPartRefDataContentInfo((PartRef) mExpressionObject, mExpressionType);
		}
		
	}

	/**
	 * The three replacement factories all take a Replace and an Element and differ only in the
	 * info class they build; this one serves REPLACEMENT.
	 */
	private static class ExpressionReplacementInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Replace, Element> {

		public ExpressionReplacementInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionReplacementInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * Shared by TARGET_COPIES, TARGET_INSTANCE_ID_EXPRESSION, TARGET_VISIBLE_IF and
	 * TARGET_FOR_EACH, each through its own instance.
	 */
	private static class ExpressionTargetInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Target, Element> {

		public ExpressionTargetInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionTargetInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * The action-link, content-link, guide-folder, field, group, modification-right and
	 * data-node-def factories all take a Part as element, each pairing it with its own object
	 * type.
	 */
	private static class ExpressionActionLinkInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<ActionLink, Part> {

		public ExpressionActionLinkInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionGuideActionLinkInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	private static class ExpressionContentLinkInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<ContentLink, Part> {

		public ExpressionContentLinkInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionGuideContentLinkInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	private static class ExpressionGuideFolderInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<GuideFolder, Part> {

		public ExpressionGuideFolderInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionGuideFolderInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * Both FIELD_DATA_NODE and FIELD_VISIBLE_IF map here and build an
	 * ExpressionInputAreaFieldInfo.
	 */
	private static class ExpressionFieldInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Field, Part> {

		public ExpressionFieldInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionInputAreaFieldInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * For GROUP_VISIBLE_IF, pairing the Group with its Part.
	 */
	private static class ExpressionGroupInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Group, Part> {

		public ExpressionGroupInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionInputAreaGroupInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * For TARGET_PARAM_DEF, pairing the TargetParamDef with any Element.
	 */
	private static class ExpressionTargetParamDefInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<TargetParamDef, Element> {

		public ExpressionTargetParamDefInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionTargetParamDefInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * For ADDITIONAL_FOR_EACH, built from a Part alone.
	 */
	private static class ExpressionForEachAdditionalInfoFactory 
			extends AbstractExpressionElementInfoFactory<Part> {

		public ExpressionForEachAdditionalInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionForEachAdditionalInfo((Part) mExpressionObject, mExpressionType);
		}
		
	}

	/**
	 * For MODIFICATION_RIGHT_APPLY_IF, pairing the ModificationRight with its Part.
	 */
	private static class ExpressionModificationRightInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<ModificationRight, Part> {

		public ExpressionModificationRightInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionModificationRightInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * The object is an ExpressionChartDynamicDataRowInfo.DataRowInfo and the element a Chart;
	 * mExpressionType is not passed to the info.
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
	 * For DATA_NODE_DEF_SCRIPT, pairing a DataNodeDef with a Part; like the chart factory, it does
	 * not pass mExpressionType on.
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
	 * For REPLACEMENT_FOR_EACH; same inputs as the REPLACEMENT factory, different info class.
	 */
	private static class ExpressionReplacementForEachInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Replace, Element> {

		public ExpressionReplacementForEachInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionReplacementForEachInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * For REPLACEMENT_FROM; same inputs as the REPLACEMENT factory, different info class.
	 */
	private static class ExpressionReplacementFromInfoFactory 
			extends AbstractExpressionNonElementInfoFactory<Replace, Element> {

		public ExpressionReplacementFromInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionReplacementFromInfo(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * Generic over the OMS logic element so one class serves TARGET_PARAM_DEF_FOR_EACH and
	 * RENDERER_METADATA_KEY_FOR_EACH; since both entries are registered raw, T is not fixed per
	 * entry.
	 */
	private static class ExpressionOmsLogicElementForEachInfoFactory<T extends AbstractOmsLogicElement> 
			extends AbstractExpressionNonElementInfoFactory<T, Element> {

		public ExpressionOmsLogicElementForEachInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionOmsLogicElementForEachInfo<T>(mExpressionObject, mExpressionType, mExpressionElement);
		}
		
	}

	/**
	 * Serves PART_SWITCH and PART_CASE, building an ExpressionPartInfo from the Part alone.
	 */
	private static class ExpressionPartInfoFactory 
			extends AbstractExpressionElementInfoFactory<Part> {

		public ExpressionPartInfoFactory(ExpressionType expressionType) {
			super(expressionType);
		}
		
		@Override
		public ExpressionInfo createExpressionInfo() {			
			return new ExpressionPartInfo(((Part) mExpressionObject), mExpressionType);
		}
		
	}

	/**
	 * For BARCODE_INPUT_DATA_EXPRESSION the expression object is a String and the element an
	 * Image.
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
	 * For INLINE_IMAGE_PARAM_EXPRESSION, pairing an InlineImageParam with its Image.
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

}
