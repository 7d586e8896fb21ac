/*
 * Builds the fixed sets of property-sheet descriptors that the forms editor shows for its element
 * kinds: shapes, lines, text, bitmaps, barcodes, groups, document defaults and interactive form
 * fields. Each set is a static singleton of a nested subclass, filled in its constructor through
 * add, which stamps a category on the descriptor, or through addAll, which copies another set's
 * descriptor references. Small building blocks such as LineEndShape, AngledShape and OutlinedShape
 * therefore flow, as shared objects, into larger sets like FillShape and RectangleShape. A nested
 * singleton is created when its class is first initialized, and a constructor that reads another
 * set's INSTANCE forces that set to be built first. Consumers read a set through
 * getPropertyDescriptors or getPropertyDescriptorList, which wrap every entry in a
 * HelpContextPropertyDescriptor when the set has a help context id, or look up one descriptor by
 * id with get or getPropertyDescriptor.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.model.AngleUnit;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.BorderPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.CompoundBooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.CompoundProperty;
import de.dorrevia.mtext.workbench.common.property.CompoundPropertyProvider;
import de.dorrevia.mtext.workbench.common.property.DataProviderNamePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySourceFactories;
import de.dorrevia.mtext.workbench.common.property.DependentProperty;
import de.dorrevia.mtext.workbench.common.property.EditableRadioGroupLabelsProvider;
import de.dorrevia.mtext.workbench.common.property.ElementRoleTypePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FormFieldEventPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FormFieldRadioGroupPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.HorizontalAnchorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IPropertyValueConverter;
import de.dorrevia.mtext.workbench.common.property.IReadOnlyPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ImageLayerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ImageWrapPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.OverflowTypePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.PrintRepresentationPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ReadOnlyIntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.SectionBreakTypePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.SpaceResolutionPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.TextPropertyDescriptorFix;
import de.dorrevia.mtext.workbench.common.property.UnitValuePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.VerticalAlignmentPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.VerticalAnchorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.HelpIds;
import de.dorrevia.mtext.workbench.forms.Localizator;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;

import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Holds an ordered list of descriptors and an optional qualified help context id. The list order
 * is the order in which descriptors were appended. Subclasses fill the list only in their
 * constructors, so the readers see a list that is complete once the subclass constructor returns.
 */
public abstract class PropertySourceDescriptors
{
    /**
     * Property ids. Lookups and exclusions compare ids with String.equals, so two constants with
     * the same string value address the same descriptor, and only the string value matters, not
     * the constant's name.
     */
    public static final String X_POS_PROPERTY = "X_POS_PROPERTY";

    public static final String Y_POS_PROPERTY = "Y_POS_PROPERTY";

    public static final String WIDTH_PROPERTY = "WIDTH_PROPERTY";

    public static final String HEIGHT_PROPERTY = "HEIGHT_PROPERTY";

    /**
     * Has the same string value as BACKGROUND_COLOR_PROPERTY, so a lookup with either constant
     * finds the same descriptor. FillShape and FormsDefaults use this constant; CombShape and the
     * form-field sets use BACKGROUND_COLOR_PROPERTY.
     */
    public static final String FILL_COLOR_PROPERTY = "BACKGROUND_COLOR_PROPERTY";

    /**
     * The stored id is the string FOREGROUND_COLOR_PROPERTY, not the constant's name; code that
     * compares ids sees only that string.
     */
    public static final String LINE_COLOR_PROPERTY = "FOREGROUND_COLOR_PROPERTY";

    public static final String LINE_WIDTH_PROPERTY = "LINE_WIDTH_PROPERTY";

    public static final String LINE_STYLE_PROPERTY = "LINE_STYLE_PROPERTY";

    public static final String LINE_END_PROPERTY = "LINE_END_PROPERTY";

    public static final String LINE_JOIN_PROPERTY = "LINE_JOIN_PROPERTY";

    public static final String RADIUS_PROPERTY = "RADIUS_PROPERTY";

    public static final String ANGLE_START_PROPERTY = "ANGLE_START_PROPERTY";

    public static final String ANGLE_END_PROPERTY = "ANGLE_END_PROPERTY";

    public static final String POLYGON_PROPERTY = "POLYGON_PROPERTY";

    public static final String POINTS_PROPERTY = "POINTS_PROPERTY";

    public static final String FILL_STYLE_PROPERTY = "FILL_STYLE_PROPERTY";

    public static final String HORIZ_ALIGN_PROPERTY = "HORIZ_ALIGN_PROPERTY";

    public static final String VERT_ALIGN_PROPERTY = "VERT_ALIGN_PROPERTY";

    public static final String FONT_PROPERTY = "FONT_PROPERTY";

    public static final String ROTATION_PROPERTY = "ROTATION_PROPERTY";

    /**
     * The string value differs from the constant's name; descriptors and lookups use the string
     * value.
     */
    public static final String STANDARD_WIDTH_PROPERTY = "STANDART_WIDTH_PROPERTY";

    public static final String TEXT_COLOR_PROPERTY = "TEXT_COLOR_PROPERTY";

    public static final String TEXT_PROPERTY = "TEXT_PROPERTY";

    public static final String FRAME_PROPERTY = "FRAME_PROPERTY";

    public static final String HIDDEN_PROPERTY = "HIDDEN_PROPERTY";

    public static final String ROLE_PROPERTY = "ROLE_PROPERTY";

    public static final String BREAK_BEFORE_PROPERTY = "BREAK_BEFORE_PROPERTY";

    public static final String BREAK_AFTER_PROPERTY = "BREAK_AFTER_PROPERTY";

    public static final String KEEP_WITH_NEXT_PROPERTY = "KEEP_WITH_NEXT_PROPERTY";

    public static final String KEEP_WITH_PREV_PROPERTY = "KEEP_WITH_PREV_PROPERTY";

    public static final String MIN_SPACE_PROPERTY = "MIN_SPACE_PROPERTY";

    public static final String PREV_WIDOWS_PROPERTY = "PREV_WIDOWS_PROPERTY";

    public static final String SPACE_BEFORE_RESOLUTION_PROPERTY = "SPACE_BEFORE_RESOLUTION_PROPERTY";

    public static final String SPACE_AFTER_RESOLUTION_PROPERTY = "SPACE_AFTER_RESOLUTION_PROPERTY";

    public static final String IMAGE_DESCRIPTION_PROPERTY = "IMAGE_DESCRIPTION_PROPERTY";

    public static final String WRAP_PROPERTY = "WRAP_PROPERTY";

    public static final String BITMAP_FILENAME_PROPERTY = "BITMAP_FILENAME_PROPERTY";

    public static final String BITMAP_FIXED_SIZE_PROPERTY = "BITMAP_FIXED_SIZE_PROPERTY";

    public static final String X_POS_START_PROPERTY = "X_POS_START_PROPERTY";

    public static final String Y_POS_START_PROPERTY = "Y_POS_START_PROPERTY";

    public static final String X_POS_END_PROPERTY = "X_POS_END_PROPERTY";

    public static final String Y_POS_END_PROPERTY = "Y_POS_END_PROPERTY";

    public static final String POSITION_TYPE_PROPERTY = "POSITION_TYPE_PROPERTY";

    public static final String X_POSITION_TYPE_PROPERTY = "X_POSITION_TYPE_PROPERTY";

    public static final String Y_POSITION_TYPE_PROPERTY = "Y_POSITION_TYPE_PROPERTY";

    public static final String FIXED_SIZE_PROPERTY = "FIXED_SIZE_PROPERTY";

    public static final String FRAME_WIDTH_PROPERTY = "FRAME_WIDTH_PROPERTY";

    public static final String FRAME_HEIGHT_PROPERTY = "FRAME_HEIGHT_PROPERTY";

    /**
     * Id value FRAME_VERTICAL_ALIGNMENT_PROPERTY; TextFrame registers its vertical alignment
     * descriptor under it.
     */
    public static final String FRAME_VALIGN_PROPERTY = "FRAME_VERTICAL_ALIGNMENT_PROPERTY";

    public static final String FRAME_PARSTYLE_PROPERTY = "FRAME_PARSTYLE_PROPERTY";

    public static final String FRAME_BOTTOM_PROPERTY = "FRAME_BOTTOM_PROPERTY";

    public static final String FRAME_LEFT_PROPERTY = "FRAME_LEFT_PROPERTY";

    public static final String FRAME_RIGHT_PROPERTY = "FRAME_RIGHT_PROPERTY";

    public static final String FRAME_TOP_PROPERTY = "FRAME_TOP_PROPERTY";

    public static final String FRAME_HORIZONTAL_OVERFLOW_PROPERTY = "FRAME_HORIZONTAL_OVERFLOW_PROPERTY";

    public static final String FRAME_VERTICAL_OVERFLOW_PROPERTY = "FRAME_VERTICAL_OVERFLOW_PROPERTY";

    public static final String GRID_SIZE_X_PROPERTY = "GRID_SIZE_X_PROPERTY";

    public static final String GRID_SIZE_Y_PROPERTY = "GRID_SIZE_Y_PROPERTY";

    public static final String GRID_VISIBLE_PROPERTY = "GRID_VISIBLE_PROPERTY";

    public static final String ID_PROPERTY = "ID_PROPERTY";

    public static final String BOTTOM_SPACE_PROPERTY = "BOTTOM_SPACE_PROPERTY";

    public static final String NAME_PROPERTY = "NAME_PROPERTY";

    public static final String EDITOR_VALUE_PROPERTY = "EDITOR_VALUE_PROPERTY";

    public static final String APPLY_CHANGES_PROPERTY = "APPLY_CHANGES_PROPERTY";

    public static final String INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY = "INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY";

    public static final String SIZE_PROPERTY = "SIZE_PROPERTY";

    public static final String PRINTABLE_PROPERTY = "PRINTABLE_PROPERTY";

    public static final String REQUIRED_PROPERTY = "REQUIRED_PROPERTY";

    /**
     * Same string value as FILL_COLOR_PROPERTY; see the note there.
     */
    public static final String BACKGROUND_COLOR_PROPERTY = "BACKGROUND_COLOR_PROPERTY";

    public static final String BORDER_COLOR_PROPERTY = "BORDER_COLOR_PROPERTY";

    public static final String COLOR_PROPERTY = "COLOR_PROPERTY";

    public static final String READ_ONLY_PROPERTY = "READ_ONLY_PROPERTY";

    public static final String ON_FOCUS_PROPERTY = "ON_FOCUS_PROPERTY";

    public static final String ON_FORMAT_PROPERTY = "ON_FORMAT_PROPERTY";

    public static final String ON_BLUR_PROPERTY = "ON_BLUR_PROPERTY";

    public static final String ON_VALIDATE_PROPERTY = "ON_VALIDATE_PROPERTY";

    public static final String ON_MODIFY_PROPERTY = "ON_MODIFY_PROPERTY";

    public static final String ON_MOUSE_RELEASED_PROPERTY = "ON_MOUSE_RELEASED_PROPERTY";

    public static final String ON_MOUSE_PRESSED_PROPERTY = "ON_MOUSE_PRESSED_PROPERTY";

    public static final String ON_CLICK_PROPERTY = "ON_CLICK_PROPERTY";

    public static final String MULTI_LINE_PROPERTY = "MULTI_LINE_PROPERTY";

    public static final String DO_NOT_SCROLL_PROPERTY = "DO_NOT_SCROLL_PROPERTY";

    public static final String MAX_LENGTH_PROPERTY = "MAX_LENGTH_PROPERTY";

    public static final String CHECKED_PROPERTY = "CHECKED_PROPERTY";

    public static final String GROUP_PROPERTY = "GROUP_PROPERTY";

    public static final String ACTIVE_BACKGROUND_COLOR_PROPERTY = "ACTIVE_BACKGROUND_COLOR_PROPERTY";

    public static final String ACTIVE_BORDER_COLOR_PROPERTY = "ACTIVE_BORDER_COLOR_PROPERTY";

    public static final String ACTIVE_COLOR_PROPERTY = "ACTIVE_COLOR_PROPERTY";

    public static final String VALUE_PROPERTY = "VALUE_PROPERTY";

    public static final String EDITABLE_PROPERTY = "EDITABLE_PROPERTY";

    public static final String DEFAULT_VALUE_PROPERTY = "DEFAULT_VALUE_PROPERTY";

    public static final String VALUES_PROPERTY = "VALUES_PROPERTY";

    public static final String DESCRIPTION_PROPERTY = "DESCRIPTION_PROPERTY";

    public static final String FORM_ON_LOAD_PROPERTY = "FORM_ON_LOAD_PROPERTY";

    public static final String CHARACTERS_COUNT_PROPERTY = "CHARACTERS_COUNT_PROPERTY";

    public static final String FORM_FIELD_FONT_PROPERTY = "FORM_FIELD_FONT_PROPERTY";

    public static final String START_LINE_HEIGHT_PROPERTY = "START_LINE_HEIGHT_PROPERTY";

    public static final String END_LINE_HEIGHT_PROPERTY = "END_LINE_HEIGHT_PROPERTY";

    public static final String INNER_LINE_HEIGHT_PROPERTY = "INNER_LINE_HEIGHT_PROPERTY";

    public static final String SEPARATOR_LINE_HEIGHT_PROPERTY = "SEPARATOR_LINE_HEIGHT_PROPERTY";

    public static final String SEPARATOR_POSITIONS_PROPERTY = "SEPARATOR_POSITIONS_PROPERTY";

    public static final String OUTER_LINE_WIDTH_PROPERTY = "OUTER_LINE_WIDTH_PROPERTY";

    public static final String INNER_LINE_WIDTH_PROPERTY = "INNER_LINE_WIDTH_PROPERTY";

    public static final String SEPARATOR_LINE_WIDTH_PROPERTY = "SEPARATOR_LINE_WIDTH_PROPERTY";

    public static final String CHAR_WIDTH_PROPERTY = "CHAR_WIDTH_PROPERTY";

    public static final String LEFT_PROPERTY = "LEFT_PROPERTY";

    public static final String TOP_PROPERTY = "TOP_PROPERTY";

    public static final String TRANSPARENT_PROPERTY = "TRANSPARENT_PROPERTY";

    public static final String REASONS_PROPERTY = "REASONS_PROPERTY";

    public static final String REASON_OPTIONAL_PROPERTY = "REASON_OPTIONAL_PROPERTY";

    public static final String COMB_PROPERTY = "COMB_PROPERTY";

    public static final String COUNTED_MAX_LENGTH_PROPERTY = "COUNTED_MAX_LENGTH_PROPERTY";

    public static final String FORM_ON_BEFORE_SAVE_PROPERTY = "FORM_ON_BEFORE_SAVE_PROPERTY";

    public static final String FORM_ON_AFTER_SAVE_PROPERTY = "FORM_ON_AFTER_SAVE_PROPERTY";

    public static final String FORM_ON_BEFORE_PRINT_PROPERTY = "FORM_ON_BEFORE_PRINT_PROPERTY";

    public static final String FORM_ON_AFTER_PRINT_PROPERTY = "FORM_ON_AFTER_PRINT_PROPERTY";

    public static final String FORM_ON_BEFORE_CLOSE_PROPERTY = "FORM_ON_BEFORE_CLOSE_PROPERTY";

    public static final String CHAR_SPACING_PROPERTY = "CHAR_SPACING_PROPERTY";

    /**
     * Id value FORM_PRINT_REPRESENTATION_PROPERTY; only the radio button set registers a
     * descriptor under it.
     */
    public static final String PRINT_REPRESENTATION_PROPERTY = "FORM_PRINT_REPRESENTATION_PROPERTY";

    public static final String INTERACTIVE_REPRESENTATION_PROPERTY = "INTERACTIVE_REPRESENTATION_PROPERTY";
    
    public static final String IMAGE_LAYER_PROPERTY = "IMAGE_LAYER_PROPERTY";

    public static final String FORMS_DEFAULTS_PROPERTY = "FORMS_DEFAULTS_PROPERTY";

    /**
     * Category labels are resolved through the message bundles once, during class initialization,
     * and kept as constants. Each descriptor stores one of these strings as its category, and the
     * static block ranks two of them for DefaultPropertySource.
     */
    public static final String CATEGORY_BASIC = Messages.getString("PropertySourceDescriptors_CATEGORY_BASIC");

    public static final String CATEGORY_EDITOR = Messages.getString("PropertySourceDescriptors_CATEGORY_EDITOR");

    public static final String CATEGORY_FILL = Messages.getString("PropertySourceDescriptors_CATEGORY_FILL");

    public static final String CATEGORY_OUTLINE = Messages.getString("PropertySourceDescriptors_CATEGORY_LINE");

    public static final String CATEGORY_POSITION = Messages.getString("PropertySourceDescriptors_CATEGORY_POSITION");

    /**
     * Comes from the common workbench Messages class rather than this plugin's Messages. The
     * image, barcode and form-field sets use it for their paragraph-flow rows.
     */
    public static final String CATEGORY_PARAGRAPH = de.dorrevia.mtext.workbench.common.Messages.getString("Category.paragraph");

    public static final String CATEGORY_EVENTS = Messages.getString("PropertySourceDescriptors_CATEGORY_EVENTS");

    public static final String CATEGORY_INTERACTIVE_FORMS = Messages.getString("PropertySourceDescriptors_CATEGORY_INTERACTIVE_FORM_SCRIPTING");

    public static final String CATEGORY_APPEARANCE = Messages.getString("PropertySourceDescriptors_CATEGORY_APPEARANCE");

    public static final String CATEGORY_OUTER_LINE = Messages.getString("PropertySourceDescriptors_CATEGORY_OUTER_LINE");

    public static final String CATEGORY_INNER_LINE = Messages.getString("PropertySourceDescriptors_CATEGORY_INNER_LINE");

    public static final String CATEGORY_SEPARATOR_LINE = Messages.getString("PropertySourceDescriptors_CATEGORY_SEPARATOR_LINE");

    public static final String LINK_PROPERTY = "LINK_PROPERTY";

    /**
     * Value tables that run parallel to the label lists of the style, end and join combos below. A
     * JFace ComboBoxPropertyDescriptor edits an Integer index, and index i of a label list names
     * element i of the matching table. The tables are assigned in the static block, not at
     * declaration.
     */
    public static PenStyle[] LINE_STYLE_PROPERTY_VALUES;

    public static BrushStyle[] FILL_STYLE_PROPERTY_VALUES;

    public static LineEnd[] LINE_END_PROPERTY_VALUES;

    public static LineJoin[] LINE_JOIN_PROPERTY_VALUES;

    /**
     * Runs once, when this class is initialized. Initializing any nested subclass initializes this
     * superclass first, so the tables and category priorities are in place before any INSTANCE
     * constructor runs.
     */
    static
    {
        // the next call is an easy way to define the basic categories order
        // without long explicit descriptions                
        DefaultPropertySource.addCategoryPriority(CATEGORY_APPEARANCE, 1);
        // Each category gets its own priority value.
        DefaultPropertySource.addCategoryPriority(CATEGORY_BASIC, 2);
        // Five pen styles, aligned with the five labels used by FormsDefaults and the filled
        // OutlinedShape (clear, solid, lines, dots, line-dot). The unfilled OutlinedShape and
        // LineShape drop the first label, so index 0 there is the solid label, which sits at index
        // 1 in this table.
        LINE_STYLE_PROPERTY_VALUES = new PenStyle[] {PenStyle.PS_NONE, PenStyle.PS_SOLID, PenStyle.PS_DASH,
            PenStyle.PS_DOT, PenStyle.PS_DASHDOT};
        // Eight brush styles in the same order as the eight fill-style labels in FillShape and
        // FormsDefaults; for example index 3 is BS_BDIAGONAL, paired with the diagonal-up label.
        FILL_STYLE_PROPERTY_VALUES = new BrushStyle[] {BrushStyle.BS_CLEAR, BrushStyle.BS_SOLID,
            BrushStyle.BS_HORIZONTAL, BrushStyle.BS_BDIAGONAL, BrushStyle.BS_VERTICAL, BrushStyle.BS_FDIAGONAL,
            BrushStyle.BS_CROSS, BrushStyle.BS_DIAGCROSS};
        // Same order as LineEndShape's square, round and butt labels.
        LINE_END_PROPERTY_VALUES = new LineEnd[] {LineEnd.LE_SQUARE, LineEnd.LE_ROUND, LineEnd.LE_BUTT};
        // Same order as AngledShape's miter, round and bevel labels.
        LINE_JOIN_PROPERTY_VALUES = new LineJoin[] {LineJoin.LJ_MITER, LineJoin.LJ_ROUND, LineJoin.LJ_BEVEL};
    }

    /**
     * Descriptors in insertion order. Many entries are shared objects, because addAll copies
     * references from other sets, so one descriptor can sit in several lists at once and a change
     * made through one set is visible in the others.
     */
    private final ArrayList<IPropertyDescriptor> mDescriptors = new ArrayList<IPropertyDescriptor>();

    /**
     * Qualified help context id, or null. When it is null the readers return the stored
     * descriptors as they are; otherwise every descriptor they return is wrapped.
     */
    private final String mHelpContextId;

    /**
     * The building-block sets pass null here, while the sets shown to users pass their own ID_
     * name.
     */
    public PropertySourceDescriptors(String helpContextId)
    {
        // The id is qualified once, here. A null result makes both list readers return the stored
        // descriptors unwrapped.
        mHelpContextId = HelpIds.qualifiedContextId(helpContextId);
    }

    /**
     * Returns a fresh array on every call, in list order. Without a help id the array holds the
     * stored descriptors themselves. With a help id it holds a new HelpContextPropertyDescriptor
     * for each entry, so wrapper identity differs between calls while getOriginal still yields the
     * shared descriptor.
     */
    public final IPropertyDescriptor[] getPropertyDescriptors()
    {
        if (mHelpContextId == null)
        {
            // A typed array of exactly the right size is passed, so toArray fills it and returns
            // it directly.
            return (IPropertyDescriptor[])mDescriptors.toArray(new IPropertyDescriptor[mDescriptors.size()]);
        } else
        {
            ArrayList<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>(mDescriptors.size());
            for (int i = 0; i < mDescriptors.size(); i++)
            {
                // Each wrapper pairs this set's help id with the stored descriptor; the wrapped
                // descriptor itself is not copied.
                result.add(new HelpContextPropertyDescriptor(mHelpContextId, (IPropertyDescriptor)mDescriptors.get(i)));
            }
            return (IPropertyDescriptor[])result.toArray(new IPropertyDescriptor[result.size()]);
        }
    }

    /**
     * Linear search that returns the first stored descriptor whose id equals the argument, or null
     * when none matches. Even in a set with a help id it returns the raw descriptor, not a
     * wrapper. Because equals is called on each descriptor's id, a null argument simply finds
     * nothing.
     */
    public IPropertyDescriptor getPropertyDescriptor(Object id)
    {
        for (IPropertyDescriptor descriptor : mDescriptors)
        {
            if (descriptor.getId().equals(id))
            {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * List form of getPropertyDescriptors. Without a help id it returns a shallow clone, so
     * callers can add or remove entries without touching this set, although the descriptor objects
     * are still shared. With a help id it returns a new list of wrappers.
     */
    public final List<IPropertyDescriptor> getPropertyDescriptorList()
    {
        if (mHelpContextId == null)
        {
            // The clone is an ArrayList of the same references; the cast only restores the generic
            // type that clone drops.
            return (List<IPropertyDescriptor>)mDescriptors.clone();
        } else
        {
            ArrayList<IPropertyDescriptor> result = new ArrayList<IPropertyDescriptor>(mDescriptors.size());
            for (int i = 0; i < mDescriptors.size(); i++)
            {
                result.add(new HelpContextPropertyDescriptor(mHelpContextId, (IPropertyDescriptor)mDescriptors.get(i)));
            }
            return result;
        }
    }

    /**
     * Package-private helper for subclass constructors; it files the descriptor under the basic
     * category.
     */
    void add(PropertyDescriptor descriptor)
    {
        add(CATEGORY_BASIC, descriptor);
    }

    /**
     * Overwrites the descriptor's category before appending it, so the descriptor passed here
     * should be a newly built one. Its category then travels with it when other sets later copy it
     * through addAll.
     */
    void add(String category, PropertyDescriptor descriptor)
    {
        descriptor.setCategory(category);
        // No duplicate check: appending a second descriptor with an existing id keeps both, and
        // the lookups return the earlier one.
        mDescriptors.add(descriptor);
    }

    /**
     * Appends the references as they are, without changing their categories or checking for
     * duplicate ids, so the categories the source set assigned are kept.
     */
    void addAll(ArrayList<IPropertyDescriptor> descriptors)
    {
        mDescriptors.addAll(descriptors);
    }

    /**
     * Appends everything, then drops every descriptor in the whole list whose id equals one of the
     * excluded ids, including any added before this call. For example, InlineBarcode passes
     * UrlBitmap's list with the barcode ids, so UrlBitmap's X_POS_PROPERTY entry is removed and
     * the barcode entry added afterwards is the only x position left.
     */
    void addAllExclude(ArrayList<IPropertyDescriptor> descriptors, Object[] excludedDescriptorIds)
    {
        mDescriptors.addAll(descriptors);
        removeFromList(excludedDescriptorIds);
    }

    /**
     * Walks the list with its iterator so that entries can be deleted during the walk; removing
     * through the list itself here would make the iterator throw ConcurrentModificationException.
     */
    private void removeFromList(Object[] excludedDescriptorIds)
    {
        Iterator<IPropertyDescriptor> it = mDescriptors.iterator();
        while (it.hasNext())
        {
            IPropertyDescriptor pd = it.next();
            for (Object descriptorId : excludedDescriptorIds)
            {
                if (pd.getId().equals(descriptorId))
                {
                    // The break ends the id scan once this descriptor is gone, because it has
                    // already been removed and a second remove would throw IllegalStateException.
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Returns the live backing list, not a copy. Subclass constructors pass it to addAll, which
     * copies the references into their own list.
     */
    ArrayList<IPropertyDescriptor> getList()
    {
        return mDescriptors;
    }

    /**
     * Performs the same search as getPropertyDescriptor but takes a String and calls equals on the
     * argument. On an empty list it returns null for any argument; on a non-empty list a null
     * property throws NullPointerException at the first comparison.
     */
    public IPropertyDescriptor get(String property)
    {
        Iterator i = mDescriptors.iterator();
        while (i.hasNext())
        {
            IPropertyDescriptor d = (IPropertyDescriptor)i.next();
            if (property.equals(d.getId()))
            {
                return d;
            }
        }
        return null;
    }

    /**
     * Building block holding only the line-join combo, filed under the outline category. It has no
     * help id and is copied into both OutlinedShape instances.
     */
    static class AngledShape extends PropertySourceDescriptors
    {
        /**
         * Created during AngledShape's class initialization, which the first read of INSTANCE
         * triggers.
         */
        static final AngledShape INSTANCE = new AngledShape();

        private AngledShape()
        {
            super(null);
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // Labels are added in the order miter, round, bevel, which matches
            // LINE_JOIN_PROPERTY_VALUES, so the combo index selects the same join.
            ArrayList<String> lineJoinLabels = new ArrayList<String>();
            lineJoinLabels.add(localizator.getString("LINE_JOIN_MITER"));
            lineJoinLabels.add(localizator.getString("LINE_JOIN_ROUND"));
            lineJoinLabels.add(localizator.getString("LINE_JOIN_BEVEL"));
            add(CATEGORY_OUTLINE, new ComboBoxPropertyDescriptor(LINE_JOIN_PROPERTY,
                localizator.getString("LINE_JOIN_PROPERTY_NAME"), lineJoinLabels
                    .toArray(new String[lineJoinLabels.size()])));
        }
    }

    /**
     * Building block holding only the line-end combo. OutlinedShape and LineShape both copy its
     * list, so they share the same descriptor object.
     */
    static class LineEndShape extends PropertySourceDescriptors
    {
        static final LineEndShape INSTANCE = new LineEndShape();

        private LineEndShape()
        {
            super(null);
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            ArrayList<String> lineEndLabels = new ArrayList<String>();
            // Labels are added in the order square, round, butt, matching
            // LINE_END_PROPERTY_VALUES.
            lineEndLabels.add(localizator.getString("LINE_END_SQUARE"));
            lineEndLabels.add(localizator.getString("LINE_END_ROUND"));
            lineEndLabels.add(localizator.getString("LINE_END_BUTT"));
            add(CATEGORY_OUTLINE, new ComboBoxPropertyDescriptor(LINE_END_PROPERTY, localizator
                .getString("LINE_END_PROPERTY_NAME"), lineEndLabels.toArray(new String[lineEndLabels
                .size()])));
        }
    }

    /**
     * Position, size, outline color, width, end, join and style descriptors. The two singletons
     * differ only in the style combo: FILLED_INSTANCE starts it with a clear label and
     * OUTLINED_INSTANCE does not. Building either one forces LineEndShape and AngledShape to be
     * built first.
     */
    static class OutlinedShape extends PropertySourceDescriptors
    {
        /**
         * Both singletons are created during OutlinedShape's class initialization, FILLED_INSTANCE
         * first. Each holds its own new position and style descriptors but the same end and join
         * objects.
         */
        static final OutlinedShape FILLED_INSTANCE = new OutlinedShape(true);

        static final OutlinedShape OUTLINED_INSTANCE = new OutlinedShape(false);

        private OutlinedShape(boolean filled)
        {
            super(null);
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // Bounds are UnitValue objects in centimetres. The width, height and line-width rows
            // below take 0.0 cm as their lower bound.
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(HEIGHT_PROPERTY, localizator
                .getString("HEIGHT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_OUTLINE,
                new ExtendedColorPropertyDescriptor(LINE_COLOR_PROPERTY, localizator
                    .getString("LINE_COLOR_PROPERTY_NAME")));
            add(CATEGORY_OUTLINE, new UnitValuePropertyDescriptor(LINE_WIDTH_PROPERTY,
                localizator.getString("LINE_WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // Copies the descriptor objects held by LineEndShape and AngledShape, keeping the
            // outline category they were given there; end and join rows follow line color and
            // width in the list.
            addAll(LineEndShape.INSTANCE.getList());
            addAll(AngledShape.INSTANCE.getList());
            ArrayList<String> styleLabels = new ArrayList<String>();
            // Filled shapes get five labels with clear first; unfilled ones get four starting with
            // solid. For example, index 1 is the solid label when filled but the lines label when
            // not.
            if (filled)
            {
                styleLabels.add(localizator.getString("LINE_STYLE_CLEAR"));
            }
            styleLabels.add(localizator.getString("LINE_STYLE_SOLID"));
            styleLabels.add(localizator.getString("LINE_STYLE_LINES"));
            styleLabels.add(localizator.getString("LINE_STYLE_DOTS"));
            styleLabels.add(localizator.getString("LINE_STYLE_LINEDOT"));
            add(CATEGORY_OUTLINE, new ComboBoxPropertyDescriptor(LINE_STYLE_PROPERTY, localizator
                .getString("LINE_STYLE_PROPERTY_NAME"), styleLabels
                .toArray(new String[styleLabels.size()])));
        }
    }

    /**
     * The filled outline set plus a fill color and a fill-style combo. It is the base of the
     * rectangle, ellipse and polygon sets, which therefore share all these descriptor instances.
     */
    static class FillShape extends PropertySourceDescriptors
    {
        static final FillShape INSTANCE = new FillShape();

        private FillShape()
        {
            super(null);
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // Eight labels in the order of FILL_STYLE_PROPERTY_VALUES; index 0 is clear, index 7
            // is diagonal cross.
            String styleLabels[] = {
                localizator.getString("FILL_STYLE_CLEAR"),
                localizator.getString("FILL_STYLE_SOLID"),
                localizator.getString("FILL_STYLE_HORIZONTAL"),
                localizator.getString("FILL_STYLE_DIAGONAL_UP"),
                localizator.getString("FILL_STYLE_VERTICAL"),
                localizator.getString("FILL_STYLE_DIAGONAL_DOWN"),
                localizator.getString("FILL_STYLE_CROSS"), localizator.getString("FILL_STYLE_DIAGCROSS")};
            // Copied first, so the position and outline rows come before the fill rows in the
            // list.
            addAll(OutlinedShape.FILLED_INSTANCE.getList());
            add(CATEGORY_FILL,
                new ExtendedColorPropertyDescriptor(FILL_COLOR_PROPERTY, localizator
                    .getString("FILL_COLOR_PROPERTY_NAME")));
            add(CATEGORY_FILL, new ComboBoxPropertyDescriptor(FILL_STYLE_PROPERTY, localizator
                .getString("FILL_STYLE_PROPERTY_NAME"), styleLabels));
        }
    }

    /**
     * Rectangle set with its own help id: IdentifiableObject's entries, the fill set, and a corner
     * radius in the basic category.
     */
    static class RectangleShape extends PropertySourceDescriptors
    {
        static final RectangleShape INSTANCE = new RectangleShape();

        private RectangleShape()
        {
            super("ID_RectangleProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // IdentifiableObject's own constructor adds no descriptors, so this call copies
            // whatever its shared list holds at this moment.
            addAll(IdentifiableObject.INSTANCE.getList());
            addAll(FillShape.INSTANCE.getList());
            // Radius ranges from 0.0 cm upwards; this is the only descriptor created by this set
            // itself.
            add(new UnitValuePropertyDescriptor(RADIUS_PROPERTY, localizator
                .getString("RADIUS_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
        }
    }

    /**
     * Comb element set. It is positioned by left and top, holds a character count of 1 to 500, and
     * has per-line heights and integer widths for the outer, inner and separator line categories.
     * It also has separator positions as text, a minimum character width, three colors, a label
     * and a font.
     */
    static class CombShape extends PropertySourceDescriptors
    {
        static final CombShape INSTANCE = new CombShape();

        private CombShape()
        {
            super("ID_CombProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            addAll(IdentifiableObject.INSTANCE.getList());
            // Left and top take 0.0 cm as their lower bound, where the shape sets use
            // Double.MIN_VALUE for x and y.
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(LEFT_PROPERTY, localizator
                .getString("LEFT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(TOP_PROPERTY, localizator
                .getString("TOP_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            // The character count is an integer row in the basic category, bounded 1 to 500.
            add(new IntegerPropertyDescriptor(CHARACTERS_COUNT_PROPERTY, localizator
                .getString("CHARACTERS_COUNT_PROPERTY_NAME"), 1, 500));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_OUTER_LINE, new UnitValuePropertyDescriptor(START_LINE_HEIGHT_PROPERTY,
                localizator.getString("START_LINE_HEIGHT_PROPERTY_NAME"), new UnitValue(0.0,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // The end, inner and separator heights pass a trailing true argument that the start
            // height does not.
            add(CATEGORY_OUTER_LINE, new UnitValuePropertyDescriptor(END_LINE_HEIGHT_PROPERTY,
                localizator.getString("END_LINE_HEIGHT_PROPERTY_NAME"), new UnitValue(0.0,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM), true));
            add(CATEGORY_INNER_LINE, new UnitValuePropertyDescriptor(INNER_LINE_HEIGHT_PROPERTY,
                localizator.getString("INNER_LINE_HEIGHT_PROPERTY_NAME"), new UnitValue(0.0,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM), true));
            add(CATEGORY_SEPARATOR_LINE, new UnitValuePropertyDescriptor(
                SEPARATOR_LINE_HEIGHT_PROPERTY,
                localizator.getString("SEPARATOR_LINE_HEIGHT_PROPERTY_NAME"), new UnitValue(0.0,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM), true));
            add(CATEGORY_SEPARATOR_LINE, new TextPropertyDescriptorFix(SEPARATOR_POSITIONS_PROPERTY,
                localizator.getString("SEPARATOR_POSITIONS_PROPERTY_NAME")));
            // The three line widths use the integer descriptor without explicit bounds, unlike the
            // unit-value heights above.
            add(CATEGORY_OUTER_LINE, new IntegerPropertyDescriptor(OUTER_LINE_WIDTH_PROPERTY,
                localizator.getString("OUTER_LINE_WIDTH_PROPERTY_NAME")));
            add(CATEGORY_INNER_LINE, new IntegerPropertyDescriptor(INNER_LINE_WIDTH_PROPERTY,
                localizator.getString("INNER_LINE_WIDTH_PROPERTY_NAME")));
            add(CATEGORY_SEPARATOR_LINE, new IntegerPropertyDescriptor(SEPARATOR_LINE_WIDTH_PROPERTY,
                localizator.getString("SEPARATOR_LINE_WIDTH_PROPERTY_NAME")));
            // Its lower bound is 0.01 cm rather than the 0.0 used for the other sizes.
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(CHAR_WIDTH_PROPERTY, localizator
                .getString("CHAR_WIDTH_PROPERTY_NAME"), new UnitValue(0.01, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(new ExtendedColorPropertyDescriptor(COLOR_PROPERTY, localizator
                .getString("COMB_COLOR_PROPERTY_NAME")));
            add(new ExtendedColorPropertyDescriptor(TEXT_COLOR_PROPERTY, localizator
                .getString("TEXT_COLOR_PROPERTY_NAME")));
            add(new ExtendedColorPropertyDescriptor(BACKGROUND_COLOR_PROPERTY, localizator
                .getString("BACKGROUND_COLOR_PROPERTY_NAME")));
            // The fully qualified Eclipse TextPropertyDescriptor. The unqualified
            // TextPropertyDescriptor used in TextChunk and elsewhere is not imported, so it
            // resolves to a class in this package.
            add(new org.eclipse.ui.views.properties.TextPropertyDescriptor(TEXT_PROPERTY, localizator
                .getString("COMB_LABEL_PROPERTY_NAME")));
            add(new FontPropertyDescriptor(FONT_PROPERTY, localizator
                .getString("FONT_PROPERTY_NAME")));
        }
    }

    /**
     * The fill set plus start and end angles, each bounded 0 to 359 degrees, in the basic
     * category.
     */
    static class EllipseShape extends PropertySourceDescriptors
    {
        static final EllipseShape INSTANCE = new EllipseShape();

        private EllipseShape()
        {
            super("ID_EllipseProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            addAll(IdentifiableObject.INSTANCE.getList());
            addAll(FillShape.INSTANCE.getList());
            add(new AngleUnitPropertyDescriptor(ANGLE_START_PROPERTY, localizator
                .getString("ANGLE_START_PROPERTY_NAME"), new AngleUnit(0.0, AngleUnit.DEGREE),
                new AngleUnit(359.0, AngleUnit.DEGREE)));
            add(new AngleUnitPropertyDescriptor(ANGLE_END_PROPERTY, localizator
                .getString("ANGLE_END_PROPERTY_NAME"), new AngleUnit(0.0, AngleUnit.DEGREE),
                new AngleUnit(359.0, AngleUnit.DEGREE)));
        }
    }

    /**
     * The fill set plus a points descriptor filed under position.
     */
    static class PolyShape extends PropertySourceDescriptors
    {
        static final PolyShape INSTANCE = new PolyShape();

        private PolyShape()
        {
            super("ID_PolygonProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            addAll(IdentifiableObject.INSTANCE.getList());
            addAll(FillShape.INSTANCE.getList());
            add(CATEGORY_POSITION, new PointsPropertyDescriptor(POINTS_PROPERTY, localizator
                .getString("POINTS_PROPERTY_NAME")));
        }
    }

    /**
     * Built on the unfilled outline set, so its style combo has four labels and it has no fill
     * rows; a points descriptor is added under position.
     */
    static class PolyLineShape extends PropertySourceDescriptors
    {
        static final PolyLineShape INSTANCE = new PolyLineShape();

        private PolyLineShape()
        {
            super("ID_PolylineProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            addAll(IdentifiableObject.INSTANCE.getList());
            addAll(OutlinedShape.OUTLINED_INSTANCE.getList());
            add(CATEGORY_POSITION, new PointsPropertyDescriptor(POINTS_PROPERTY, localizator
                .getString("POINTS_PROPERTY_NAME")));
        }
    }

    /**
     * Straight-line set built without OutlinedShape. Start and end coordinates replace x, y, width
     * and height, and it has line ends but no join descriptor.
     */
    static class LineShape extends PropertySourceDescriptors
    {
        static final LineShape INSTANCE = new LineShape();

        private LineShape()
        {
            super("ID_LineProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // The four coordinates use the same centimetre bounds as the x and y rows of the other
            // shape sets.
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_START_PROPERTY, localizator
                .getString("X_START_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_START_PROPERTY,
                localizator.getString("Y_START_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_END_PROPERTY, localizator
                .getString("X_END_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_END_PROPERTY, localizator
                .getString("Y_END_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_OUTLINE,
                new ExtendedColorPropertyDescriptor(LINE_COLOR_PROPERTY, localizator
                    .getString("LINE_COLOR_PROPERTY_NAME")));
            add(CATEGORY_OUTLINE, new UnitValuePropertyDescriptor(LINE_WIDTH_PROPERTY,
                localizator.getString("LINE_WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // The same line-end descriptor object that OutlinedShape holds.
            addAll(LineEndShape.INSTANCE.getList());
            // Four labels starting at solid, the same list as the unfilled OutlinedShape; index 0
            // corresponds to PS_SOLID.
            ArrayList<String> styleLabels = new ArrayList<String>();
            styleLabels.add(localizator.getString("LINE_STYLE_SOLID"));
            styleLabels.add(localizator.getString("LINE_STYLE_LINES"));
            styleLabels.add(localizator.getString("LINE_STYLE_DOTS"));
            styleLabels.add(localizator.getString("LINE_STYLE_LINEDOT"));
            add(CATEGORY_OUTLINE, new ComboBoxPropertyDescriptor(LINE_STYLE_PROPERTY, localizator
                .getString("LINE_STYLE_PROPERTY_NAME"), styleLabels
                .toArray(new String[styleLabels.size()])));
        }
    }

    /**
     * Text position set: x, y, a read-only integer rotation from 0 to 360, and character spacing.
     * TextChunk builds on it by copying its list.
     */
    static class TextWindow extends PropertySourceDescriptors
    {
        static final TextWindow INSTANCE = new TextWindow();

        private TextWindow()
        {
            super("ID_TextFieldProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // Rotation here is a read-only integer from 0 to 360, whereas the bitmap sets use an
            // editable angle from 0 to 359 degrees.
            add(new ReadOnlyIntegerPropertyDescriptor(ROTATION_PROPERTY, localizator
                .getString("ROTATION_PROPERTY_NAME"), 0, 360));
            add(new UnitValuePropertyDescriptor(CHAR_SPACING_PROPERTY, localizator
                .getString("CHAR_SPACING_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
        }
    }

    /**
     * Its constructor is public, unlike most of its siblings, so instances besides INSTANCE can be
     * built. Each build copies TextWindow's shared descriptors and creates new ones for the rest,
     * and it uses the same help id as TextWindow.
     */
    static class TextChunk extends PropertySourceDescriptors
    {
        static final TextChunk INSTANCE = new TextChunk();

        public TextChunk()
        {
            super("ID_TextFieldProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // Horizontal labels are left, center and right; vertical labels are upper, center and
            // lower. Each array feeds its own TextAlignPropertyDescriptor.
            String[] horizontalAlignLabels = {
                localizator.getString("ALIGN_LEFT"), localizator.getString("ALIGN_CENTER"),
                localizator.getString("ALIGN_RIGHT")};
            String[] verticalAlignLabels = {
                localizator.getString("ALIGN_UPPER"), localizator.getString("ALIGN_VERT_CENTER"),
                localizator.getString("ALIGN_LOWER")};
            // Copied first, so position, rotation and spacing come before width, font and text
            // rows.
            addAll(TextWindow.INSTANCE.getList());
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(new FontPropertyDescriptor(FONT_PROPERTY, localizator
                .getString("FONT_PROPERTY_NAME")));
            add(new TextPropertyDescriptor(TEXT_PROPERTY, localizator
                .getString("TEXT_PROPERTY_NAME")));
            add(new TextAlignPropertyDescriptor(HORIZ_ALIGN_PROPERTY, localizator
                .getString("ALIGN_PROPERTY_NAME"), horizontalAlignLabels));
            add(new TextAlignPropertyDescriptor(VERT_ALIGN_PROPERTY, localizator
                .getString("VERT_ALIGN_PROPERTY_NAME"), verticalAlignLabels));
            add(new ExtendedColorPropertyDescriptor(TEXT_COLOR_PROPERTY, localizator
                .getString("TEXT_COLOR_PROPERTY_NAME")));
        }
    }

    /**
     * Bitmap set: position and size, a frame flag, an image file chosen through a dialog, fixed
     * size, rotation, and an absolute or relative position type.
     */
    static class Bitmap extends PropertySourceDescriptors
    {
        static final Bitmap INSTANCE = new Bitmap();

        private Bitmap()
        {
            super("ID_BitmapProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // Two labels, absolute then relative, so index 0 selects absolute.
            ArrayList<String> positionTypeLabels = new ArrayList<String>();
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE"));
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_RELATIVE"));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(HEIGHT_PROPERTY, localizator
                .getString("HEIGHT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(new BooleanPropertyDescriptor(FRAME_PROPERTY, localizator
                .getString("FRAME_PROPERTY_NAME")));
            // The file dialog is limited to the IMAGE workbench resource type.
            add(new FileDialogPropertyDescriptor(BITMAP_FILENAME_PROPERTY, localizator
                .getString("BITMAP_FILENAME_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.IMAGE}, true, true, false));
            // Fixed size is filed under position, beside the coordinates it relates to.
            add(CATEGORY_POSITION, new BooleanPropertyDescriptor(BITMAP_FIXED_SIZE_PROPERTY,
                localizator.getString("BITMAP_FIXED_SIZE_PROPERTY_NAME")));
            // Rotation is an editable angle bounded 0 to 359 degrees.
            add(new AngleUnitPropertyDescriptor(ROTATION_PROPERTY, localizator
                .getString("ROTATION_PROPERTY_NAME"), new AngleUnit(0.0, AngleUnit.DEGREE),
                new AngleUnit(359.0, AngleUnit.DEGREE)));
            add(CATEGORY_POSITION,
                new ComboBoxPropertyDescriptor(POSITION_TYPE_PROPERTY, localizator
                    .getString("POSITION_TYPE_PROPERTY_NAME"), positionTypeLabels
                    .toArray(new String[positionTypeLabels.size()])));
        }
    }

    /**
     * Image set with anchors, layer, hidden flag, role, wrap, link and paragraph-flow rows. It is
     * also the base that InlineBarcode filters. The x anchor is a two-entry combo, while the y
     * anchor uses the shared vertical anchor values from DefaultPropertySourceFactories.
     */
    static class UrlBitmap extends PropertySourceDescriptors
    {
        static final UrlBitmap INSTANCE = new UrlBitmap();

        private UrlBitmap()
        {
            super("ID_UrlBitmapProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // The id row sits in the basic category, before the position rows.
            add(new org.eclipse.ui.views.properties.TextPropertyDescriptor(ID_PROPERTY, localizator
                .getString("ID_PROPERTY_NAME")));
            ArrayList<String> positionTypeLabels = new ArrayList<String>();
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE"));
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_RELATIVE"));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(HEIGHT_PROPERTY, localizator
                .getString("HEIGHT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            // toArray copies the labels at this point, so this combo keeps exactly absolute and
            // relative even though a third label is appended to the list afterwards.
            add(CATEGORY_POSITION, new ComboBoxPropertyDescriptor(X_POSITION_TYPE_PROPERTY,
                localizator.getString("XPOSITION_TYPE_PROPERTY_NAME"), positionTypeLabels
                    .toArray(new String[positionTypeLabels.size()])));
            // The layer label comes from the common workbench Messages class.
            add(CATEGORY_POSITION, new ImageLayerPropertyDescriptor(
                IMAGE_LAYER_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.imageLayer")));
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE_BASELINE"));
                
            // Receives the shared image anchor values together with the deprecated anchors from
            // DefaultPropertySourceFactories, rather than a label list.
            add(CATEGORY_POSITION, 
                new VerticalAnchorPropertyDescriptor(
                    Y_POSITION_TYPE_PROPERTY, 
                    localizator.getString("YPOSITION_TYPE_PROPERTY_NAME"),
                    DefaultPropertySourceFactories.IMAGE_VERTICAL_ANCHOR_VALUES, 
                    DefaultPropertySourceFactories.DEPRECATED_VERTICAL_IMAGE_ANCHORS));
            // The bottom space has a lower bound of 0.0 cm.
            add(CATEGORY_POSITION,
                new UnitValuePropertyDescriptor(BOTTOM_SPACE_PROPERTY, localizator
                    .getString("BOTTOM_SPACE_PROPERTY"), new UnitValue(0.0, UnitValue.CM),
                    new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(new BooleanPropertyDescriptor(FRAME_PROPERTY, localizator
                .getString("FRAME_PROPERTY_NAME")));
            add(new FileDialogPropertyDescriptor(BITMAP_FILENAME_PROPERTY, localizator
                .getString("BITMAP_FILENAME_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.IMAGE}, true, true, false));
            // The hidden flag's label comes from the common Messages class.
            add(new BooleanPropertyDescriptor(HIDDEN_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.hidden")));
            add(CATEGORY_POSITION, new BooleanPropertyDescriptor(BITMAP_FIXED_SIZE_PROPERTY,
                localizator.getString("BITMAP_FIXED_SIZE_PROPERTY_NAME")));
            add(new AngleUnitPropertyDescriptor(ROTATION_PROPERTY, localizator
                .getString("ROTATION_PROPERTY_NAME"), new AngleUnit(0.0, AngleUnit.DEGREE),
                new AngleUnit(359.0, AngleUnit.DEGREE)));
            // Role choices are scoped to MTextCommand.IMAGE; TextFrame passes TEXTFRAME instead.
            add(new ElementRoleTypePropertyDescriptor(ROLE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.role"), MTextCommand.IMAGE));
            add(new ImageWrapPropertyDescriptor(WRAP_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.wrap")));
            // Paragraph-flow rows: breaks before and after, keep-with flags, minimum space, a
            // widow count from 0, and space resolution. BarcodePropertyDescriptors registers the
            // same ids, and InlineBarcode relies on that to replace these rows.
            add(CATEGORY_PARAGRAPH, new SectionBreakTypePropertyDescriptor(BREAK_BEFORE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.breakBefore")));
            add(CATEGORY_PARAGRAPH, new SectionBreakTypePropertyDescriptor(BREAK_AFTER_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.breakAfter")));
            add(CATEGORY_PARAGRAPH, new BooleanPropertyDescriptor(KEEP_WITH_NEXT_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.keepWithNext")));
            add(CATEGORY_PARAGRAPH, new BooleanPropertyDescriptor(KEEP_WITH_PREV_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.keepWithPrevious")));
            add(CATEGORY_PARAGRAPH, new UnitValuePropertyDescriptor(MIN_SPACE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.minSpace")));
            add(CATEGORY_PARAGRAPH, new IntegerPropertyDescriptor(PREV_WIDOWS_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.prevWidows"), 0, Integer.MAX_VALUE, true));
            add(CATEGORY_PARAGRAPH, new SpaceResolutionPropertyDescriptor(SPACE_BEFORE_RESOLUTION_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.spaceBeforeResolution")));
            add(CATEGORY_PARAGRAPH, new SpaceResolutionPropertyDescriptor(SPACE_AFTER_RESOLUTION_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.spaceAfterResolution")));
            // The link row is filed under basic explicitly, the same category the one-argument add
            // would give it.
            add(CATEGORY_BASIC, new TextPropertyDescriptorFix(LINK_PROPERTY, localizator
                .getString("LINK_PROPERTY_NAME")));
        }
    }
    
    /**
     * Merges UrlBitmap and the barcode set so that, for every id both define, only the barcode
     * descriptor remains, placed after the remaining URL-bitmap entries. For example
     * X_POS_PROPERTY, WRAP_PROPERTY and the paragraph ids come from the barcode set, while
     * ID_PROPERTY, BITMAP_FILENAME_PROPERTY and LINK_PROPERTY stay from UrlBitmap.
     */
    static class InlineBarcode extends PropertySourceDescriptors
    {
        final static InlineBarcode INSTANCE = new InlineBarcode();

        private InlineBarcode()
        {
            super("ID_InlineBarcodeProperties");
            // Reading both INSTANCE fields forces UrlBitmap and BarcodePropertyDescriptors to be
            // built before this merge.
            ArrayList<IPropertyDescriptor> urlBitmapPropDescriptors = UrlBitmap.INSTANCE.getList();
            ArrayList<IPropertyDescriptor> barCodepPropDescriptors = BarcodePropertyDescriptors.INSTANCE.getList();
            // Collects every barcode descriptor id, including the shared position, size, wrap,
            // anchor and paragraph ids, into the exclusion array.
            Object[] ids = new Object[barCodepPropDescriptors.size()];
            for (int i= 0; i< barCodepPropDescriptors.size();i++) {
                ids[i]=barCodepPropDescriptors.get(i).getId();
            }
            // This set's list is still empty here, so the exclusion filters only the UrlBitmap
            // entries.
            addAllExclude(urlBitmapPropDescriptors, ids);
            // Added after the filter, so none of these is removed.
            addAll(barCodepPropDescriptors);
        }
    }

    /**
     * Text frame set: id, four borders, role, position with x and y anchors, width, height,
     * vertical alignment and horizontal and vertical overflow.
     */
    static class TextFrame extends PropertySourceDescriptors
    {
        static final TextFrame INSTANCE = new TextFrame();

        private TextFrame()
        {
            super("ID_TextFrameProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(new org.eclipse.ui.views.properties.TextPropertyDescriptor(ID_PROPERTY, localizator
                .getString("ID_PROPERTY_NAME")));
            ArrayList<String> positionTypeLabels = new ArrayList<String>();
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE"));
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_RELATIVE"));
            // One border descriptor per side, each in the basic category.
            add(new BorderPropertyDescriptor(FRAME_BOTTOM_PROPERTY, localizator
                .getString("FRAME_BORDER_BOTTOM_PROPERTY_NAME")));
            add(new BorderPropertyDescriptor(FRAME_LEFT_PROPERTY, localizator
                .getString("FRAME_BORDER_LEFT_PROPERTY_NAME")));
            add(new BorderPropertyDescriptor(FRAME_RIGHT_PROPERTY, localizator
                .getString("FRAME_BORDER_RIGHT_PROPERTY_NAME")));
            add(new BorderPropertyDescriptor(FRAME_TOP_PROPERTY, localizator
                .getString("FRAME_BORDER_TOP_PROPERTY_NAME")));
            add(new ElementRoleTypePropertyDescriptor(ROLE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.role"), MTextCommand.TEXTFRAME));
            // The x and y rows use the frame left and top display names but the ordinary position
            // ids.
            add(CATEGORY_POSITION,
                new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                    .getString("FRAME_LEFT_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION,
                new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                    .getString("FRAME_TOP_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // The x anchor combo copies the two labels absolute and relative at this point.
            add(CATEGORY_POSITION, new ComboBoxPropertyDescriptor(X_POSITION_TYPE_PROPERTY,
                localizator.getString("XPOSITION_TYPE_PROPERTY_NAME"), positionTypeLabels
                    .toArray(new String[positionTypeLabels.size()])));
            // Appended after the x combo copied its labels, so only the y combo built next also
            // offers absolute baseline; index 2 exists only for y.
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE_BASELINE"));
            add(CATEGORY_POSITION, new ComboBoxPropertyDescriptor(Y_POSITION_TYPE_PROPERTY,
                localizator.getString("YPOSITION_TYPE_PROPERTY_NAME"), positionTypeLabels
                    .toArray(new String[positionTypeLabels.size()])));
            // The width row uses this package's FrameWidthPropertyDescriptor.
            add(CATEGORY_POSITION, new FrameWidthPropertyDescriptor(FRAME_WIDTH_PROPERTY, localizator
                    .getString("FRAME_WIDTH_PROPERTY_NAME")));
            // Height uses the two-argument unit-value constructor, so no explicit bounds are
            // passed, unlike the other size rows.
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(FRAME_HEIGHT_PROPERTY, localizator
                    .getString("FRAME_HEIGHT_PROPERTY_NAME")));
            add(CATEGORY_POSITION, new VerticalAlignmentPropertyDescriptor(FRAME_VALIGN_PROPERTY, localizator
                    .getString("FRAME_VERTICAL_ALIGNMENT_PROPERTY_NAME")));
            // Horizontal and vertical overflow are separate rows of the same descriptor type.
            add(CATEGORY_POSITION, new OverflowTypePropertyDescriptor(FRAME_HORIZONTAL_OVERFLOW_PROPERTY, localizator
                    .getString("FRAME_HORIZONTAL_OVERFLOW_PROPERTY_NAME")));
            add(CATEGORY_POSITION, new OverflowTypePropertyDescriptor(FRAME_VERTICAL_OVERFLOW_PROPERTY, localizator
                    .getString("FRAME_VERTICAL_OVERFLOW_PROPERTY_NAME")));
        }
    }

    /**
     * Group set: x, y, width and height, with the usual centimetre bounds.
     */
    static class Group extends PropertySourceDescriptors
    {
        final static Group INSTANCE = new Group();

        private Group()
        {
            super("ID_GroupProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(HEIGHT_PROPERTY, localizator
                .getString("HEIGHT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
        }
    }

    /**
     * Virtual group set: x and y only, with no size rows.
     */
    static class VirtualGroup extends PropertySourceDescriptors
    {
        final static VirtualGroup INSTANCE = new VirtualGroup();

        private VirtualGroup()
        {
            super("ID_VirtualGroupProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
        }
    }

    /**
     * Document-wide defaults: the default font, line and fill styling, grid visibility and
     * spacing, and script files for form-level events. Its style combos use the full five
     * line-style and eight fill-style label lists, in the order of LINE_STYLE_PROPERTY_VALUES and
     * FILL_STYLE_PROPERTY_VALUES.
     */
    static class FormsDefaults extends PropertySourceDescriptors
    {
        final static FormsDefaults INSTANCE = new FormsDefaults();

        private FormsDefaults()
        {
            super("ID_FormsDefaultsProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // Five labels including clear, so index i here matches LINE_STYLE_PROPERTY_VALUES[i]
            // directly.
            ArrayList<String> lineStyleLabels = new ArrayList<String>();
            lineStyleLabels.add(localizator.getString("LINE_STYLE_CLEAR"));
            lineStyleLabels.add(localizator.getString("LINE_STYLE_SOLID"));
            lineStyleLabels.add(localizator.getString("LINE_STYLE_LINES"));
            lineStyleLabels.add(localizator.getString("LINE_STYLE_DOTS"));
            lineStyleLabels.add(localizator.getString("LINE_STYLE_LINEDOT"));
            ArrayList<String> fillStyleLabels = new ArrayList<String>();
            fillStyleLabels.add(localizator.getString("FILL_STYLE_CLEAR"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_SOLID"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_HORIZONTAL"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_DIAGONAL_UP"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_VERTICAL"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_DIAGONAL_DOWN"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_CROSS"));
            fillStyleLabels.add(localizator.getString("FILL_STYLE_DIAGCROSS"));
            // The font row uses the DEF_ display name and lands in the basic category.
            add(new FontPropertyDescriptor(FONT_PROPERTY, localizator
                .getString("DEF_FONT_PROPERTY_NAME")));
            add(CATEGORY_OUTLINE, new ExtendedColorPropertyDescriptor(LINE_COLOR_PROPERTY,
                localizator.getString("DEF_LINE_COLOR_PROPERTY_NAME")));
            add(CATEGORY_OUTLINE, new ComboBoxPropertyDescriptor(LINE_STYLE_PROPERTY, localizator
                .getString("DEF_LINE_STYLE_PROPERTY_NAME"), lineStyleLabels
                .toArray(new String[lineStyleLabels.size()])));
            add(CATEGORY_OUTLINE, new UnitValuePropertyDescriptor(LINE_WIDTH_PROPERTY, localizator
                .getString("DEF_LINE_WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // The fill color uses FILL_COLOR_PROPERTY, whose id string equals
            // BACKGROUND_COLOR_PROPERTY's.
            add(CATEGORY_FILL, new ExtendedColorPropertyDescriptor(FILL_COLOR_PROPERTY, localizator
                .getString("DEF_FILL_COLOR_PROPERTY_NAME")));
            add(CATEGORY_FILL, new ComboBoxPropertyDescriptor(FILL_STYLE_PROPERTY, localizator
                .getString("DEF_FILL_STYLE_PROPERTY_NAME"), fillStyleLabels
                .toArray(new String[fillStyleLabels.size()])));
            // Grid visibility and the x and y spacing go to basic; the spacing takes 0.0 cm as its
            // lower bound.
            add(new BooleanPropertyDescriptor(GRID_VISIBLE_PROPERTY, localizator
                .getString("GRID_VISIBLE_PROPERTY_NAME")));
            add(new UnitValuePropertyDescriptor(GRID_SIZE_X_PROPERTY, localizator
                .getString("GRID_SIZE_X_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(new UnitValuePropertyDescriptor(GRID_SIZE_Y_PROPERTY, localizator
                .getString("GRID_SIZE_Y_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // Each form event takes a file chosen through a dialog limited to the JAVASCRIPT_FILE
            // resource type, filed under the interactive-forms category.
            add(CATEGORY_INTERACTIVE_FORMS, new FileDialogPropertyDescriptor(
                FORM_ON_LOAD_PROPERTY, localizator.getString("FORM_ON_LOAD_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.JAVASCRIPT_FILE}, true, true,
                false));
            add(CATEGORY_INTERACTIVE_FORMS, new FileDialogPropertyDescriptor(
                FORM_ON_AFTER_PRINT_PROPERTY,
                localizator.getString("FORM_ON_AFTER_PRINT_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.JAVASCRIPT_FILE}, true, true,
                false));
            add(CATEGORY_INTERACTIVE_FORMS, new FileDialogPropertyDescriptor(
                FORM_ON_AFTER_SAVE_PROPERTY, localizator
                    .getString("FORM_ON_AFTER_SAVE_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.JAVASCRIPT_FILE}, true, true,
                false));
            add(CATEGORY_INTERACTIVE_FORMS, new FileDialogPropertyDescriptor(
                FORM_ON_BEFORE_CLOSE_PROPERTY, localizator
                    .getString("FORM_ON_BEFORE_CLOSE_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.JAVASCRIPT_FILE}, true, true,
                false));
            add(CATEGORY_INTERACTIVE_FORMS, new FileDialogPropertyDescriptor(
                FORM_ON_BEFORE_PRINT_PROPERTY,
                localizator.getString("FORM_ON_BEFORE_PRINT_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.JAVASCRIPT_FILE}, true, true,
                false));
            add(CATEGORY_INTERACTIVE_FORMS, new FileDialogPropertyDescriptor(
                FORM_ON_BEFORE_SAVE_PROPERTY, localizator
                    .getString("FORM_ON_BEFORE_SAVE_PROPERTY_NAME"), true,
                new WorkbenchResourceType[] {WorkbenchResourceType.JAVASCRIPT_FILE}, true, true,
                false));
        }
    }

    /**
     * Decorator that reports its own help context id and forwards every other IPropertyDescriptor
     * call to the wrapped descriptor. It also implements the read-only, value-converter and
     * compound-property interfaces, giving neutral answers when the wrapped descriptor lacks them,
     * so callers can test those interfaces on the wrapper alone.
     */
    public static class HelpContextPropertyDescriptor implements IPropertyDescriptor,
            IReadOnlyPropertyDescriptor, IPropertyValueConverter, CompoundPropertyProvider
    {
        private final String mHelpContextId;

        private final IPropertyDescriptor mOriginal;

        /**
         * Package-private, so wrappers are made inside this package; here the two list readers
         * make one for each descriptor on each call.
         */
        HelpContextPropertyDescriptor(String helpContextId, IPropertyDescriptor original)
        {
            mHelpContextId = helpContextId;
            mOriginal = original;
        }

        /**
         * Editor creation, category, display name, description, filter flags, id, label provider
         * and compatibility all come from the original unchanged.
         */
        public CellEditor createPropertyEditor(Composite parent)
        {
            return mOriginal.createPropertyEditor(parent);
        }

        public String getCategory()
        {
            return mOriginal.getCategory();
        }

        public String getDescription()
        {
            return mOriginal.getDescription();
        }

        public String getDisplayName()
        {
            return mOriginal.getDisplayName();
        }

        public String[] getFilterFlags()
        {
            return mOriginal.getFilterFlags();
        }

        public Object getId()
        {
            return mOriginal.getId();
        }

        public ILabelProvider getLabelProvider()
        {
            return mOriginal.getLabelProvider();
        }

        public boolean isCompatibleWith(IPropertyDescriptor anotherProperty)
        {
            return mOriginal.isCompatibleWith(anotherProperty);
        }

        /**
         * The one value that is not forwarded: the set's qualified id replaces whatever the
         * original reports.
         */
        public Object getHelpContextIds()
        {
            return mHelpContextId;
        }

        /**
         * True only when the original implements IReadOnlyPropertyDescriptor and reports
         * read-only; any other descriptor counts as writable.
         */
        public boolean isReadOnly()
        {
            if (mOriginal instanceof IReadOnlyPropertyDescriptor)
            {
                if (((IReadOnlyPropertyDescriptor)mOriginal).isReadOnly())
                {
                    return true;
                } else
                {
                    return false;
                }
            } else
            {
                return false;
            }
        }

        /**
         * Forwards to the original, which may be a shared instance, so marking it read-only
         * affects every set holding that object; for example, the filled OutlinedShape's x row is
         * shared by the fill, rectangle, ellipse and polygon sets. For descriptors without the
         * interface the call does nothing.
         */
        public void setReadOnly(boolean readOnly)
        {
            if (mOriginal instanceof IReadOnlyPropertyDescriptor)
            {
                ((IReadOnlyPropertyDescriptor)mOriginal).setReadOnly(readOnly);
            }
        }

        /**
         * Lets callers reach the shared descriptor behind the wrapper, for example to compare it
         * with what get or getPropertyDescriptor return.
         */
        public IPropertyDescriptor getOriginal()
        {
            return mOriginal;
        }

        /**
         * Delegates when the original converts values; otherwise the value passes through
         * unchanged, so the wrapper never alters a value on its own.
         */
        public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
        {
            if (mOriginal instanceof IPropertyValueConverter)
            {
                return ((IPropertyValueConverter)mOriginal).propertyToEditor(syntaxElement, value);
            } else
            {
                return value;
            }
        }

        /**
         * The inverse direction of propertyToEditor, with the same pass-through fallback.
         */
        public Object editorToProperty(ISyntaxElement syntaxElement, Object value)
        {
            if (mOriginal instanceof IPropertyValueConverter)
            {
                return ((IPropertyValueConverter)mOriginal).editorToProperty(syntaxElement, value);
            } else
            {
                return value;
            }
        }

        /**
         * Decided by the original's type, not by the wrapper's.
         */
        public boolean isCompoundPropertyDescriptor()
        {
            return mOriginal instanceof CompoundProperty;
        }

        /**
         * Returns the original cast to CompoundProperty, or null for a non-compound one, so
         * callers check isCompoundPropertyDescriptor or test for null before use.
         */
        public CompoundProperty getCompoundProperty()
        {
            if (isCompoundPropertyDescriptor())
            {
                return (CompoundProperty)mOriginal;
            } else
            {
                return null;
            }
        }
    }

    /**
     * Barcode set keyed by the BarcodeProperties constants as strings, plus the position, wrap,
     * anchor and paragraph rows that InlineBarcode uses to override UrlBitmap's. Most barcode
     * settings go to the basic category through the one-argument add.
     */
    static class BarcodePropertyDescriptors extends PropertySourceDescriptors
    {
        final static BarcodePropertyDescriptors INSTANCE = new BarcodePropertyDescriptors();

        private BarcodePropertyDescriptors()
        {
            super("ID_BarcodeProperties");
            addAll(IdentifiableObject.INSTANCE.getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            ArrayList<String> textPositionLabels = new ArrayList<String>();
            textPositionLabels.add(localizator.getString("TEXT_POSITION_NONE"));
            textPositionLabels.add(localizator.getString("TEXT_POSITION_TOP"));
            textPositionLabels.add(localizator.getString("TEXT_POSITION_BOTTOM"));
            // The code type combo takes its labels from BarcodePropertyHelper.CODE_TYPE_VALUES, so
            // its index selects an entry of that array.
            add(new ComboBoxPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.CODE_TYPE.toString(), localizator.getString("BARCODE_CODE_TYPE_PROPERTY_NAME"), BarcodePropertyHelper.CODE_TYPE_VALUES));
            // The barcode input uses this package's TextPropertyDescriptor.
            add(new TextPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.INPUT.toString(), localizator.getString("BARCODE_INPUT_PROPERTY_NAME")));
            // The ECC200 and QR size combos take their labels from the matching description arrays
            // in BarcodePropertyHelper.
            add(new ComboBoxPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.CODE_ECC200_SIZE.toString(), localizator.getString("BARCODE_CODE_ECC200_SIZE_PROPERTY_NAME"), BarcodePropertyHelper.CODE_ECC200_SIZE_DESCRIPTIONS));
            add(new ComboBoxPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.CODE_QR_SIZE.toString(), localizator.getString("BARCODE_CODE_QR_SIZE_PROPERTY_NAME"), BarcodePropertyHelper.CODE_QR_SIZE_DESCRIPTIONS));
            // Integer bounds: tile sizes and resolution from 1, error level from 0, data columns 1
            // to 30 and encoding 0 to 4; each passes a trailing true.
            add(new IntegerPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.TILESIZE_X.toString(), localizator.getString("BARCODE_TILESIZE_X_PROPERTY_NAME"), 1, Integer.MAX_VALUE, true));
            add(new IntegerPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.TILESIZE_Y.toString(), localizator.getString("BARCODE_TILESIZE_Y_PROPERTY_NAME"), 1, Integer.MAX_VALUE, true));
            add(new BooleanPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.CONTINUATION.toString(), localizator.getString("BARCODE_CONTINUATION_PROPERTY_NAME")));
            add(new IntegerPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.DATA_COLUMNS.toString(), localizator.getString("BARCODE_DATA_COLUMNS_PROPERTY_NAME"), 1, 30, true));
            add(new IntegerPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.ERROR_LEVEL.toString(), localizator.getString("BARCODE_ERROR_LEVEL_PROPERTY_NAME"), 0, Integer.MAX_VALUE, true));
            add(new IntegerPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.RESOLUTION.toString(), localizator.getString("BARCODE_RESOLUTION_PROPERTY_NAME"), 1, Integer.MAX_VALUE, true));
            add(new ComboBoxPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.ORIENTATION.toString(), localizator.getString("BARCODE_ORIENTATION_PROPERTY_NAME"), BarcodePropertyHelper.ORIENTATION_VALUES));
            add(new BooleanPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.ORIENTATION_INVERTED.toString(), localizator.getString("BARCODE_ORIENTATION_INVERTED_PROPERTY_NAME"), true));
            add(new BooleanPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.COLOR_INVERTED.toString(), localizator.getString("BARCODE_COLOR_INVERTED_PROPERTY_NAME")));
            add(new BooleanPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.ROTATION_COMPATIBILITY.toString(), localizator.getString("BARCODE_ROTATION_COMPATIBILITY_PROPERTY_NAME"), true));
            add(new BooleanPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.TRANSPARENT.toString(), localizator.getString("BARCODE_TRANSPARENT_PROPERTY_NAME"), true));
            add(new IntegerPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.ENCODING.toString(), localizator.getString("BARCODE_ENCODING_PROPERTY_NAME"), 0, 4, true));
            // The QR encoding combo takes its labels from getQRCodeEncodings(), called once here.
            // It shares its display name with the integer encoding row above, so the two rows
            // carry the same label and differ only by id.
            add(new ComboBoxPropertyDescriptor(
                    BarcodePropertyHelper.BarcodeProperties.QR_ENCODING.toString(), localizator.getString("BARCODE_ENCODING_PROPERTY_NAME"), BarcodePropertyHelper.getQRCodeEncodings()));
            // The position and size rows reuse the ids UrlBitmap registers, which is what lets
            // InlineBarcode replace those.
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(
                    X_POS_PROPERTY, localizator.getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                    new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(
                    Y_POS_PROPERTY, localizator.getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                    new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(
                    WIDTH_PROPERTY, localizator.getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                    Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(
                    HEIGHT_PROPERTY, localizator.getString("HEIGHT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                    Double.MAX_VALUE, UnitValue.CM)));
            add(new ImageWrapPropertyDescriptor(WRAP_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.wrap")));
            add(CATEGORY_POSITION,
                new UnitValuePropertyDescriptor(BOTTOM_SPACE_PROPERTY, localizator
                    .getString("BOTTOM_SPACE_PROPERTY"), new UnitValue(0.0, UnitValue.CM),
                    new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // The horizontal anchor uses its own descriptor type, unlike the two-label combos in
            // UrlBitmap and VectorGraphics.
            add(CATEGORY_POSITION, new HorizontalAnchorPropertyDescriptor(X_POSITION_TYPE_PROPERTY,
                    localizator.getString("XPOSITION_TYPE_PROPERTY_NAME")));
            add(CATEGORY_POSITION, 
                new VerticalAnchorPropertyDescriptor(
                    Y_POSITION_TYPE_PROPERTY, 
                    localizator.getString("YPOSITION_TYPE_PROPERTY_NAME"),
                    DefaultPropertySourceFactories.IMAGE_VERTICAL_ANCHOR_VALUES, 
                    DefaultPropertySourceFactories.DEPRECATED_VERTICAL_IMAGE_ANCHORS));
            // The same paragraph-flow ids and ranges as UrlBitmap, each as a new descriptor
            // object.
            add(CATEGORY_PARAGRAPH, new SectionBreakTypePropertyDescriptor(BREAK_BEFORE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.breakBefore")));
            add(CATEGORY_PARAGRAPH, new SectionBreakTypePropertyDescriptor(BREAK_AFTER_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.breakAfter")));
            add(CATEGORY_PARAGRAPH, new BooleanPropertyDescriptor(KEEP_WITH_NEXT_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.keepWithNext")));
            add(CATEGORY_PARAGRAPH, new BooleanPropertyDescriptor(KEEP_WITH_PREV_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.keepWithPrevious")));
            add(CATEGORY_PARAGRAPH, new UnitValuePropertyDescriptor(MIN_SPACE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.minSpace")));
            add(CATEGORY_PARAGRAPH, new IntegerPropertyDescriptor(PREV_WIDOWS_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.prevWidows"), 0, Integer.MAX_VALUE, true));
            add(CATEGORY_PARAGRAPH, new SpaceResolutionPropertyDescriptor(SPACE_BEFORE_RESOLUTION_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.spaceBeforeResolution")));
            add(CATEGORY_PARAGRAPH, new SpaceResolutionPropertyDescriptor(SPACE_AFTER_RESOLUTION_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.spaceAfterResolution")));
        }
    }

    /**
     * Vector graphic set without IdentifiableObject's entries: position and size, x and y anchors,
     * fixed size, layer, id, description, role and wrap.
     */
    static class VectorGraphics extends PropertySourceDescriptors
    {
        final static VectorGraphics INSTANCE = new VectorGraphics();

        private VectorGraphics()
        {
            super("ID_VectorGraphicsProperties");
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            ArrayList<String> positionTypeLabels = new ArrayList<String>();
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE"));
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_RELATIVE"));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                .getString("WIDTH_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(HEIGHT_PROPERTY, localizator
                .getString("HEIGHT_PROPERTY_NAME"), new UnitValue(0.0, UnitValue.CM), new UnitValue(
                Double.MAX_VALUE, UnitValue.CM)));
            // The x anchor combo has two labels, absolute then relative.
            add(CATEGORY_POSITION,
                new ComboBoxPropertyDescriptor(X_POSITION_TYPE_PROPERTY, localizator
                    .getString("XPOSITION_TYPE_PROPERTY_NAME"), positionTypeLabels
                    .toArray(new String[positionTypeLabels.size()])));
            add(CATEGORY_POSITION, 
                    new VerticalAnchorPropertyDescriptor(
                        Y_POSITION_TYPE_PROPERTY, 
                        localizator.getString("YPOSITION_TYPE_PROPERTY_NAME"),
                        DefaultPropertySourceFactories.IMAGE_VERTICAL_ANCHOR_VALUES, 
                        DefaultPropertySourceFactories.DEPRECATED_VERTICAL_IMAGE_ANCHORS));
            add(CATEGORY_POSITION, new BooleanPropertyDescriptor(FIXED_SIZE_PROPERTY,
                localizator.getString("FIXED_SIZE_PROPERTY_NAME")));
            add(CATEGORY_POSITION, new ImageLayerPropertyDescriptor(IMAGE_LAYER_PROPERTY,
                    de.dorrevia.mtext.workbench.common.Messages.getString("Property.imageLayer")));
            add(new org.eclipse.ui.views.properties.TextPropertyDescriptor(ID_PROPERTY, localizator
                .getString("ID_PROPERTY_NAME")));
            add(new org.eclipse.ui.views.properties.TextPropertyDescriptor(DESCRIPTION_PROPERTY,
                localizator.getString("DESCRIPTION_PROPERTY_NAME")));
            // Role choices use MTextCommand.IMAGE, as in UrlBitmap.
            add(new ElementRoleTypePropertyDescriptor(ROLE_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.role"), MTextCommand.IMAGE));
            add(new ImageWrapPropertyDescriptor(WRAP_PROPERTY, de.dorrevia.mtext.workbench.common.Messages.getString("Property.wrap")));
        }
    }

    /**
     * Shared base for form fields, built afresh by each field set with three switches, so unlike
     * the shape building blocks its descriptors are not shared between field types. sizeOnly swaps
     * width and height for one size row, required adds the required flag, and editable adds the
     * editor value and apply-changes rows. The checkbox set, for example, passes (true, true,
     * true) and gets size, required and editor rows; the button passes (false, false, false) and
     * gets width, height and none of the others.
     */
    static class FormFieldCommonPropertyDescriptors extends PropertySourceDescriptors
    {
        public FormFieldCommonPropertyDescriptors(boolean sizeOnly, boolean editable,
                boolean required)
        {
            super(null);
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            // Exactly one branch runs, so a field set has either SIZE_PROPERTY or the
            // WIDTH_PROPERTY and HEIGHT_PROPERTY pair, never both.
            if (sizeOnly)
            {
                add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(SIZE_PROPERTY, localizator
                    .getString("SIZE_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            } else
            {
                add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(WIDTH_PROPERTY, localizator
                    .getString("WIDTH_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
                add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(HEIGHT_PROPERTY, localizator
                    .getString("HEIGHT_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE,
                    UnitValue.CM), new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            }
            // The color, background and border colors are always present, in the appearance
            // category.
            add(CATEGORY_APPEARANCE, new ExtendedColorPropertyDescriptor(COLOR_PROPERTY, localizator
                .getString("COLOR_PROPERTY_NAME")));
            add(CATEGORY_APPEARANCE, new ExtendedColorPropertyDescriptor(BACKGROUND_COLOR_PROPERTY,
                localizator.getString("BACKGROUND_COLOR_PROPERTY_NAME")));
            add(CATEGORY_APPEARANCE, new ExtendedColorPropertyDescriptor(BORDER_COLOR_PROPERTY,
                localizator.getString("BORDER_COLOR_PROPERTY_NAME")));
            // Name, description, hidden, read-only and printable rows are present for every field,
            // in the basic category.
            add(CATEGORY_BASIC, new TextPropertyDescriptorFix(NAME_PROPERTY, localizator
                .getString("NAME_PROPERTY_NAME")));
            add(CATEGORY_BASIC, new TextPropertyDescriptorFix(DESCRIPTION_PROPERTY, localizator
                .getString("DESCRIPTION_PROPERTY_NAME")));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(HIDDEN_PROPERTY, localizator
                    .getString("Property.hidden"), true));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(READ_ONLY_PROPERTY, localizator
                    .getString("READ_ONLY_PROPERTY_NAME"), true));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(PRINTABLE_PROPERTY, localizator
                    .getString("PRINTABLE_PROPERTY_NAME"), true));
            // Only the required switch decides this row; of the field sets, only the button passes
            // false.
            if (required)
            {
                add(CATEGORY_BASIC, new BooleanPropertyDescriptor(REQUIRED_PROPERTY, localizator
                    .getString("REQUIRED_PROPERTY_NAME"), true));
            }
            if (editable)
            {
                // The editor value row gets null for both trailing arguments.
                add(CATEGORY_EDITOR, new DataProviderNamePropertyDescriptor(EDITOR_VALUE_PROPERTY,
                    localizator.getString("EDITOR_VALUE_PROPERTY_NAME"), null, null));
                ArrayList<String> applyChangesOptions = new ArrayList<String>();
                // One label per ApplyChangesOption in values() order, looked up under
                // APPLY_CHANGES_ plus the constant name, so the combo index equals the enum
                // ordinal.
                for (ApplyChangesOption o : ApplyChangesOption.values())
                {
                    applyChangesOptions.add(localizator.getString("APPLY_CHANGES_" + o.name()));
                }
                add(CATEGORY_EDITOR, new ComboBoxPropertyDescriptor(APPLY_CHANGES_PROPERTY,
                    localizator.getString("APPLY_CHANGES_PROPERTY_NAME"), applyChangesOptions
                        .toArray(new String[applyChangesOptions.size()])));
            }
            // The eight event rows are added for every field, whatever the switches, in the events
            // category.
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_FOCUS_PROPERTY,
                localizator.getString("ON_FOCUS_PROPERTY_NAME")));            
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_FORMAT_PROPERTY,
                localizator.getString("ON_FORMAT_PROPERTY_NAME")));
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_BLUR_PROPERTY, localizator
                .getString("ON_BLUR_PROPERTY_NAME")));
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_MODIFY_PROPERTY,
                localizator.getString("ON_MODIFY_PROPERTY_NAME")));
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_VALIDATE_PROPERTY,
                localizator.getString("ON_VALIDATE_PROPERTY_NAME")));
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_MOUSE_PRESSED_PROPERTY,
                localizator.getString("ON_MOUSE_PRESSED_PROPERTY_NAME")));
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_MOUSE_RELEASED_PROPERTY,
                localizator.getString("ON_MOUSE_RELEASED_PROPERTY_NAME")));
            add(CATEGORY_EVENTS, new FormFieldEventPropertyDescriptor(ON_CLICK_PROPERTY,
                localizator.getString("ON_CLICK_PROPERTY_NAME")));
        }
    }

    /**
     * Position set for a container of form fields: x and y, x and y anchors, and the
     * interactive-in-output flag. It passes null as its help context id.
     */
    static class FormFieldContainerPropertyDescriptors extends PropertySourceDescriptors
    {
        final static FormFieldContainerPropertyDescriptors INSTANCE = new FormFieldContainerPropertyDescriptors();

        public FormFieldContainerPropertyDescriptors()
        {
            super(null);
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            // The x combo receives three labels, an extra leading entry then absolute and
            // relative, so absolute is index 1 here but index 0 in the Bitmap, UrlBitmap and
            // TextFrame combos.
            ArrayList<String> positionTypeLabels = new ArrayList<String>();
            positionTypeLabels.add("");
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE"));
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_RELATIVE"));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(X_POS_PROPERTY, localizator
                .getString("X_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION, new UnitValuePropertyDescriptor(Y_POS_PROPERTY, localizator
                .getString("Y_PROPERTY_NAME"), new UnitValue(Double.MIN_VALUE, UnitValue.CM),
                new UnitValue(Double.MAX_VALUE, UnitValue.CM)));
            add(CATEGORY_POSITION,
                new ComboBoxPropertyDescriptor(X_POSITION_TYPE_PROPERTY, localizator
                    .getString("XPOSITION_TYPE_PROPERTY_NAME"), positionTypeLabels
                    .toArray(new String[positionTypeLabels.size()])));
            positionTypeLabels.remove(0);
            positionTypeLabels.add(localizator.getString("POSITION_TYPE_ABSOLUTE_BASELINE"));
            add(CATEGORY_POSITION,
                new VerticalAnchorPropertyDescriptor(
                    Y_POSITION_TYPE_PROPERTY, 
                    localizator.getString("YPOSITION_TYPE_PROPERTY_NAME"),
                    DefaultPropertySourceFactories.IMAGE_VERTICAL_ANCHOR_VALUES, 
                    DefaultPropertySourceFactories.DEPRECATED_VERTICAL_IMAGE_ANCHORS));
            // The interactive-in-output flag is filed under basic and passes a trailing true.
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(
                    INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY, 
                    localizator.getString("INTERACTIVE_IN_OUTPUT_FORMAT_PROPERTY_NAME"),true));
        }
    }

    /**
     * Text entry field: the common rows with width, height, editor and required rows, then text,
     * multi-line, no-scroll, a maximum length from 1, horizontal alignment, comb, font and
     * transparency.
     */
    static class EditFieldPropertyDescriptors extends PropertySourceDescriptors
    {
        final static EditFieldPropertyDescriptors INSTANCE = new EditFieldPropertyDescriptors();

        public EditFieldPropertyDescriptors()
        {
            super("ID_EditFieldProperties");
            // Builds a new common set for this field, so its descriptors belong to this set alone.
            addAll(new FormFieldCommonPropertyDescriptors(false, true, true).getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            String[] horizontalAlignLabels = {
                localizator.getString("ALIGN_LEFT"), localizator.getString("ALIGN_CENTER"),
                localizator.getString("ALIGN_RIGHT")};
            add(CATEGORY_BASIC, new TextPropertyDescriptor(TEXT_PROPERTY, localizator
                .getString("TEXT_PROPERTY_NAME")));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(MULTI_LINE_PROPERTY, localizator
                .getString("MULTI_LINE_PROPERTY_NAME"), true));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(DO_NOT_SCROLL_PROPERTY, localizator
                .getString("DO_NOT_SCROLL_PROPERTY_NAME"), true));
            add(CATEGORY_BASIC, new IntegerPropertyDescriptor(MAX_LENGTH_PROPERTY, localizator
                .getString("MAX_LENGTH_PROPERTY_NAME"), 1, Integer.MAX_VALUE, true));
            add(CATEGORY_BASIC, new TextAlignPropertyDescriptor(HORIZ_ALIGN_PROPERTY, localizator
                .getString("ALIGN_PROPERTY_NAME"), horizontalAlignLabels));
            // Pairs MAX_LENGTH_PROPERTY with COUNTED_MAX_LENGTH_PROPERTY as the comb descriptor's
            // dependent property; MAX_LENGTH_PROPERTY also has its own row above.
            DependentProperty combDependentProps[] = {new DependentProperty(MAX_LENGTH_PROPERTY, COUNTED_MAX_LENGTH_PROPERTY)};
            add(CATEGORY_BASIC, new CompoundBooleanPropertyDescriptor(COMB_PROPERTY, localizator
                    .getString("COMB_PROPERTY_NAME"), true, combDependentProps));
            // The form-field font uses FORM_FIELD_FONT_PROPERTY, not the FONT_PROPERTY used by
            // shapes and text, with false and null as extra arguments.
            add(CATEGORY_APPEARANCE, new FontPropertyDescriptor(FORM_FIELD_FONT_PROPERTY, localizator
                .getString("FONT_PROPERTY_NAME"), false, null));
            add(CATEGORY_APPEARANCE, new BooleanPropertyDescriptor(TRANSPARENT_PROPERTY, localizator
                    .getString("TRANSPARENT_PROPERTY_NAME"), true));
        }
    }

    /**
     * Combo box field: the common rows with editor and required rows, a list of values, a default
     * value, an editable flag and a font, but no transparency row.
     */
    static class ComboboxPropertyDescriptors extends PropertySourceDescriptors
    {
        final static ComboboxPropertyDescriptors INSTANCE = new ComboboxPropertyDescriptors();

        public ComboboxPropertyDescriptors()
        {
            super("ID_ComboboxProperties");
            addAll(new FormFieldCommonPropertyDescriptors(false, true, true).getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_BASIC, new ListValuesPropertyDescriptor(VALUES_PROPERTY, localizator
                .getString("VALUES_PROPERTY_NAME")));
            add(CATEGORY_BASIC, new org.eclipse.ui.views.properties.TextPropertyDescriptor(
                DEFAULT_VALUE_PROPERTY, localizator.getString("DEFAULT_VALUE_PROPERTY_NAME")));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(EDITABLE_PROPERTY, localizator
                .getString("EDITABLE_PROPERTY_NAME"), true));
            add(CATEGORY_APPEARANCE, new FontPropertyDescriptor(FORM_FIELD_FONT_PROPERTY, localizator
                .getString("FONT_PROPERTY_NAME"), false, null));
        }
    }

    /**
     * Check box field: the size-only common rows plus a checked flag.
     */
    static class CheckboxPropertyDescriptors extends PropertySourceDescriptors
    {
        final static CheckboxPropertyDescriptors INSTANCE = new CheckboxPropertyDescriptors();

        public CheckboxPropertyDescriptors()
        {
            super("ID_CheckboxProperties");
            addAll(new FormFieldCommonPropertyDescriptors(true, true, true).getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(CHECKED_PROPERTY, localizator
                .getString("CHECKED_PROPERTY_NAME"), true, false));
        }
    }

    /**
     * Push button field: the common rows without editor or required rows, a label stored under
     * VALUE_PROPERTY, three active-state colors, a font and transparency.
     */
    static class ButtonPropertyDescriptors extends PropertySourceDescriptors
    {
        final static ButtonPropertyDescriptors INSTANCE = new ButtonPropertyDescriptors();

        public ButtonPropertyDescriptors()
        {
            super("ID_ButtonProperties");
            addAll(new FormFieldCommonPropertyDescriptors(false, false, false).getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_BASIC, new org.eclipse.ui.views.properties.TextPropertyDescriptor(
                VALUE_PROPERTY, localizator.getString("BUTTON_LABEL_PROPERTY_NAME")));
            add(CATEGORY_APPEARANCE, new ExtendedColorPropertyDescriptor(
                ACTIVE_COLOR_PROPERTY, localizator.getString("ACTIVE_COLOR_PROPERTY_NAME")));
            add(CATEGORY_APPEARANCE, new ExtendedColorPropertyDescriptor(
                ACTIVE_BACKGROUND_COLOR_PROPERTY, localizator
                    .getString("ACTIVE_BACKGROUND_COLOR_PROPERTY_NAME")));
            add(CATEGORY_APPEARANCE, new ExtendedColorPropertyDescriptor(
                ACTIVE_BORDER_COLOR_PROPERTY, localizator
                    .getString("ACTIVE_BORDER_COLOR_PROPERTY_NAME")));
            add(CATEGORY_APPEARANCE, new FontPropertyDescriptor(FORM_FIELD_FONT_PROPERTY, localizator
                .getString("FONT_PROPERTY_NAME"), false, null));
            add(CATEGORY_APPEARANCE, new BooleanPropertyDescriptor(TRANSPARENT_PROPERTY, localizator
                    .getString("TRANSPARENT_PROPERTY_NAME"), true));
        }
    }

    /**
     * Radio button set: the size-only common rows plus checked state, group choice, and print and
     * interactive representations. The group descriptor gets its labels through
     * comboLabelsProvider, a forwarding provider made before the descriptor, so the real provider
     * can be set later through setLabelsProvider.
     */
    static class RadioButtonPropertyDescriptors extends PropertySourceDescriptors
    {
        final static RadioButtonPropertyDescriptors INSTANCE = new RadioButtonPropertyDescriptors();

        /**
         * The forwarder handed to the group descriptor; it is assigned once in the constructor.
         */
        private EditableRadioGroupLabelsProvider comboLabelsProvider = null;

        /**
         * The real label source, package-visible and null until setLabelsProvider is called.
         * Because INSTANCE is shared, setting it changes the labels seen by every user of
         * INSTANCE.
         */
        EditableRadioGroupLabelsProvider realLabelsProvider = null;

        public RadioButtonPropertyDescriptors()
        {
            super("ID_RadiobuttonProperties");
            // Forwards to realLabelsProvider at the moment labels are asked for, so the provider
            // can be supplied after the descriptor is built. Until setLabelsProvider has been
            // called (the combo descriptor asks once while INSTANCE is built), there are no labels.
            comboLabelsProvider = new EditableRadioGroupLabelsProvider() {
                
                public String[] getLabels() {
                    // Reads the field on every call, so labels follow whichever provider is
                    // current, and with none set the result is an empty array.
                    return realLabelsProvider == null ? new String[0] : realLabelsProvider.getLabels();
                }

                // Needs realLabelsProvider to be set: while it is null, this method and
                // getRadioGroups throw NullPointerException, whereas getLabels returns an empty
                // array.
                public void setRadioGroups(RadioGroup[] radioGroups) {
                    realLabelsProvider.setRadioGroups(radioGroups);
                }

                public RadioGroup[] getRadioGroups() {
                    return realLabelsProvider.getRadioGroups();
                }
            };
            // One label per PrintRepresentation constant, in values() order, looked up under
            // PRINT_REPRESENTATION_VALUE_ plus the upper-cased toString(); a constant whose
            // toString() is xyz looks up PRINT_REPRESENTATION_VALUE_XYZ. The same array serves
            // both representation rows.
            String[] printRepresentationStrings = new String[FormFieldProperty.PrintRepresentation.values().length];
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            for (int i = 0; i < FormFieldProperty.PrintRepresentation.values().length;i++) {
                printRepresentationStrings[i]=localizator.getString("PRINT_REPRESENTATION_VALUE_"+FormFieldProperty.PrintRepresentation.values()[i].toString().toUpperCase());
            }
            addAll(new FormFieldCommonPropertyDescriptors(true, true, true).getList());
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(CHECKED_PROPERTY, localizator
                    .getString("CHECKED_PROPERTY_NAME"), true, false));
            // Receives the forwarder, not the real provider, so the descriptor can be built before
            // any provider exists.
            add(CATEGORY_BASIC, new FormFieldRadioGroupPropertyDescriptor(GROUP_PROPERTY, localizator
                    .getString("GROUP_PROPERTY_NAME"), comboLabelsProvider));
            add(CATEGORY_BASIC, new PrintRepresentationPropertyDescriptor(PRINT_REPRESENTATION_PROPERTY, localizator
                    .getString("PRINT_REPRESENTATION_PROPERTY_NAME"),printRepresentationStrings));
            add(CATEGORY_BASIC, new PrintRepresentationPropertyDescriptor(INTERACTIVE_REPRESENTATION_PROPERTY, localizator
                    .getString("INTERACTIVE_REPRESENTATION_PROPERTY_NAME"),printRepresentationStrings));
        }

        /**
         * Replaces the real provider. The forwarder reads the field on every call, so later label
         * requests through it use the new provider.
         */
        public void setLabelsProvider(EditableRadioGroupLabelsProvider provider)
        {
            this.realLabelsProvider = provider;
        }

    }

    /**
     * Signature field: the common rows with required but no editor rows, plus transparency, a
     * font, an optional-reason flag and a list of reasons. The reasons descriptor gets the same
     * localized string for both of its text arguments.
     */
    static class SignaturePropertyDescriptors extends PropertySourceDescriptors
    {
        final static SignaturePropertyDescriptors INSTANCE = new SignaturePropertyDescriptors();

        public SignaturePropertyDescriptors()
        {
            super("ID_SignatureProperties");
            addAll(new FormFieldCommonPropertyDescriptors(false, false, true).getList());
            Localizator localizator = FormsEditorPlugin.getDefault().getLocalizator();
            add(CATEGORY_APPEARANCE, new BooleanPropertyDescriptor(TRANSPARENT_PROPERTY, localizator
                    .getString("TRANSPARENT_PROPERTY_NAME"), true));
            add(CATEGORY_APPEARANCE, new FontPropertyDescriptor(FORM_FIELD_FONT_PROPERTY, localizator
                    .getString("FONT_PROPERTY_NAME"), false, null));
            add(CATEGORY_BASIC, new BooleanPropertyDescriptor(REASON_OPTIONAL_PROPERTY, localizator
                    .getString("REASON_OPTIONAL_PROPERTY_NAME"), true));
            add(CATEGORY_BASIC, new StringArrayPropertyDescriptor(REASONS_PROPERTY, localizator
                    .getString("REASONS_PROPERTY_NAME"), localizator
                    .getString("REASONS_PROPERTY_NAME")));
        }
    }

    /**
     * Set with no help id whose constructor adds nothing. Most element sets copy its list first,
     * so anything in it at that moment would lead their lists.
     */
    static class IdentifiableObject extends PropertySourceDescriptors
    {
        final static IdentifiableObject INSTANCE = new IdentifiableObject();

        public IdentifiableObject()
        {
            super(null);
        }
    }
}
