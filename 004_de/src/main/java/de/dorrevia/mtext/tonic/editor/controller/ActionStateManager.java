/*
 * Keeps the enabled, selected, visible, parameter and value-list state of editor actions in step
 * with the current document, element, selection and part, pushing it into the superclass's action
 * manager. Static updater tables map each watched style kind to property-to-action updates, and
 * updateSelectionStyle compares a style with cached values so it pushes only changes.
 * setCurrentElement recomputes table, cell, numbering, style-list, hyperlink and image state for
 * each new element. Edit permission is resolved from the part and user roles into mEditEnabled,
 * and the setActionEnabledState override refuses to enable any EDIT_ACTIONS code while it is
 * false.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.NumberingDefaultStyles;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.NumberingOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AttachmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.dom.visitor.DocumentPartVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.editor.controller.bordereditor.Border;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.SimpleActionStateManager;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.ui.common.LocalizedUIPropertyValue;
import de.dorrevia.mtext.tonic.ui.common.TableHeaderFooterDefinitions;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Receives spell-check results, part changes and text selection changes through these interfaces.
 * All other state arrives through the package-level and protected update methods.
 */
public class ActionStateManager extends SimpleActionStateManager
                                implements SpellCheckManager.SpellCheckListener, PartChangeListener, TextSelectionListener {
    /**
     * Orders every style list shown in the style combos; the one-argument constructor supplies a
     * case-insensitive name comparison.
     */
    private final Comparator<UIPropertyValue> mStyleSortComparator;

    /**
     * Last font pushed by setSelectionFont, used to skip pushing an equal font again. It is reset
     * to null when an image is selected, so the next text font is pushed again and the
     * image-disabled actions are re-enabled.
     */
    private Font mSelectionFont;
    /**
     * Default style lists built by setDefaultStyles, one per style kind. They are merged into the
     * named styles found in the document each time the element changes. They stay null until
     * setDefaultStyles runs, and then no defaults are merged.
     */
    protected List<NamedStyleLocalizedUIPropertyValue> mDefaultParStyles;
    protected List<NamedStyleLocalizedUIPropertyValue> mDefaultSpanStyles;
    protected List<NamedStyleLocalizedUIPropertyValue> mDefaultTableStyles;
    protected List<NamedStyleLocalizedUIPropertyValue> mDefaultNumberingStyles;

    /**
     * Last border models sent to the cell and paragraph border actions; they are compared with
     * Objects.equals so an unchanged map is not pushed again.
     */
    private Map<Border, LineStyle> mCellBorderModel;
    private Map<Border, LineStyle> mParBorderModel;
    /**
     * Set by setRootElement when the root is a ContainerPartRef. When non-null, the column actions
     * are enabled only for paragraphs whose parent content element sorts after this position.
     */
    private TreePosition mContainerModelPosition = null;
    
    /**
     * Element most recently passed to setCurrentElement; read by setReadOnly, the pending-load
     * listener and the favourite updater.
     */
    protected Element mElement;
    /**
     * Result of the last edit-permission resolution; while false, setActionEnabledState ignores
     * requests to enable any code in EDIT_ACTIONS.
     */
    private boolean mEditEnabled = true;
    /**
     * True by default. While true, styles flagged hide-in-editor are left out, the numbering image
     * URI action stays hidden and the combined paragraph/span style list is built.
     */
    private boolean mEndUserEditor = true;
    /**
     * Read-only mode set by setReadOnly; it forces edit permission off and disables document
     * insertion, the model actions and the read-only aware actions.
     */
    protected boolean mReadOnly = false;
    /**
     * Raised by both text selection callbacks and cleared whenever updateEditActions(boolean)
     * runs; exposed through isForceEditStateResolving so the caller can tell that edit state must
     * be resolved again.
     */
    private boolean mForceEditStateResolving = false;
    /**
     * Inner-class instance, so it reads this manager's mElement and mEditEnabled whenever it
     * recomputes the favourite actions.
     */
    private FavouriteActionStateUpdater mFavouriteActionStateUpdater = new FavouriteActionStateUpdater();

    /**
     * Empty styles built once and used as the "no style" parameter of the paragraph and span style
     * actions; StyleNoneUIPropertyValue wraps the same instances for the combo lists.
     */
    public static final ParStyle PAR_STYLE_NONE = ParStyle.builder().build();

    public static final SpanStyle SPAN_STYLE_NONE = SpanStyle.builder().build();

    /**
     * Static, so the updaters and the property values they cache are shared by every instance of
     * this class loaded by the same class loader.
     */
    private static final Map<WatchedStyle, ActionUpdater> ACTION_UPDATERS;
    /**
     * Actions turned off while an image is the current element and turned back on for the next
     * non-image element.
     */
    private static final Set<ActionCode> IMAGE_DISABLED_ACTIONS;
    /**
     * Codes that change the document. setEditActionsEnabled switches them together, and none of
     * them can be enabled while mEditEnabled is false.
     */
    protected static final Set<ActionCode> EDIT_ACTIONS;

    static {
        // Paragraph properties. Each update names the action it drives and the style property it
        // reads, and updateSelectionStyle runs them in the order they are added here.
        ActionUpdater parUpdater = new ActionUpdater();
        parUpdater.addActionUpdate(new AlignUpdate(ActionCode.CHANGE_PAR_ALIGN, AlignIndentProperties.ALIGN));
        parUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_PAR_FIRST_INDENT,
                AlignIndentProperties.FIRST_INDENT));
        parUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_PAR_LEFT_INDENT, AlignIndentProperties.LEFT_INDENT));
        parUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_PAR_RIGHT_INDENT,
                AlignIndentProperties.RIGHT_INDENT));
        parUpdater.addActionUpdate(new LineSpacingUpdate(ActionCode.CHANGE_PAR_LINE_SPACING_VALUE,
                AlignIndentProperties.LINE_SPACING));
        parUpdater.addActionUpdate(new SpaceAfterBeforeUpdate(ActionCode.CHANGE_PAR_SPACE_AFTER, BackgroundBorderProperties.SPACE_AFTER));
        parUpdater.addActionUpdate(new SpaceAfterBeforeUpdate(ActionCode.CHANGE_PAR_SPACE_BEFORE, BackgroundBorderProperties.SPACE_BEFORE));
        parUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_PADDING, BackgroundBorderProperties.PADDING));
        parUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_MARGIN, BackgroundBorderProperties.MARGIN));
        parUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_KEEP_TOGETHER, ContentFlowProperties.KEEP_TOGETHER));
        parUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_KEEP_WITH_NEXT, ContentFlowProperties.KEEP_WITH_NEXT));
        parUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_KEEP_WITH_PREVIOUS, ContentFlowProperties.KEEP_WITH_PREVIOUS));
        parUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_BREAK_BEFORE, ContentFlowProperties.BREAK_BEFORE));
        parUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_BREAK_AFTER, ContentFlowProperties.BREAK_AFTER));
        parUpdater.addActionUpdate(new TabModifyValuesUpdate(ActionCode.CHANGE_PAR_TABS, AlignIndentProperties.TABS));
        parUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_ACCESSIBILITY_ROLE,
                AccessibilityProperties.ROLE));

        // Span properties only for language and text colour; the font family, size and style
        // actions are set from a resolved Font by setSelectionFont instead.
        ActionUpdater spanUpdater = new ActionUpdater();
        spanUpdater.addActionUpdate(
                new ModifyLanguageParameterUpdate(ActionCode.CHANGE_LANGUAGE, HyphenationSpellcheckingProperties.LANGUAGE));
        spanUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_TEXT_COLOR,
                TextFontProperties.TEXT_COLOR));

        // Only the column count is driven from the container style; ColumnsDefinitionUpdate also
        // pushes the column list to CHANGE_COLUMNS.
        ActionUpdater containerUpdater = new ActionUpdater();
        containerUpdater.addActionUpdate(new ColumnsDefinitionUpdate(ActionCode.CHANGE_COLUMN_COUNT,
                ColumnProperties.COLUMNS_DEFINITION));

        // Image updaters read the resolved property rather than the local one, because
        // updateSelectionStyle sets localOnly to false for image and attachment styles.
        ActionUpdater imageUpdater = new ActionUpdater();
        imageUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_IMAGE_STRETCH, StretchProperties.STRETCH));
        imageUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_IMAGE_WIDTH,
                StretchProperties.WIDTH));
        imageUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_IMAGE_HEIGHT,
                StretchProperties.HEIGHT));
        imageUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_IMAGE_FILL_WIDTH,
                StretchProperties.FILL_CONTAINER_WIDTH));
        imageUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_IMAGE_FILL_HEIGHT,
                StretchProperties.FILL_CONTAINER_HEIGHT));
        imageUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_IMAGE_HORIZONTAL_ALIGN,
                StretchProperties.HORIZONTAL_ALIGNMENT));
        imageUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_IMAGE_VERTICAL_ALIGN,
                StretchProperties.VERTICAL_ALIGNMENT));
        imageUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_IMAGE_WRAP,
                ContentWrappingProperties.WRAP_TEXT));
        imageUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_IMAGE_SHIFTX,
                ContentWrappingProperties.SHIFT_X));
        imageUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_IMAGE_SHIFTY,
                ContentWrappingProperties.SHIFT_Y));
        imageUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_IMAGE_PADDING,
                BackgroundBorderProperties.PADDING));

        // The padding property also appears in the paragraph and image updaters, and margin in the
        // paragraph updater, under other codes; each updater caches its own values, so they do not
        // interfere.
        ActionUpdater cellUpdater = new ActionUpdater();
        cellUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_CELL_BACKGROUND_COLOR,
                BackgroundBorderProperties.BACKGROUND_COLOR));
        cellUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_PADDING_CELL,
                BackgroundBorderProperties.PADDING));
        cellUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_MARGIN_CELL,
                BackgroundBorderProperties.MARGIN));

        // Attachment section properties; width and height are UnitValue updates so
        // setSelectedImageDefaultAutoValue can give them a default auto value.
        ActionUpdater attachmentUpdater = new ActionUpdater();
        attachmentUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_ATTACHMENT_STRETCH,
                StretchProperties.STRETCH));
        attachmentUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_ATTACHMENT_WIDTH,
                StretchProperties.WIDTH));
        attachmentUpdater.addActionUpdate(new UnitValueModifyParameterUpdate(ActionCode.CHANGE_ATTACHMENT_HEIGHT,
                StretchProperties.HEIGHT));
        attachmentUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_ATTACHMENT_FILL_WIDTH,
                StretchProperties.FILL_CONTAINER_WIDTH));
        attachmentUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_ATTACHMENT_FILL_HEIGHT,
                StretchProperties.FILL_CONTAINER_HEIGHT));

        attachmentUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_ATTACHMENT_HORIZONTAL_ALIGN,
                StretchProperties.HORIZONTAL_ALIGNMENT));
        attachmentUpdater.addActionUpdate(new ModifyParameterUpdate(ActionCode.CHANGE_ATTACHMENT_VERTICAL_ALIGN,
                StretchProperties.VERTICAL_ALIGNMENT));

        attachmentUpdater.addActionUpdate(new ModifyParameterSelectedUpdate(ActionCode.CHANGE_ATTACHMENT_ORIGINAL_PAGE_SIZES,
                AttachmentProperties.ORIGINAL_PAGE_SIZES));

        // Every WatchedStyle constant gets an updater here, so ACTION_UPDATERS.get returns a
        // non-null updater for any constant.
        ACTION_UPDATERS = new EnumMap<>(WatchedStyle.class);
        ACTION_UPDATERS.put(WatchedStyle.PAR_STYLE, parUpdater);
        ACTION_UPDATERS.put(WatchedStyle.SPAN_STYLE, spanUpdater);
        ACTION_UPDATERS.put(WatchedStyle.CONTAINER_STYLE, containerUpdater);
        ACTION_UPDATERS.put(WatchedStyle.IMAGE_STYLE, imageUpdater);
        ACTION_UPDATERS.put(WatchedStyle.CELL_STYLE, cellUpdater);
        ACTION_UPDATERS.put(WatchedStyle.ATTACHMENT_STYLE, attachmentUpdater);

        // Several of these codes are also in EDIT_ACTIONS, so re-enabling them after an image
        // selection has no effect while editing is disabled.
        IMAGE_DISABLED_ACTIONS = EnumSet.noneOf(ActionCode.class);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.GO_TO_PREV_CELL);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_BEGIN_OF_DOCUMENT);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_REST_OF_DOCUMENT);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_BEGIN_OF_LINE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_REST_OF_LINE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_NEXT_CHAR);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_NEXT_LINE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_NEXT_PARAGRAPH);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SELECT_NEXT_WORD);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_PAR_ALIGN);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_NUMBERING_INDENTS);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_NUMBERING_STYLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_FONT_STYLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INCREASE_FONT_SIZE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.DECREASE_FONT_SIZE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_TEXT_COLOR);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_PAGE_BREAK);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_SECTION_BREAK);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_COLUMN_BREAK);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_IMAGE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_SYMBOL);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_DATA);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_TABLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_TABLE_SHOW_DIALOG);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_CHARACTER);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.INSERT_TEXT);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_PAR_STYLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_SPAN_STYLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.CHANGE_TEXT_STYLE);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.SPLIT_PARAGRAPH);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.DELETE_NEXT_WORD);
        IMAGE_DISABLED_ACTIONS.add(ActionCode.FOCUS_PARAGRAPH_STYLE);

        // Membership here decides both which actions setEditActionsEnabled toggles and which
        // enable requests the setActionEnabledState override blocks.
        EDIT_ACTIONS = EnumSet.noneOf(ActionCode.class);
        EDIT_ACTIONS.add(ActionCode.CUT);
        EDIT_ACTIONS.add(ActionCode.PASTE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_ALIGN);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_LEFT_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_RIGHT_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_FIRST_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_INCREASE_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_DECREASE_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_SPACE_BEFORE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_SPACE_AFTER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_LINE_SPACING);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_LINE_SPACING_VALUE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_BREAK_BEFORE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_BREAK_AFTER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_KEEP_TOGETHER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_KEEP_WITH_NEXT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_KEEP_WITH_PREVIOUS);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_TABS);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_TAB_POSITION);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_TAB_TYPE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_TAB_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_TAB_ADD);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_TAB_REMOVE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_SPAN_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TEXT_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_NUMBERING_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_NUMBER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR);
        EDIT_ACTIONS.add(ActionCode.CHANGE_NUMBERING_INDENTS);
        EDIT_ACTIONS.add(ActionCode.START_NEW_NUMBERING);
        EDIT_ACTIONS.add(ActionCode.CHANGE_CELL_BACKGROUND_COLOR);
        EDIT_ACTIONS.add(ActionCode.CHANGE_BACKGROUND_IMAGE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_COLUMNS);
        EDIT_ACTIONS.add(ActionCode.CHANGE_COLUMN_COUNT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_COLUMN_NUMBER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_COLUMN_WIDTH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_COLUMN_GAP);
        EDIT_ACTIONS.add(ActionCode.CHANGE_FONT_FAMILY);
        EDIT_ACTIONS.add(ActionCode.CHANGE_FONT_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_FONT_SIZE);
        EDIT_ACTIONS.add(ActionCode.INCREASE_FONT_SIZE);
        EDIT_ACTIONS.add(ActionCode.DECREASE_FONT_SIZE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TEXT_COLOR);
        EDIT_ACTIONS.add(ActionCode.CHANGE_LANGUAGE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_ALTERNATE_TEXT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_STRETCH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_WRAP);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_FILL_WIDTH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_FILL_HEIGHT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_WIDTH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_HEIGHT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_SHIFTX);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_SHIFTY);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_PADDING);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_HORIZONTAL_ALIGN);
        EDIT_ACTIONS.add(ActionCode.CHANGE_IMAGE_VERTICAL_ALIGN);

        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_STRETCH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_FILL_WIDTH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_FILL_HEIGHT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_WIDTH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_HEIGHT);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_HORIZONTAL_ALIGN);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_VERTICAL_ALIGN);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ATTACHMENT_ORIGINAL_PAGE_SIZES);

        EDIT_ACTIONS.add(ActionCode.INSERT_PAGE_BREAK);
        EDIT_ACTIONS.add(ActionCode.INSERT_SECTION_BREAK);
        EDIT_ACTIONS.add(ActionCode.INSERT_COLUMN_BREAK);
        EDIT_ACTIONS.add(ActionCode.INSERT_IMAGE);
        EDIT_ACTIONS.add(ActionCode.INSERT_SYMBOL);
        EDIT_ACTIONS.add(ActionCode.INSERT_DATA);
        EDIT_ACTIONS.add(ActionCode.INSERT_TABLE);
        EDIT_ACTIONS.add(ActionCode.INSERT_TABLE_SHOW_DIALOG);
        EDIT_ACTIONS.add(ActionCode.INSERT_CHARACTER);
        EDIT_ACTIONS.add(ActionCode.INSERT_TEXT);
        EDIT_ACTIONS.add(ActionCode.SPLIT_PARAGRAPH);
        EDIT_ACTIONS.add(ActionCode.DIALOG_BTN_INSERT_DATA);
        EDIT_ACTIONS.add(ActionCode.DIALOG_BTN_INSERT_SYMBOL);

        EDIT_ACTIONS.add(ActionCode.DELETE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_STYLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_ADD_HEADER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_ADD_FOOTER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_HEADER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_FOOTER);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_FOOTER_OCCURRENCE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_HEADER_OCCURRENCE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_REMOVE_HF);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_ADD_HEADER_ROW);
        EDIT_ACTIONS.add(ActionCode.CHANGE_TABLE_ADD_FOOTER_ROW);
        EDIT_ACTIONS.add(ActionCode.CHANGE_ACCESSIBILITY_ROLE);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PART_VISIBLE_IF);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PART_FOREACH);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PART_RESOLVE_LOOP_ON_EDIT);
        EDIT_ACTIONS.add(ActionCode.WORD_CORRECTIONS);
        EDIT_ACTIONS.add(ActionCode.WORD_SPELL_CHECKING);

        EDIT_ACTIONS.add(ActionCode.JOIN_CELLS);
        EDIT_ACTIONS.add(ActionCode.SPLIT_CELLS);
        EDIT_ACTIONS.add(ActionCode.INSERT_ROW);
        EDIT_ACTIONS.add(ActionCode.REMOVE_ROW);
        EDIT_ACTIONS.add(ActionCode.INSERT_COLUMN);
        EDIT_ACTIONS.add(ActionCode.MOVE_COLUMN_LEFT);
        EDIT_ACTIONS.add(ActionCode.MOVE_COLUMN_RIGHT);
        EDIT_ACTIONS.add(ActionCode.REMOVE_COLUMN);
        EDIT_ACTIONS.add(ActionCode.RESIZE_ROW);
        EDIT_ACTIONS.add(ActionCode.RESIZE_COLUMN);
        EDIT_ACTIONS.add(ActionCode.CHANGE_BORDER_SELECTION_PAR);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PADDING);
        EDIT_ACTIONS.add(ActionCode.CHANGE_MARGIN);
        EDIT_ACTIONS.add(ActionCode.CHANGE_BORDER_SELECTION_CELL);
        EDIT_ACTIONS.add(ActionCode.CHANGE_PADDING_CELL);
        EDIT_ACTIONS.add(ActionCode.CHANGE_MARGIN_CELL);
        EDIT_ACTIONS.add(ActionCode.RESET_BORDERS_AND_INDENTS);
        EDIT_ACTIONS.add(ActionCode.DELETE_NEXT_WORD);
        EDIT_ACTIONS.add(ActionCode.REPLACE);
        EDIT_ACTIONS.add(ActionCode.REPLACE_ALL);
        EDIT_ACTIONS.add(ActionCode.INSERT_HYPERLINK);
    }

    /**
     * Selects which updater table a style is checked against; IMAGE_STYLE and ATTACHMENT_STYLE
     * read resolved properties, the others read only local ones.
     */
    enum WatchedStyle {
        PAR_STYLE, SPAN_STYLE, CONTAINER_STYLE, IMAGE_STYLE, CELL_STYLE, ATTACHMENT_STYLE
    }

    /**
     * Uses StyleSortComparator, which orders entries by display name ignoring case.
     */
    public ActionStateManager(ActionManager actionManager) {
        this(actionManager, new StyleSortComparator());
    }

    public ActionStateManager(ActionManager actionManager, Comparator<UIPropertyValue> styleSortComparator) {
        super(actionManager);

        mStyleSortComparator = styleSortComparator;
    }

    /**
     * Asks the action manager directly; no edit-permission filtering is applied on this path.
     */
    protected boolean isActionEnabled(Enum code, Object parameter) {
        return mActionManager.isActionEnabled(code, parameter);
    }

    /**
     * A code counts as modifying exactly when it is in EDIT_ACTIONS.
     */
    protected boolean isModifyingAction(Enum code) {
        return EDIT_ACTIONS.contains(code);
    }

    protected boolean isEditEnabled() {
        return mEditEnabled;
    }

    boolean isForceEditStateResolving() {
        return mForceEditStateResolving;
    }

    /**
     * Pushed straight to the action manager without the edit filter; neither UNDO nor REDO is in
     * EDIT_ACTIONS.
     */
    void setUndoState(boolean undoAvailable, boolean redoAvailable) {
        mActionManager.setActionEnabled(ActionCode.UNDO, undoAvailable);
        mActionManager.setActionEnabled(ActionCode.REDO, redoAvailable);
    }

    /**
     * Goes directly to the action manager, unlike updateReadOnlyAwareActions, which sets
     * DOCUMENT_SAVE through the overridden setter.
     */
    public void setSaveState(boolean documentModified) {
        mActionManager.setActionEnabled(ActionCode.DOCUMENT_SAVE, documentModified);
    }

    /**
     * Each code goes through the overridden setActionEnabledState, so edit codes are still
     * filtered when enabling.
     */
    protected void setActionsEnabledState(Collection<ActionCode> actions, boolean enabled) {
        for (ActionCode code : actions) {
            setActionEnabledState(code, enabled);
        }
    }

    @Override
    public void setActionEnabledState(Enum code, boolean value) {
        //Block edit actions if controller blocks edit
        if ((value == true) && !mEditEnabled && EDIT_ACTIONS.contains(code)) {
            return;
        }
        super.setActionEnabledState(code, value);
    }

    /**
     * Forwards to the action manager without the edit filter.
     */
    public void setActionDisabledPermanentlyState(Enum code, boolean value) {
        mActionManager.setActionDisabledPermanently(code, value);
    }

    public void setActionParameter(Enum code, Object parameter) {
        mActionManager.setActionParameter(code, parameter);
    }

    public void setActionValues(Enum code, List values) {
        mActionManager.setActionValues(code, null, values);
    }

    void setSelectionFont(Font font) {
        // The equality check avoids pushing the same font again; a null mSelectionFont, either
        // initially or after an image, always forces a push.
        if ((mSelectionFont == null) || !mSelectionFont.equals(font)) {
            mSelectionFont = font;
            mActionManager.setActionSelected(ActionCode.CHANGE_FONT_STYLE, FontStyle.BOLD,
                    mSelectionFont.isBold());
            mActionManager.setActionSelected(ActionCode.CHANGE_FONT_STYLE, FontStyle.ITALICS,
                    mSelectionFont.isItalic());
            mActionManager.setActionSelected(ActionCode.CHANGE_FONT_STYLE, FontStyle.UNDERLINED,
                    mSelectionFont.isUnderlined());
            mActionManager.setActionSelected(ActionCode.CHANGE_FONT_STYLE, FontStyle.STRIKEOUT,
                    mSelectionFont.isStrikeOut());
            // Superscript takes precedence: a font reporting both superscript and subscript is
            // shown with only SUPERSCRIPT selected.
            boolean superScript = mSelectionFont.isSuperscript();
            mActionManager.setActionSelected(ActionCode.CHANGE_FONT_STYLE, FontStyle.SUPERSCRIPT, superScript);
            mActionManager.setActionSelected(ActionCode.CHANGE_FONT_STYLE, FontStyle.SUBSCRIPT,
                    !superScript && mSelectionFont.isSubscript());
            mActionManager.setActionParameter(ActionCode.CHANGE_FONT_FAMILY, font.getFamily());
            // A size of 0 is pushed as a null parameter. Any other size is pushed as the
            // normalized size of the font's size type rather than as the raw int.
            int fontSize = font.getSize();
            mActionManager.setActionParameter(ActionCode.CHANGE_FONT_SIZE,
                    (fontSize == 0) ? null : FontSize.getNormalizedSize(font.getSizeType()));
        }
    }

    /**
     * Pushes one property to its action only when its value differs from the cached one, then
     * records the new value in currentValues and returns whether it pushed. Example: cached 1 cm
     * and style 1 cm gives no push, and style null after 1 cm pushes null. A null property never
     * seen before is pushed once and recorded, and later nulls are skipped.
     */
    private boolean checkModified(Style style, PropertyValues currentValues, ActionUpdate updater,
                                  boolean localOnly) {
        Property property = updater.getProperty();

        // Properties whose group this style does not support, and which the attachment section
        // style does not support either, are skipped without touching the cache.
        if (!style.isPropertyGroupSupported(property.getGroup()) &&
                !AttachmentSectionStyle.supportsPropertyGroup(property.getGroup())) {
            return false;
        }

        // localOnly reads only the value set on this style itself; otherwise the value is resolved
        // through inheritance and defaults.
        Object current = localOnly ? style.getLocalProperty(property) : style.getProperty(property);
        Object prev = currentValues.get(property);

        if (current != null) {
            if (!current.equals(prev)) {
                updater.update(mActionManager, current);
                currentValues.put(property, current);
                return true;
            }
        } else if (prev != null) {
            updater.update(mActionManager, null);
            currentValues.put(property, null);
            return true;
        } else if (!currentValues.contains(property)) {
            updater.update(mActionManager, null);
            currentValues.put(property, null);
            return true;
        }
        return false;
    }

    /**
     * Pushes the border map only when it differs from the last one by Objects.equals, so a null
     * following a null is also skipped.
     */
    public void updateCellSelectionBorderModel(Map<Border, LineStyle> borderModel) {
        if (!Objects.equals(mCellBorderModel, borderModel)) {
            mCellBorderModel = borderModel;
            mActionManager.setActionParameter(ActionCode.CHANGE_BORDER_SELECTION_CELL, borderModel);
        }
    }

    public void updateParSelectionBorderModel(Map<Border, LineStyle> borderModel) {
        if (!Objects.equals(mParBorderModel, borderModel)) {
            mParBorderModel = borderModel;
            mActionManager.setActionParameter(ActionCode.CHANGE_BORDER_SELECTION_PAR, borderModel);
        }
    }

    /**
     * Replays every cached value to its action for all watched styles without reading any style. A
     * property with no cached entry is pushed with whatever PropertyValues.get yields for it.
     */
    public void updateProperties() {
        // Walks WatchedStyle.values(), so the updaters run in enum declaration order.
        for (WatchedStyle style : WatchedStyle.values()) {
            ActionUpdater updater = ACTION_UPDATERS.get(style);
            if (updater != null) {
                updater.getActionUpdates().forEach(actionUpdate ->
                        actionUpdate.update(mActionManager, updater.mValues.get(actionUpdate.getProperty())));
            }
        }
    }

    /**
     * Chooses the parameter of a style-selection action from a selection style. A style with a
     * named parent sets that parent as the parameter. Otherwise CHANGE_SPAN_STYLE gets
     * SPAN_STYLE_NONE and CHANGE_PAR_STYLE gets PAR_STYLE_NONE. CHANGE_TEXT_STYLE looks at the
     * first child element style: one with a named parent yields a paragraph wrapper around that
     * parent, one without leaves the parameter unchanged, and no child at all yields null.
     */
    private void updateActionParameter(Style props, ActionCode action) {
        if (((AbstractStyle) props).getParentName() == null) {
            if (action == ActionCode.CHANGE_TEXT_STYLE) {
                Iterable it = ((AbstractStyle) props).getChildElementsStyles();
                if (it.iterator().hasNext()) {
                    // Only the first child element style is considered, and it is cast to
                    // SpanStyle.
                    SpanStyle spanStyle = (SpanStyle) it.iterator().next();
                    if (spanStyle.getParentName() != null) {
                        mActionManager.setActionParameter(action, getParStyleWithChildSpanStyle((SpanStyle) spanStyle.getParent()));
                    }
                    return;
                }
            } else if (action == ActionCode.CHANGE_SPAN_STYLE) {
                mActionManager.setActionParameter(action, SPAN_STYLE_NONE);
                return;
            } else if (action == ActionCode.CHANGE_PAR_STYLE) {
                mActionManager.setActionParameter(action, PAR_STYLE_NONE);
                return;
            }
            mActionManager.setActionParameter(action, null);
        } else {
            mActionManager.setActionParameter(action, props.getParent());
        }
    }

    /**
     * Wraps a span style in an otherwise empty paragraph style, so span styles can be listed and
     * selected through the paragraph-typed CHANGE_TEXT_STYLE action.
     */
    private static ParStyle getParStyleWithChildSpanStyle(SpanStyle spanStyle) {
        ParStyle.Builder parStyleBuilder = ParStyle.builder();
        parStyleBuilder.setChildElementStyle(spanStyle);
        return parStyleBuilder.build();
    }

    /**
     * Entry point for a new selection style: it runs every update of the matching updater against
     * the cached values, then sets the style-selection parameters. Example: for a span whose style
     * has a named parent, CHANGE_SPAN_STYLE gets that parent; a span style without one gets
     * SPAN_STYLE_NONE.
     */
    void updateSelectionStyle(Style props, WatchedStyle watchedStyle) {
        ActionUpdater updater = ACTION_UPDATERS.get(watchedStyle);
        // Image and attachment styles are checked against resolved values; every other kind is
        // checked only against values set locally on the style.
        boolean localOnly = watchedStyle != WatchedStyle.IMAGE_STYLE && watchedStyle != WatchedStyle.ATTACHMENT_STYLE;
        for (ActionUpdate actionUpdate : updater.getActionUpdates()) {
            checkModified(props, updater.getCurrentValues(), actionUpdate, localOnly);
        }
        if (WatchedStyle.PAR_STYLE == watchedStyle) {
            updateActionParameter(props, ActionCode.CHANGE_PAR_STYLE);
            updateActionParameter(props, ActionCode.CHANGE_TEXT_STYLE);
        } else if (WatchedStyle.SPAN_STYLE == watchedStyle) {
            updateActionParameter(props, ActionCode.CHANGE_SPAN_STYLE);
            updateActionParameter(getParStyleWithChildSpanStyle((SpanStyle) props), ActionCode.CHANGE_TEXT_STYLE);
        }
    }

    /**
     * Unlike updateSelectionStyle, this pushes every non-null value without comparing and caches
     * it; null values leave both the action and the cache unchanged.
     */
    void updateProperties(PropertyValues values, WatchedStyle watchedStyle) {
        ActionUpdater updater = ACTION_UPDATERS.get(watchedStyle);
        for (ActionUpdate actionUpdate : updater.getActionUpdates()) {
            Object value = values.get(actionUpdate.getProperty());
            if (value != null) {
                actionUpdate.update(mActionManager, value);
                updater.mValues.put(actionUpdate.getProperty(), value);
            }
        }
    }

    /**
     * The document becomes the DOCUMENT_SELECTION parameter. Insertion is never allowed in
     * read-only mode. Otherwise it is allowed when the document has an editable document part, or
     * when the document's parent allows EDIT for the roles from the user roles context.
     */
    protected void setCurrentDocument(Document document) {
        mActionManager.setActionParameter(ActionCode.DOCUMENT_SELECTION, document);

        boolean insertAllowed;
        if (mReadOnly) {
            insertAllowed = false;
        } else {
            insertAllowed = new DocumentPartVisitor().hasEditableDocumentPart(document) ||
                    document.getParent().isAllowed(UserRolesContext.getUserRolesFromContext(), PartOperation.EDIT);
        }

        updateDocumentActions(insertAllowed);

        // The responsive page mode toggle is shown only when the document contains a responsive
        // layout reference.
        setActionVisibleState(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, ElementFinder.hasResponsiveLayoutRef(document));
    }

    /**
     * The insert actions follow insertAllowed, while the model move, delete and menu actions
     * depend only on read-only mode. None of these codes is in EDIT_ACTIONS, so the edit filter
     * does not hold them back.
     */
    protected void updateDocumentActions(boolean insertAllowed) {
        setActionEnabledState(ActionCode.INSERT_DOCUMENT_PART, insertAllowed);
        setActionEnabledState(ActionCode.INSERT_ATTACHMENT, insertAllowed);
        setActionEnabledState(ActionCode.MODEL_MOVE, !mReadOnly);
        setActionEnabledState(ActionCode.MODEL_DELETE, !mReadOnly);
        setActionEnabledState(ActionCode.INSERT_MODEL_MENU, !mReadOnly);
    }

    /**
     * Takes effect on the next style, numbering or element refresh; nothing is recomputed here.
     */
    void setEndUserEditor(boolean endUserEditor) {
        mEndUserEditor = endUserEditor;
    }

    /**
     * Builds and publishes the default paragraph, span, table and numbering style lists. Any
     * DataValidator in the context registry is popped before the lists are built. It is pushed
     * back in the finally block, so it is restored even when building a list throws.
     */
    protected void setDefaultStyles(Iterable<StyleCollection> styleCollection, Language language) {
        DataValidator val = ContextRegistry.getInstance().get(DataValidator.class);
        if (val != null) {
            ContextRegistry.getInstance().pop(DataValidator.class);
        }
        try {
            mDefaultParStyles = setDefaultActionStyles(styleCollection, ParStyle.class, ActionCode.CHANGE_PAR_STYLE, language);
            mDefaultSpanStyles = setDefaultActionStyles(styleCollection, SpanStyle.class, ActionCode.CHANGE_SPAN_STYLE, language);
            mDefaultTableStyles = setDefaultActionStyles(styleCollection, TableStyle.class, ActionCode.CHANGE_TABLE_STYLE, language);
            mDefaultNumberingStyles = setDefaultActionStyles(styleCollection, NumberingStyle.class, ActionCode.CHANGE_NUMBERING_STYLE, language);
        } finally {
            if (val != null) {
                ContextRegistry.getInstance().push(DataValidator.class, val);
            }
        }
    }

    /**
     * Publishes the list as the value list of the given action and returns it, so setDefaultStyles
     * can keep it for later merging.
     */
    private List<NamedStyleLocalizedUIPropertyValue> setDefaultActionStyles(Iterable<StyleCollection> styleCollections,
                                              Class<? extends Style> cls,
                                              ActionCode code,
                                              Language language
                                              ) {
        List<NamedStyleLocalizedUIPropertyValue> values = getDefaultStyles(styleCollections, cls, language);
        mActionManager.setActionValues(code, null, (List) values);
        return values;
    }

    /**
     * Collects each style name at most once across all collections, and the first collection
     * listing it wins. A style is kept only if the style returned for the name carries that same
     * name and is not hidden for end users. Display names come from the title in the given
     * language, falling back to the style name, and the list is sorted with mStyleSortComparator.
     */
    protected List<NamedStyleLocalizedUIPropertyValue> getDefaultStyles(Iterable<StyleCollection> styleCollections,
                                                                        Class<? extends Style> cls,
                                                                        Language language) {
        // The list remembers the user language and the language from LanguageContext, so two lists
        // with equal entries built for different languages are not equal.
        List<NamedStyleLocalizedUIPropertyValue> values = new ListWithLanguages<>(language, LanguageContext.get());
        HashSet<String> added = new HashSet<>();
        for (StyleCollection styleCollection : styleCollections) {
            for (String styleName : styleCollection.getStyleNamesFromUnnamedParentStyles(cls)) {
                if (!added.contains(styleName)) {
                    Style style = styleCollection.get(cls, styleName);
                    if (styleName.equals(style.getName()) && shouldShowInEditor(style)) {
                        added.add(styleName);
                        String localizedName = null;
                        Localizable styleTitle = style.getTitle();
                        if (styleTitle != null) {
                            localizedName = styleTitle.getValue(language);
                        }
                        values.add(getLocalizedPropertyValue(style, localizedName));
                    }
                }
            }
        }
        Collections.sort(values, mStyleSortComparator);
        return values;
    }

    /**
     * Hidden styles are filtered only in end-user mode; otherwise every style is shown.
     */
    protected boolean shouldShowInEditor(Style style) {
        if (mEndUserEditor && style.isHideInEditor()) {
            return false;
        }
        return true;
    }

    protected void setCurrentElement(Element element,
                                     TextSelectionHandler textSelectionHandler,
                                     Language language,
                                     AbstractPartInstance instance) {
        setCurrentElement(element, textSelectionHandler, language, null, instance);
    }

    /**
     * Recomputes element-dependent actions in a fixed order. Table and cell actions come first,
     * then, for an element inside a paragraph, the column, numbering, style and hyperlink actions.
     * Image-specific or text-specific enabling follows, and the favourite state comes last.
     * relatedElement is used only for attachment images, where it supplies the page range.
     */
    protected void setCurrentElement(Element element,
                                     TextSelectionHandler textSelectionHandler,
                                     Language language,
                                     Element relatedElement,
                                     AbstractPartInstance instance) {
        TextSelection selection = null;
        if (textSelectionHandler != null) {
            selection = textSelectionHandler.getTextSelection();
        }
        mElement = element;
        // Without a selection this only requires the element to lie in a table; with one, the
        // selection must be a table selection or lie inside a table.
        boolean tableAreaEnabled = isTableAreaEnabled(element, selection);
        if (tableAreaEnabled) {
            Cell cell = ElementFinder.getParentElement(element, Cell.class);
            if (cell != null) {
                // The selected cells are used when the selection reports any; otherwise the cell
                // holding the element stands alone. Example: a caret in one cell gives a
                // one-element list, which disables JOIN_CELLS.
                List<Cell> cells = (((selection == null) || Utils.isEmpty(selection.getSelectedCells(element))) ?
                        Collections.singletonList(cell) : selection.getSelectedCells(element));
                updateCellActions(cells);
            }
            // Starts the search from the cell when there is one; table may be null, which
            // updateTableActions handles.
            Table table = ElementFinder.getParentElement((cell == null) ? element : cell, Table.class);
            updateTableActions(table);
        }
        Par par = ElementFinder.getParentElement(element, Par.class);
        if (par != null) {
            // Without a selection, the column count action is enabled only when the paragraph sits
            // inside a Container.
            if (selection == null) {
                boolean inContainer = ElementFinder.getParentElement(par, Container.class) != null;
                setActionEnabledState(ActionCode.CHANGE_COLUMN_COUNT, inContainer);
            } else {
                // Walks the elements from the selection start up to and including the end
                // position. The column count is disabled as soon as an element lies in a different
                // part than the start. When an element's container position reports
                // isInParentTreeOf the start part's position, the walk stops, and the action stays
                // enabled only if the end lies in the start's part. When the end position resolves
                // to nothing, the action stays enabled.
                Element current = selection.getStartPosition().resolve(element);
                Part parentPart = ElementFinder.getParentPart(current);
                Element end = selection.getEndPosition().resolve(element);
                boolean enable = true;
                if (end != null) {
                    // compareTo below 1 includes the element at the end position itself; the walk
                    // also stops when findNextElement returns null.
                    while ((current != null) && (new TreePosition(current).compareTo(selection.getEndPosition())) < 1) {
                        AbstractContainer container = ElementFinder.getParentContainer(current);
                        if (ElementFinder.getParentPart(current) != parentPart) {
                            enable = false;
                            break;
                        }
                        //Check if in same container
                        if (new TreePosition(container).isInParentTreeOf(new TreePosition(parentPart))) {
                            enable = false;
                            if (parentPart == ElementFinder.getParentPart(end)) {
                                enable = true;
                            }
                            break;
                        }
                        current = ElementFinder.findNextElement(current, true);
                    }
                }
                setActionEnabledState(ActionCode.CHANGE_COLUMN_COUNT, enable);
            }
            updateNumberingActions(par);
            updateStyles(element, language, textSelectionHandler);
            updateHyperlinkAction(element);

            // When a container root is set, its position overrides the column states set above,
            // for both CHANGE_COLUMN_COUNT and CHANGE_COLUMNS.
            if (mContainerModelPosition != null) {
                boolean container = mContainerModelPosition.compareTo(new TreePosition((Element) par.getParentContentElement())) < 0;
                setActionEnabledState(ActionCode.CHANGE_COLUMN_COUNT, container);
                setActionEnabledState(ActionCode.CHANGE_COLUMNS, container);
            }
        }
        // Images disable the image-disabled set, clear the cached font and refresh the hyperlink
        // and alternate text. An image whose type equals the attachment type name also takes its
        // page range from relatedElement.
        if (element instanceof AbstractImage) {
            setImageDisabledActionsEnabledState(false, false);
            String type = ((AbstractImage) element).getType();
            if (type != null && type.equals("de.dorrevia.mtext.tonic.attachment")) {
                updateAttachmentActions(relatedElement);
            }
            // Clearing the font makes the next non-image element re-enable the image-disabled
            // actions and lets setSelectionFont push its font again even if unchanged.
            mSelectionFont = null;
            updateHyperlinkAction(element);
            updateAltTextAction(element);
        } else {
            // Page breaks cannot be inserted into static content.
            setActionEnabledState(ActionCode.INSERT_PAGE_BREAK, !ElementFinder.isStaticContent(element));
            // The image-disabled actions are re-enabled only after an image selection or before
            // any font was set; later text elements leave them as they are.
            if (mSelectionFont == null) {
                setImageDisabledActionsEnabledState(true, selection != null);
            }
        }

        // Storing a favourite needs a text selection or an image as the current element.
        mFavouriteActionStateUpdater.setStateFromSelection(selection != null || element instanceof AbstractImage);
    }

    /**
     * Routes through setActionsEnabledState, so enabling still respects the edit filter for codes
     * that are also in EDIT_ACTIONS.
     */
    protected void setImageDisabledActionsEnabledState(boolean enabled, boolean selection) {
        setActionsEnabledState(IMAGE_DISABLED_ACTIONS, enabled);
    }

    /**
     * Only an AttachmentSection supplies a page range; any other related element, including null,
     * leaves the parameter untouched.
     */
    private void updateAttachmentActions(Element attachmentElement) {
        if (attachmentElement instanceof AttachmentSection) {
            setActionParameter(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE, ((AttachmentSection) attachmentElement).getPageRange());
        }
    }

    /**
     * Splitting is offered when some cell spans more than one row or column and no cell has a span
     * script of a non-string type; joining needs two or more cells. Example: cells of 1x1 and 2x1
     * enable split, and adding a cell with a non-string row span script disables it.
     */
    private void updateCellActions(List<Cell> cells) {
        boolean splitEnabled = false;

        for (Cell cell : cells) {
            Script rowSpanScript = cell.getRowSpanScript();
            Script colSpanScript = cell.getColSpanScript();

            if ((rowSpanScript != null && !rowSpanScript.getType().equals(ScriptType.STRING)) ||
                    (colSpanScript != null && !colSpanScript.getType().equals(ScriptType.STRING))) {
                // A cell with a non-string span script disables splitting for the whole selection,
                // including spanning cells already seen, and ends the scan.
                splitEnabled = false;
                break;
            } else if (cell.getRowSpan(null) > 1 || cell.getColSpan(null) > 1) {
                splitEnabled = true;
            }
        }

        setActionEnabledState(ActionCode.SPLIT_CELLS, splitEnabled);
        setActionEnabledState(ActionCode.JOIN_CELLS, cells.size() > 1);
    }

    /**
     * Publishes the header and footer definitions of the table to both the header and the footer
     * action, always enables both, and sets the table style parameter. A null table still produces
     * a definitions object, with no headers or footers added.
     */
    private void updateTableActions(Table table) {
        DefaultElementList<TableHeader> headers = null;
        DefaultElementList<TableFooter> footers = null;
        TableStyle style = null;
        if (table != null) {
            headers = table.getHeaders();
            footers = table.getFooters();
            // The style parameter is a new TableStyle carrying only the parent style's name, or
            // null when the table's style has no named parent.
            String styleName = table.getStyle().getParentName();
            if (styleName != null) {
                style = TableStyle.builder().setName(styleName).build();
            }
        }
        TableHeaderFooterDefinitions definition = new TableHeaderFooterDefinitions(table);
        if (headers != null) {
            for (TableHeader header : headers) {
                // Header rows are counted from the children list, and footer rows from
                // getChildCount.
                int rows = header.getChildren().size();
                definition.addHeader(rows, header.getOccurrence(), header);
            }
        }
        if (footers != null) {
            for (TableFooter footer : footers) {
                int rows = footer.getChildCount();
                definition.addFooter(rows, footer.getOccurrence(), footer);
            }
        }
        setActionParameter(ActionCode.CHANGE_TABLE_FOOTER, definition);
        setActionEnabledState(ActionCode.CHANGE_TABLE_FOOTER, true);
        setActionParameter(ActionCode.CHANGE_TABLE_HEADER, definition);
        setActionEnabledState(ActionCode.CHANGE_TABLE_HEADER, true);
        setActionParameter(ActionCode.CHANGE_TABLE_STYLE, style);
    }

    /**
     * Reads the numbering level the paragraph refers to and pushes its format or symbol, indents,
     * font and colour to the numbering level actions. It then enables those actions and sets the
     * include-previous and start-new-numbering states. Everything is cleared and disabled when the
     * paragraph has no numbering reference, or when no numbering is found for the referenced id.
     */
    void updateNumberingActions(Par par) {
        boolean enabled = false;
        boolean image = false;
        Object parameter = null;
        UnitValue symbol = null;
        UnitValue first = null;
        UnitValue text = null;
        FontFamily fontFamily = null;
        FontSize fontSize = null;
        FontStyleValue fontStyle = null;
        Color textColor = null;

        NumberingRef ref = par.getNumberingRef();
        Numbering numbering = null;
        Levels levels = null;
        Integer levelNumber = null;
        if (ref != null) {
            numbering = ElementFinder.getNumberingFor(par, ref.getNumberingId());
            if (numbering != null) {
                enabled = true;
                levelNumber = ref.getLevel();
                levels = numbering.getStyle().getLevels();
                // With a numbering found but no levels, the level actions are still enabled while
                // their parameters stay null, and the branches below take the disabled path.
                if (levels != null) {
                    Level level = levels.getLevel(ref.getLevel());
                    LevelDefinition levelDef = level.getDefinition();
                    // Any numbering type other than the symbol and image types is treated as a
                    // text definition, and its format becomes the parameter.
                    switch (levelDef.getNumberingType()) {
                        default:
                        case NUMBERING:
                            parameter = ((TextDefinition) levelDef).getFormat();
                            break;
                        case CHAR_SYMBOL:
                            parameter = ((SymbolDefinition) levelDef).getBulletSymbol();
                            break;
                        case IMAGE:
                            image = true;
                            parameter = ((ImageDefinition) levelDef).getUri();
                            break;
                    }
                    // The symbol indent shows the level's first-line indent, the first indent
                    // shows the tab position (null when there is no tab), and the text indent
                    // shows the level indent.
                    symbol = level.getFirstLineIndent();
                    Tab tab = level.getTab();
                    first = tab == null ? null : tab.getPosition();
                    text = level.getIndent();
                    fontFamily = level.getFontFamily();
                    fontSize = level.getFontSize();
                    fontStyle = level.getFontStyle();
                    textColor = level.getTextColor();
                }
            }
        }

        // Built with Utils.stringValue from the numbering style's parent name and its own name;
        // the parameter is a new NumberingStyle carrying just that name.
        String styleName = (numbering == null) ? null :
                Utils.stringValue(numbering.getStyle().getParentName(), numbering.getStyle().getName());
        mActionManager.setActionParameter(ActionCode.CHANGE_NUMBERING_STYLE,
                (styleName == null) ? null : NumberingStyle.builder().setName(styleName).build());
        // The image URI action is visible only for image levels and only outside end-user mode.
        mActionManager.setActionVisible(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI, image & !mEndUserEditor);
        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_NUMBER, levelNumber);
        // For image levels, the symbol action receives the IMAGE type instead of a symbol, and the
        // URI goes to the image URI action.
        if (image) {
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL, NumberingType.IMAGE);
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI, parameter);
        } else {
            mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL, parameter);
        }
        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT, symbol);
        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT, first);
        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT, text);
        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY,
                fontFamily == null ? null : fontFamily.getFamily());
        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE, fontSize);

        mActionManager.setActionSelected(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, FontStyle.BOLD,
                (fontStyle != null) && fontStyle.hasStyle(FontStyle.BOLD));
        mActionManager.setActionSelected(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, FontStyle.ITALICS,
                (fontStyle != null) && fontStyle.hasStyle(FontStyle.ITALICS));
        mActionManager.setActionSelected(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, FontStyle.UNDERLINED,
                (fontStyle != null) && fontStyle.hasStyle(FontStyle.UNDERLINED));
        mActionManager.setActionSelected(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, FontStyle.STRIKEOUT,
                (fontStyle != null) && fontStyle.hasStyle(FontStyle.STRIKEOUT));
        // As with the selection font, subscript is shown selected only when superscript is not.
        boolean superScript = (fontStyle != null) && fontStyle.hasStyle(FontStyle.SUPERSCRIPT);
        mActionManager.setActionSelected(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, FontStyle.SUPERSCRIPT,
                superScript);
        mActionManager.setActionSelected(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, FontStyle.SUBSCRIPT,
                !superScript && (fontStyle != null) && fontStyle.hasStyle(FontStyle.SUBSCRIPT));

        mActionManager.setActionParameter(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR, textColor);

        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_NUMBER, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_SIZE, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE, enabled);
        setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR, enabled);

        // The numbering and ref checks are implied by enabled, but levels can still be null at
        // this point.
        if (enabled && (numbering != null) && (ref != null) && (levels != null)) {
            boolean includeEnabled = isIncludePreviousLevelEnabled(levels, ref.getLevel());
            setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS, includeEnabled);
            setActionSelectedState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS,
                    isIncludePreviousLevelSelected(levels, ref.getLevel()));

            // When this paragraph already starts a new numbering, the action is enabled and
            // selected; otherwise isStartNewNumberingEnabled decides whether it is enabled, and it
            // is shown unselected.
            boolean startSelected = isStartNewNumberingSelected(numbering, par);
            if (startSelected) {
                setActionEnabledState(ActionCode.START_NEW_NUMBERING, true);
                setActionSelectedState(ActionCode.START_NEW_NUMBERING, true);
            } else {
                setActionEnabledState(ActionCode.START_NEW_NUMBERING, isStartNewNumberingEnabled(numbering, par));
                setActionSelectedState(ActionCode.START_NEW_NUMBERING, false);
            }

            // The value list for the level number holds 1, the number of levels and 0, in that
            // order.
            setActionValues(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_NUMBER, Arrays.asList(1, levels.getLevels().size(), 0));
        } else {
            setActionEnabledState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS, false);
            setActionSelectedState(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS, false);
            setActionEnabledState(ActionCode.START_NEW_NUMBERING, false);
            setActionSelectedState(ActionCode.START_NEW_NUMBERING, false);
        }
    }

    /**
     * Only spans and images carry a hyperlink; for any other element the hyperlink action is
     * hidden and its parameter is left unchanged. A null or empty link clears the parameter, and
     * any other link passes through Utils.trimScriptQuotes first.
     */
    private void updateHyperlinkAction(Element element) {
        String hyperlinkText = null;
        if (element instanceof Span) {
            hyperlinkText = ((Span) element).getHyperlink();
        } else if (element instanceof Image) {
            hyperlinkText = ((Image) element).getHyperlink();
        } else {
            mActionManager.setActionVisible(ActionCode.INSERT_HYPERLINK, false);
            return;
        }
        mActionManager.setActionVisible(ActionCode.INSERT_HYPERLINK, true);
        if (hyperlinkText == null || hyperlinkText.isEmpty()) {
            mActionManager.setActionParameter(ActionCode.INSERT_HYPERLINK, null);
        } else {
            hyperlinkText = Utils.trimScriptQuotes(hyperlinkText);
            mActionManager.setActionParameter(ActionCode.INSERT_HYPERLINK, hyperlinkText);
        }
    }

    /**
     * Called only from the image branch of setCurrentElement, so the cast to AbstractImage holds
     * there.
     */
    private void updateAltTextAction(Element element) {
        mActionManager.setActionParameter(ActionCode.CHANGE_IMAGE_ALTERNATE_TEXT, new AltTextChangeParameter((AbstractImage) element));
    }

    /**
     * Only a level above 1 whose own definition and previous definition are both text definitions
     * can include the previous level. Example: level 2 with levels 1 and 2 both text gives true;
     * level 1 always gives false.
     */
    private boolean isIncludePreviousLevelEnabled(Levels definition, int level) {
        if (level > 1) {
            if ((definition.getLevel(level).getDefinition() instanceof TextDefinition) &&
                    (definition.getLevel(level - 1).getDefinition() instanceof TextDefinition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selected when the current level's pattern, as a string, contains the previous level's
     * pattern string; both levels must be text definitions and the level must be above 1.
     */
    private boolean isIncludePreviousLevelSelected(Levels levels, int levelNumber) {
        if (levelNumber > 1) {
            Level level = levels.getLevel(levelNumber);
            LevelDefinition levelDef = level.getDefinition();

            if (levelDef instanceof TextDefinition) {
                Level prevLevel = levels.getLevel((levelNumber - 1));
                LevelDefinition prevLevelDef = prevLevel.getDefinition();

                if (prevLevelDef instanceof TextDefinition) {
                    String pattern = ((TextDefinition) levelDef).getPattern().toString();
                    String prevPattern = ((TextDefinition) prevLevelDef).getPattern().toString();
                    if (pattern != null && pattern.contains(prevPattern)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Offered only when the numbering has referenced paragraphs, this paragraph is not the first
     * of them, and the numbering has the NUMBERING type. Example: the first item of a list gets
     * false.
     */
    private boolean isStartNewNumberingEnabled(Numbering numbering, Par par) {
        List<Par> pars = numbering.getReferencedPars();
        if (Utils.isEmpty(pars) || pars.get(0) == par || !numbering.hasNumberingType(NumberingType.NUMBERING)) {
            return false;
        }
        return true;
    }

    /**
     * True when this paragraph is the first paragraph of a numbering that follows a same-named
     * numbering in the same or an enclosing container whose first paragraph comes earlier in the
     * tree. The numbering must have a style name or a parent name, and must have the NUMBERING
     * type. It must also carry no local overrides, unless its style name is a default numbering
     * style.
     */
    private boolean isStartNewNumberingSelected(Numbering numbering, Par par) {
        String name = numbering.getStyle().getName();
        String parentName = numbering.getStyle().getParentName();

        if (Utils.isEmpty(name) && Utils.isEmpty(parentName)) {
            return false;
        }

        //This numbering is at the start prop, check if this
        //is first referenced par and there are other numberings
        // with the same named style
        if (!numbering.getStyle().getLocalPropertyValues().isEmpty() &&
            !NumberingDefaultStyles.contains(numbering.getStyle().getName())) {
            return false;
        }

        List<Par> pars = numbering.getReferencedPars();
        if (pars.isEmpty() || par != pars.get(0)) {
            return false;
        }

        Element container = numbering.getParent();

        // Climbs from the numbering's parent through each enclosing ContainerElement until it
        // reaches a parent that is not a container.
        while (container instanceof ContainerElement) {
            List<Numbering> numberings = ElementFinder.getNumberingChildren((ContainerElement) container);
            for (Numbering num : numberings) {
                // A candidate must share the numbering name and carry no local properties unless
                // its style name is a default style, and its first paragraph must come before this
                // one.
                if (num != numbering && NumberingOperator.isSameNumberingName(numbering, num)
                        && (num.getStyle().getLocalPropertyValues().isEmpty() ||
                             NumberingDefaultStyles.contains(num.getStyle().getName()))) {
                    pars = num.getReferencedPars();

                    TreePosition current = new TreePosition(par);
                    if (!Utils.isEmpty(pars) && (current.compareTo(new TreePosition(pars.get(0))) > 0) &&
                            numbering.hasNumberingType(NumberingType.NUMBERING)) {
                        return true;
                    }
                }
            }
            container = container.getParent();
        }
        return false;
    }

    /**
     * With a selection, the element lying inside a table is not enough; the selection itself must
     * be a table selection or lie inside a table.
     */
    private boolean isTableAreaEnabled(Element element, TextSelection selection) {
        if (selection == null) {
            return isInTable(element);
        }
        if (selection.isTableSelection(element) || selection.isInsideTable(element)) {
            return true;
        }
        return false;
    }

    private boolean isInTable(Element element) {
        if (ElementFinder.getParentElement(element, Table.class) != null) {
            return true;
        }
        return false;
    }

    /**
     * Collects named styles from the element and its ancestors once and reuses the same result for
     * each style kind. Paragraph styles are always refreshed, while span, numbering and table
     * styles are refreshed only when the element is a Span. The combined paragraph/span list is
     * built only in end-user mode, and it receives null span styles for other elements.
     */
    private void updateStyles(Element element, Language language, TextSelectionHandler textSelectionHandler) {
        NamedStylesResult namedStylesResult = getNamedStyles(element, language);
        List<UIPropertyValue> parStyles = updateParStyles(element, textSelectionHandler, namedStylesResult);
        List<UIPropertyValue> spanStyles = null;
        if (element instanceof Span) {
            spanStyles = updateSpanStyles(namedStylesResult);
            updateNumberingStyles(namedStylesResult);
            updateTableStyles(namedStylesResult);
        }
        if (mEndUserEditor) {
            updateParSpanComboStyles(parStyles, spanStyles);
        }
    }

    /**
     * Adds each default style unless a style of the same class and name was already visited, then
     * marks it visited. Document styles are collected first, so a document style hides a default
     * that has the same name.
     */
    protected void addDefaultStylesToResult(NamedStylesResult namedStylesResult, List<NamedStyleLocalizedUIPropertyValue> mDefaultStyles) {
        for (NamedStyleLocalizedUIPropertyValue uiPropertyValue : mDefaultStyles) {
            Object propertyValue = uiPropertyValue.getPropertyValue();

            if (propertyValue instanceof Style) {
                namedStylesResult.addNamedPropertyValue((Style) propertyValue, uiPropertyValue);
                namedStylesResult.styleVisited((Style) propertyValue);
            }
        }
    }

    /**
     * Merges the defaults, sorts the paragraph styles in place in the result, and removes any
     * style that would form a loop reference with the style of a selected paragraph. It then
     * prepends the "none" entry and publishes the list; the returned list includes that entry.
     */
    private List<UIPropertyValue> updateParStyles(Element element, TextSelectionHandler textSelectionHandler, NamedStylesResult namedStylesResult) {

        if (mDefaultParStyles != null) {
            addDefaultStylesToResult(namedStylesResult, mDefaultParStyles);
        }

        Map<Class<? extends Style>, List<UIPropertyValue>> namedStylesMap = namedStylesResult.getResult();
        List<UIPropertyValue> styles = (namedStylesMap.get(ParStyle.class) == null) ?
                new ArrayList<>() : namedStylesMap.get(ParStyle.class);

        if (!Utils.isEmpty(styles)) {
            Collections.sort(styles, mStyleSortComparator);
        }
        // A copy, so the removals below do not alter the list held in the result.
        List<UIPropertyValue> parStyles = new ArrayList<>(styles);

        if (element instanceof ContentElement && textSelectionHandler != null) {
            List<Par> selectedPars = textSelectionHandler.getSelectedPars();
            List<UIPropertyValue> toDelete = new ArrayList<>();
            for (UIPropertyValue uiPropertyValue : styles) {
                AbstractStyle style = (AbstractStyle) uiPropertyValue.getPropertyValue();
                for (Par selectedPar : selectedPars) {
                    // Loop removal runs only for content elements with a selection handler; a
                    // style matching several selected paragraphs is queued once per match.
                    if (AbstractStyle.isLoopReference(selectedPar.getStyle(), style)) {
                        toDelete.add(uiPropertyValue);
                    }
                }
            }
            for (UIPropertyValue uiPropertyValue : toDelete) {
                parStyles.remove(uiPropertyValue);
            }
        }
        // The "none" entry always comes first, ahead of the sorted styles.
        parStyles.add(0, StyleNoneUIPropertyValue.PAR_STYLE_NONE_VALUE);
        mActionManager.setActionValues(ActionCode.CHANGE_PAR_STYLE, null, (List) parStyles);
        return parStyles;
    }

    /**
     * Builds the CHANGE_TEXT_STYLE list from the paragraph list followed by each span style
     * wrapped into a paragraph style, keeping the span's display name and small icon. When the
     * paragraph list already holds an entry equal to the span entry, the wrapped entry's name gets
     * " - " and the span-style label from the messages service appended.
     */
    private void updateParSpanComboStyles(List<UIPropertyValue> parStyles, List<UIPropertyValue> spanStyles) {
        List<UIPropertyValue> styles = new ArrayList<>();
        styles.addAll(parStyles);
        if (spanStyles != null) {
            for (UIPropertyValue spanStyle : spanStyles) {
                if (spanStyle.getPropertyValue() instanceof SpanStyle) {
                    ParStyle parStyle = getParStyleWithChildSpanStyle((SpanStyle) spanStyle.getPropertyValue());
                    NamedStyleLocalizedUIPropertyValue value =
                            new NamedStyleLocalizedUIPropertyValue(
                                    spanStyle.getPropertyName(), spanStyle.getPropertySmallIcon(), parStyle);
                    if (parStyles.contains(spanStyle)) {
                        StringBuilder nameBuilder = new StringBuilder(value.getPropertyName());
                        nameBuilder.append(" - ");
                        nameBuilder.append(EditorMessagesService.Instance.get().ParSpanStyleCombo_SpanStyleLabel());
                        value.setProperty(LocalizedUIPropertyValue.NAME, nameBuilder.toString());
                    }
                    styles.add(value);
                }
            }
        }
        mActionManager.setActionValues(ActionCode.CHANGE_TEXT_STYLE, null, (List) styles);
    }

    /**
     * The published list starts with the "none" entry, but the returned list is the sorted list
     * without it, so the combined text-style list gets no span "none" entry.
     */
    private List<UIPropertyValue> updateSpanStyles(NamedStylesResult namedStylesResult) {
        if (mDefaultSpanStyles != null) {
            addDefaultStylesToResult(namedStylesResult, mDefaultSpanStyles);
        }

        Map<Class<? extends Style>, List<UIPropertyValue>> namedStylesMap = namedStylesResult.getResult();
        List<UIPropertyValue> styles = (namedStylesMap.get(SpanStyle.class) == null) ?
                new ArrayList<>() : namedStylesMap.get(SpanStyle.class);
        if (!Utils.isEmpty(styles)) {
            Collections.sort(styles, mStyleSortComparator);
        }
        List<UIPropertyValue> spanStyles = new ArrayList<>(styles);
        spanStyles.add(0, StyleNoneUIPropertyValue.SPAN_STYLE_NONE_VALUE);
        mActionManager.setActionValues(ActionCode.CHANGE_SPAN_STYLE, null, (List) spanStyles);
        return styles;
    }

    /**
     * Numbering styles are published unsorted; when defaults are loaded, entries whose display
     * name starts with "NS_" are removed from the result list.
     */
    private void updateNumberingStyles(NamedStylesResult namedStylesResult) {
        if (mDefaultNumberingStyles != null) {
            addDefaultStylesToResult(namedStylesResult, mDefaultNumberingStyles);
        }

        Map<Class<? extends Style>, List<UIPropertyValue>> namedStylesMap = namedStylesResult.getResult();
        List<UIPropertyValue> styles = (namedStylesMap.get(NumberingStyle.class) == null) ?
                new ArrayList<>() : namedStylesMap.get(NumberingStyle.class);

        if (mDefaultNumberingStyles != null) {
            styles.removeIf(value -> {
                String name = value.getPropertyName();
                if (name != null) {
                    if (name.startsWith("NS_")) {
                        return true;
                    }
                }
                return false;
            });
        }
        mActionManager.setActionValues(ActionCode.CHANGE_NUMBERING_STYLE, null, (List) styles);
    }

    /**
     * Table styles are published in collection order, with defaults appended after the document
     * styles.
     */
    private void updateTableStyles(NamedStylesResult namedStylesResult) {
        if (mDefaultTableStyles != null) {
            addDefaultStylesToResult(namedStylesResult, mDefaultTableStyles);
        }

        Map<Class<? extends Style>, List<UIPropertyValue>> namedStylesMap = namedStylesResult.getResult();
        List<UIPropertyValue> styles = (namedStylesMap.get(TableStyle.class) == null) ?
                new ArrayList<>() : namedStylesMap.get(TableStyle.class);
        mActionManager.setActionValues(ActionCode.CHANGE_TABLE_STYLE, null, (List) styles);
    }

    /**
     * Gathers only paragraph, span, numbering and table styles; the class check uses exact
     * classes, so subclasses are not matched.
     */
    private NamedStylesResult getNamedStyles(Element element, Language language) {
        List<Class<? extends Style>> cls = Arrays.asList(ParStyle.class, SpanStyle.class,
                NumberingStyle.class, TableStyle.class);
        return getNamedStyles(element, language, cls);
    }

    /**
     * Walks from the element up to the root. A Part contributes every style in its style
     * collection, and a ContentElement contributes its own style. A ContainerElement also
     * contributes the styles of its numbering children whose style name is not a default numbering
     * style. Nearer elements are visited first, so on a name clash the nearest style's entry is
     * kept.
     */
    protected NamedStylesResult getNamedStyles(Element element, Language language, List<Class<? extends Style>> cls) {
        NamedStylesResult result = new NamedStylesResult();

        while (element != null) {
            if (element instanceof Part) {
                StyleCollection collection = ((Part) element).getStyle();

                if (collection != null) {
                    collection.forEach(collectionStyle -> getNamedStyles(collectionStyle, cls, result, language, false));
                }
            } else if (element instanceof ContentElement) {
                Style style = ((ContentElement) element).getStyle();
                getNamedStyles(style, cls, result, language, false);
            }

            if (element instanceof ContainerElement) {
                List<Numbering> numberings = ElementFinder.getNumberingChildren((ContainerElement) element);
                numberings.stream()
                        .filter(numbering -> !NumberingDefaultStyles.contains(numbering.getStyle().getName()))
                        .forEach(numbering -> getNamedStyles(numbering.getStyle(), cls, result, language, false));
            }

            element = element.getParent();
        }
        return result;
    }

    /**
     * A named style of a wanted class reached directly is added and marked visited, and the walk
     * stops there. Unnamed styles, and styles reached as a parent, are not added themselves; the
     * walk continues into their parent as a parent style and into their child element styles as
     * direct styles. Example: an unnamed paragraph style whose parent is "Body" does not list
     * "Body", but a named span style among its child element styles is listed.
     */
    private void getNamedStyles(Style style, List<Class<? extends Style>> cls, NamedStylesResult result, Language language, boolean inParentStyle) {

        if (cls.contains(style.getClass()) && style.getName() != null && !inParentStyle) {
            // Hidden styles are still marked visited, so they still shadow defaults and later
            // styles of the same name.
            if (shouldShowInEditor(style)) {
                result.addNamedStyle(style, language);
            }
            result.styleVisited(style);
        }
        if (style.getName() == null || inParentStyle) {
            Style parent = style.getParent();
            if (parent != null) {
                getNamedStyles(parent, cls, result, language, true);
            }
            Iterable<Style<?>> childElementsStyles = ((AbstractStyle) style).getChildElementsStyles();
            for (Style childStyle : childElementsStyles) {
                getNamedStyles(childStyle, cls, result, language, false);
            }
        }
    }

    /**
     * A null, empty or whitespace-only localized name falls back to the style's own name.
     */
    private NamedStyleLocalizedUIPropertyValue getLocalizedPropertyValue(Style style, String localizedName) {
        return new NamedStyleLocalizedUIPropertyValue(
                (localizedName == null || localizedName.trim().length() == 0) ? style.getName() : localizedName,
                style);
    }

    /**
     * Lists each family name once, even when several metrics entries share it, and publishes the
     * same sorted list to both the font family action and the numbering level font family action.
     */
    void updateAvailableFonts(FontMetricsKey[] metrics) {
        List<UIPropertyValue> names = new ArrayList<>();
        Set<String> addedNames = new HashSet<>();
        for (FontMetricsKey fontMetricsKey : metrics) {
            String familyName = fontMetricsKey.getFamilyName();
            if (!addedNames.contains(familyName)) {
                addedNames.add(familyName);
                names.add(new DocumentEditorUI.DefaultUIPropertyValue(familyName));
            }
        }

        Collections.sort(names, new UIPropertyValue.UIPropertyValueComparator());
        mActionManager.setActionValues(ActionCode.CHANGE_FONT_FAMILY, null, (List) names);
        mActionManager.setActionValues(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY, null, (List) names);
    }

    /**
     * Numbers the documents from 1 in provider order; a null list leaves the previous selection
     * values unchanged.
     */
    void updateAvailableDocuments(DocumentProvider documentProvider) {
        List<Document> documents = documentProvider.getDocuments();
        if (documents == null) {
            return;
        }
        List<DocumentSelectionManager.DocumentSelectionItem> selectionAvailableItems = new ArrayList<>();
        int index = 1;
        for (Document document : documents) {
            selectionAvailableItems.add(new DocumentSelectionManager.DocumentSelectionItem(document, index++));
        }
        mActionManager.setActionValues(ActionCode.DOCUMENT_SELECTION, null, (List) selectionAvailableItems);
    }

    /**
     * Publishes the value list first and then the current value, both formatted as the number
     * followed by " %".
     */
    void setAvailableZoomPercentages(int[] zoomRange, int current) {
        mActionManager.setActionValues(ActionCode.ZOOM, null, (List) getPercentageValues(zoomRange));
        updateZoomValue(current);
    }

    /**
     * Example: {50, 100, 200} becomes "50 %", "100 %", "200 %".
     */
    private List<UIPropertyValue> getPercentageValues(int[] values) {
        List<UIPropertyValue> result = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            result.add(new DocumentEditorUI.DefaultUIPropertyValue(values[i] + " %"));
        }
        return result;
    }

    /**
     * Example: 125 is pushed as the string "125 %", matching the entries built by
     * getPercentageValues.
     */
    void updateZoomValue(int value) {
        mActionManager.setActionParameter(ActionCode.ZOOM, value + " %");
    }

    /**
     * Spell-check results and paragraph checks leave action state unchanged; only loaded
     * corrections change it.
     */
    @Override
    public void spellCheckFinished(Collection<SpellCheckManager.WordInfo> misspelled) {
    }

    @Override
    public void paragraphCheckFinished(ParView par) {

    }

    /**
     * Null corrections hide the spell-checking action and set the corrections parameter to
     * Action.ANY_PARAMETER. Otherwise the action is shown, and the corrections become the value
     * list in their given order.
     */
    @Override
    public void correctionsLoaded(String[] corrections) {

        if (corrections == null) {
            mActionManager.setActionVisible(ActionCode.WORD_SPELL_CHECKING, false);
            setActionParameter(ActionCode.WORD_CORRECTIONS, Action.ANY_PARAMETER);
        } else {
            mActionManager.setActionVisible(ActionCode.WORD_SPELL_CHECKING, true);
            List<String> values = new ArrayList<>(Arrays.asList(corrections));
            mActionManager.setActionValues(ActionCode.WORD_CORRECTIONS, null, (List) values);
        }
    }

    /**
     * Selection changes only flag that edit state must be resolved again;
     * updateEditActions(boolean) clears the flag.
     */
    @Override
    public void textSelected(TextSelection selection, Document document) {
        mForceEditStateResolving = true;
    }

    @Override
    public void textSelectionRemoved() {
        mForceEditStateResolving = true;
    }

    /**
     * Resolves edit permission for the new part before publishing its loop and visibility
     * parameters.
     */
    @Override
    public void partChanged(Part previous, Part current, String[] userRoles, List<Element> selectedElements) {
        updateEditActions(previous, current, userRoles, selectedElements);
        setSelectedPart(current);
    }

    /**
     * Used when only an element is known: its parent part is treated as the current part, and no
     * previous part is passed.
     */
    protected void updateEditActions(Element element, String[] userRoles, List<Element> selectedElements) {
        updateEditActions(null, ElementFinder.getParentPart(element), userRoles, selectedElements);
    }

    /**
     * Read-only mode short-circuits, so resolveEditEnabled is not called at all while the manager
     * is read-only.
     */
    protected void updateEditActions(Part previous, Part current, String[] userRoles, List<Element> selectedElements) {
        boolean editEnabled = !mReadOnly && resolveEditEnabled(previous, current, userRoles, selectedElements);
        updateEditActions(editEnabled);
    }

    /**
     * mEditEnabled must be stored before setEditActionsEnabled runs, because the override reads
     * it; storing it afterwards would drop the enable requests when editing goes from disabled to
     * enabled.
     */
    protected void updateEditActions(boolean editEnabled) {
        mForceEditStateResolving = false;
        mEditEnabled = editEnabled;
        setEditActionsEnabled(mEditEnabled);
    }

    protected void setEditActionsEnabled(boolean value) {
        setActionsEnabledState(EDIT_ACTIONS, value);
    }

    /**
     * Returns false when any selected element lies in a part that does not allow EDIT for the
     * roles. Elements with no parent part count as allowed, and so does a null list.
     */
    private boolean getEditPermFromSelection(List<Element> selectedElements, String[] userRoles, AbstractPart.Holder partWithInsertionPointRules) {
        boolean currentEditPerm = true;
        if (selectedElements != null) {
            for (Element element : selectedElements) {
                Part part = ElementFinder.getParentPart(element);

                if (part != null && !part.isAllowed(userRoles, PartOperation.EDIT, partWithInsertionPointRules)) {
                    currentEditPerm = false;
                    break;
                }
            }
        }
        return currentEditPerm;
    }

    /**
     * Decides edit permission from the current part or, when there is none, from the part of a
     * single selected attachment section; with neither, editing is allowed. The part must allow
     * EDIT, and so must the part of every selected element. When isAllowed fills the holder with a
     * part carrying insertion-point rules, that part's free-text insertion setting decides
     * instead.
     */
    protected boolean resolveEditEnabled(Part previous, Part current, String[] userRoles, List<Element> selectedElements) {
        Part selectedElementsPart = null;
        if (current == null && selectedElements != null && selectedElements.size() == 1 &&
                selectedElements.get(0) instanceof AttachmentSection) {
            selectedElementsPart = ElementFinder.getParentPart(selectedElements.get(0));
        }
        Part currentPart = (current != null) ? current : selectedElementsPart;

        if (currentPart == null) {
            return true;
        }
        // Passed to isAllowed for the current part and reused for every selected element's check,
        // so any of these checks may fill it.
        AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
        boolean currentEditPerm = currentPart.isAllowed(userRoles, PartOperation.EDIT, partWithInsertionPointRules);

        if (selectedElements != null && currentEditPerm) {
            currentEditPerm = getEditPermFromSelection(selectedElements, userRoles, partWithInsertionPointRules);
        }

        // If the holder's part has no free-text value yet, a listener is registered to re-run
        // partChanged once the pending loads finish, and the answer is still returned from the
        // holder immediately.
        if (currentEditPerm && partWithInsertionPointRules.getPart() != null) {
            if (partWithInsertionPointRules.getPart().getFreetextInsertionBooleanValue() == null) {
                waitForResourceLoadFinish(previous, userRoles, currentPart);
            }
            return partWithInsertionPointRules.isFreetextInsertionEnabled();
        }
        return currentEditPerm;
    }

    /**
     * Does nothing unless a ResourceLoaderContext is registered and its loader has pending loads.
     * When all loads finish, the listener removes itself. It re-runs partChanged with no selected
     * elements only if mElement still belongs to the same part, so a selection that has moved
     * elsewhere is not overwritten.
     */
    public void waitForResourceLoadFinish(Part previous, String[] userRoles, Part currentPart) {
        ResourceLoaderContext context = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
        if (context != null && context.getResourceLoader().hasPendingLoads()) {
            context.getResourceLoader().addPendingLoadListener(new ResourceLoader.PendingLoadListener() {
                @Override
                public void afterLoadSucceeded(FolderName base, DocumentName resourceName, Date validAt, Resource loadedResource) {

                }

                @Override
                public void afterLoadFailed(FolderName base, DocumentName resourceName, Date validAt, ResourceLoaderException error) {

                }

                @Override
                public void afterAllLoadsFinished() {
                    context.getResourceLoader().removePendingLoadListener(this);
                    if (currentPart == ElementFinder.getParentPart(mElement)) {
                        partChanged(previous, currentPart, userRoles, null);
                    }
                }
            });
        }
    }

    /**
     * Has effect only with a UIActionManager. INSERT_ATTACHMENT is disabled permanently unless the
     * root is both a DocumentPartRef and a Root. A ParPartRef root also permanently loses the
     * column, insertion, paragraph formatting, tab, style, numbering and border actions listed
     * below. A ContainerPartRef root records its position for the column checks in
     * setCurrentElement.
     */
    public void setRootElement(Element element) {
        if (mActionManager instanceof UIActionManager) {
            if (!(element instanceof DocumentPartRef) || !(element instanceof Root)) {
                disablePermanently(ActionCode.INSERT_ATTACHMENT);
            }

            if (element instanceof ParPartRef) {

                disablePermanently(ActionCode.CHANGE_COLUMNS);
                disablePermanently(ActionCode.CHANGE_COLUMN_COUNT);
                disablePermanently(ActionCode.CHANGE_COLUMN_NUMBER);
                disablePermanently(ActionCode.CHANGE_COLUMN_WIDTH);
                disablePermanently(ActionCode.CHANGE_COLUMN_GAP);
                disablePermanently(ActionCode.INSERT_IMAGE);
                disablePermanently(ActionCode.INSERT_TABLE);
                disablePermanently(ActionCode.INSERT_TABLE_SHOW_DIALOG);
                disablePermanently(ActionCode.CHANGE_PAR_ALIGN);
                disablePermanently(ActionCode.CHANGE_PAR_LEFT_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_RIGHT_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_FIRST_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_INCREASE_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_DECREASE_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_SPACE_BEFORE);
                disablePermanently(ActionCode.CHANGE_PAR_SPACE_AFTER);
                disablePermanently(ActionCode.CHANGE_PAR_LINE_SPACING);
                disablePermanently(ActionCode.CHANGE_PAR_LINE_SPACING_VALUE);
                disablePermanently(ActionCode.CHANGE_BREAK_BEFORE);
                disablePermanently(ActionCode.CHANGE_BREAK_AFTER);
                disablePermanently(ActionCode.CHANGE_KEEP_TOGETHER);
                disablePermanently(ActionCode.CHANGE_KEEP_WITH_NEXT);
                disablePermanently(ActionCode.CHANGE_KEEP_WITH_PREVIOUS);
                disablePermanently(ActionCode.INSERT_PAGE_BREAK);
                disablePermanently(ActionCode.INSERT_SECTION_BREAK);
                disablePermanently(ActionCode.INSERT_COLUMN_BREAK);
                disablePermanently(ActionCode.CHANGE_PAR_TABS);
                disablePermanently(ActionCode.CHANGE_PAR_TAB_POSITION);
                disablePermanently(ActionCode.CHANGE_PAR_TAB_TYPE);
                disablePermanently(ActionCode.CHANGE_PAR_TAB_STYLE);
                disablePermanently(ActionCode.CHANGE_PAR_TAB_ADD);
                disablePermanently(ActionCode.CHANGE_PAR_TAB_REMOVE);
                disablePermanently(ActionCode.CHANGE_PAR_STYLE);
                disablePermanently(ActionCode.CHANGE_NUMBERING_STYLE);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_NUMBER);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_IMAGE_URI);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_INCLUDE_PREVIOUS);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_STYLE);
                disablePermanently(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_COLOR);
                disablePermanently(ActionCode.START_NEW_NUMBERING);
                disablePermanently(ActionCode.CHANGE_NUMBERING_INDENTS);

                disablePermanently(ActionCode.INSERT_EMPTY_PARAGRAPH);
                disablePermanently(ActionCode.SPLIT_PARAGRAPH);
                disablePermanently(ActionCode.CHANGE_ACCESSIBILITY_ROLE);
                disablePermanently(ActionCode.CHANGE_BORDER_SELECTION_PAR);
                disablePermanently(ActionCode.CHANGE_PADDING);
                disablePermanently(ActionCode.CHANGE_MARGIN);
                disablePermanently(ActionCode.RESET_BORDERS_AND_INDENTS);
            } else if (element instanceof ContainerPartRef) {
                mContainerModelPosition = new TreePosition(element);
            }
        }
    }

    /**
     * The cast relies on setRootElement having checked for UIActionManager before calling this.
     */
    private void disablePermanently(ActionCode action) {
        ((UIActionManager) mActionManager).setActionDisabledPermanently(action, true);
    }

    /**
     * A null part clears all three part parameters.
     */
    public void setSelectedPart(AbstractPart part) {
        if (part != null) {
            mActionManager.setActionParameter(ActionCode.CHANGE_PART_FOREACH, part.getForEach());
            mActionManager.setActionParameter(ActionCode.CHANGE_PART_VISIBLE_IF, part.getVisibleIf());
            mActionManager.setActionParameter(ActionCode.CHANGE_PART_RESOLVE_LOOP_ON_EDIT, part.getResolveLoopOnEdit());
        } else {
            mActionManager.setActionParameter(ActionCode.CHANGE_PART_FOREACH, null);
            mActionManager.setActionParameter(ActionCode.CHANGE_PART_VISIBLE_IF, null);
            mActionManager.setActionParameter(ActionCode.CHANGE_PART_RESOLVE_LOOP_ON_EDIT, null);
        }
    }

    /**
     * Order matters: the flag is set first so setCurrentDocument and updateEditActions see it.
     * Edit actions are then re-resolved for the current element alone, and finally the read-only
     * aware actions are switched.
     */
    public void setReadOnly(Document document, boolean readOnly) {
        mReadOnly = readOnly;
        if (document != null) {
            setCurrentDocument(document);
        }
        if (mElement != null) {
            updateEditActions(mElement, UserRolesContext.getUserRolesFromContext(), Collections.singletonList(mElement));
        }
        updateReadOnlyAwareActions(readOnly);

    }

    /**
     * These codes are outside EDIT_ACTIONS and are switched here separately; enabling still goes
     * through the override, which lets them pass.
     */
    protected void updateReadOnlyAwareActions(boolean readOnly) {
        setActionEnabledState(ActionCode.DOCUMENT_SAVE, !readOnly);
        setActionEnabledState(ActionCode.UNDO, !readOnly);
        setActionEnabledState(ActionCode.REDO, !readOnly);
        setActionEnabledState(ActionCode.INSERT_OBJECT, !readOnly);
        setActionEnabledState(ActionCode.DELETE_SELECTION, !readOnly);
        setActionEnabledState(ActionCode.DOCUMENT_DESCRIPTION, !readOnly);
        setActionEnabledState(ActionCode.SHOW_SPELLCHECK_DIALOG, !readOnly);
    }

    /**
     * Gives the width and height updates of the image or attachment updater a default auto value
     * from the image size, converted from MPT to CM. Other watched styles match none of the
     * branches. The updaters are static, so the value stays in place for later selections until it
     * is set again.
     */
    public void setSelectedImageDefaultAutoValue(Point imageSize, WatchedStyle watchedStyle) {
        ActionUpdater actionUpdater = ACTION_UPDATERS.get(watchedStyle);
        actionUpdater.getActionUpdates().stream()
                .filter(u -> u instanceof ActionStateManager.UnitValueModifyParameterUpdate)
                .map(u -> (UnitValueModifyParameterUpdate) u)
                .forEach(u -> {
                    ActionCode actionCode = u.getActionCode();
                    if ((ActionCode.CHANGE_IMAGE_WIDTH.equals(actionCode) && watchedStyle.equals(WatchedStyle.IMAGE_STYLE)) ||
                            (ActionCode.CHANGE_ATTACHMENT_WIDTH.equals(actionCode) && watchedStyle.equals(WatchedStyle.ATTACHMENT_STYLE))) {
                        u.setDefaultAutoValue(
                                UnitValue.valueOf(imageSize.getX(), UnitValue.Unit.MPT).to(UnitValue.Unit.CM));
                    } else if ((ActionCode.CHANGE_IMAGE_HEIGHT.equals(actionCode) && watchedStyle.equals(WatchedStyle.IMAGE_STYLE)) ||
                            (ActionCode.CHANGE_ATTACHMENT_HEIGHT.equals(actionCode) && watchedStyle.equals(WatchedStyle.ATTACHMENT_STYLE))) {
                        u.setDefaultAutoValue(
                                UnitValue.valueOf(imageSize.getY(), UnitValue.Unit.MPT).to(UnitValue.Unit.CM));
                    }
                });
    }

    /**
     * Storing a favourite also depends on whether the favourite area allows it.
     */
    public void updateStoreFavouriteAction(boolean enabled) {
        mFavouriteActionStateUpdater.setStateFromFavouriteArea(enabled);
    }

    /**
     * INSERT_FAVOURITE_MENU is set here from useFavourites alone and then recomputed by the
     * updater, which also requires mEditEnabled.
     */
    public void updateFavouriteActions(boolean useFavourites, boolean modifyFavourites) {
        setActionEnabledState(ActionCode.INSERT_FAVOURITE_MENU, useFavourites);
        mFavouriteActionStateUpdater.setModifyFavourites(useFavourites, modifyFavourites);
    }

    /**
     * Unit-valued property update that also pushes a value list; a default auto value set through
     * setDefaultAutoValue replaces the list that would otherwise be read from the UI action
     * manager.
     */
    private static class UnitValueModifyParameterUpdate<T> extends ModifyParameterUpdate<T> implements ActionUpdate<T> {

        /**
         * Null until setDefaultAutoValue runs.
         */
        private List<Object> mValues;

        public UnitValueModifyParameterUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        public void setDefaultAutoValue(UnitValue defaultAutoValue) {
            // The list holds 0 cm, 100 cm, the number 2 in the decimals slot, and the given
            // default auto value, in that order.
            mValues = createValues(UnitValue.valueOf(0.0, UnitValue.Unit.CM), UnitValue.valueOf(100.0, UnitValue.Unit.CM),
                    2, defaultAutoValue);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            // A null value is shown as UnitValue.NULL, and UnitValue.NO_VALUE is shown as null;
            // any other value passes unchanged.
            Object resolved = (value == null) ? UnitValue.NULL : ((value == UnitValue.NO_VALUE) ? null : value);
            List<Object> values = mValues;
            // Without a default auto value, the list is fetched from the UI action manager and set
            // again together with the raw value.
            if (values == null && actionManager instanceof UIActionManager) {
                values = ((UIActionManager) actionManager).getProperyValues(getActionCode());
            }
            if (actionManager instanceof UIActionManager) {
                ((UIActionManager) actionManager).setActionValues(getActionCode(), value, values);
            }
            // The value list is set before the parameter; the value list receives the raw value,
            // while the parameter receives the resolved one.
            super.update(actionManager, resolved);
        }

        private List<Object> createValues(UnitValue min, UnitValue max, Number decimals, UnitValue defaultAutoValue) {
            List<Object> result = new ArrayList<>();
            result.add(min);
            result.add(max);
            result.add(decimals);
            result.add(defaultAutoValue);
            return result;
        }
    }

    /**
     * Turns a Tabs value into a plain list of its entries for the value list; null clears the
     * list.
     */
    private static class TabModifyValuesUpdate<T> extends ModifyValuesUpdate<T> implements ActionUpdate<T> {
        public TabModifyValuesUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            if (value != null) {
                Tabs tabs = (Tabs) value;
                super.update(actionManager, Arrays.asList(tabs.toArray()));
            } else {
                super.update(actionManager, null);
            }
        }
    }

    /**
     * Example: "body", "Heading" and "list" sort as body, Heading, list, whatever their
     * capitalisation.
     */
    private static class StyleSortComparator implements Comparator<UIPropertyValue> {
        @Override
        public int compare(UIPropertyValue o1, UIPropertyValue o2) {
            return o1.getPropertyName().compareToIgnoreCase(o2.getPropertyName());
        }
    }

    /**
     * The "none" combo entry. Its label is read from the messages service when the class
     * initialises. Equality is by identity, so it never equals a named style entry.
     */
    public static class StyleNoneUIPropertyValue extends LocalizedUIPropertyValue {
        public static final StyleNoneUIPropertyValue SPAN_STYLE_NONE_VALUE = new StyleNoneUIPropertyValue(SPAN_STYLE_NONE);
        public static final StyleNoneUIPropertyValue PAR_STYLE_NONE_VALUE = new StyleNoneUIPropertyValue(PAR_STYLE_NONE);

        public StyleNoneUIPropertyValue(Object value) {
            super(EditorMessagesService.Instance.get().Combobox_Style_None(), value);
        }

        /**
         * Identity equality keeps list lookups and removals from matching any other entry that has
         * the same label or value.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }

    /**
     * Shows only the distance of the spacing. When the spacing has no distance, the distance of
     * the property's default spacing is used, and a null spacing pushes null.
     */
    private static class SpaceAfterBeforeUpdate<T> extends ModifyParameterUpdate<T> implements ActionUpdate<T> {
        public SpaceAfterBeforeUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            UnitValue distance = null;
            if (value != null) {
                Spacing spacing = ((Spacing) value);
                distance = spacing.getDistance();
                if (distance == null) {
                    Spacing defaultSpacing = (Spacing) getProperty().getDefaultValue();
                    if (defaultSpacing != null) {
                        distance = defaultSpacing.getDistance();
                    }
                }
            }
            actionManager.setActionParameter(getActionCode(), distance);
        }
    }

    /**
     * Collects named styles by style class during one updateStyles pass. A style is added only if
     * no style of the same class and name has been marked visited, so callers mark styles visited
     * after adding them.
     */
    protected class NamedStylesResult {
        /**
         * Styles marked visited, grouped by style class and compared by name.
         */
        private Map<Class<? extends Style>, List<? extends Style>> mVisitedNamedStyles = new HashMap<>();
        /**
         * Display entries grouped by style class. getResult returns these lists themselves, so
         * sorting or filtering them changes the result.
         */
        private Map<Class<? extends Style>, List<UIPropertyValue>> mResult = new HashMap<>();

        public void addNamedStyle(Style style, Language language) {
            Localizable styleTitle = style.getTitle();
            String localizedName = null;
            if (styleTitle != null) {
                localizedName = styleTitle.getValue(language);
            }
            NamedStyleLocalizedUIPropertyValue namedStyleLocalizedUIPropertyValue = getLocalizedPropertyValue(style, localizedName);
            addNamedPropertyValue(style, namedStyleLocalizedUIPropertyValue);
        }

        /**
         * Creates the class list on first use even if the entry is then skipped, so a class whose
         * only styles were duplicates still maps to an empty list.
         */
        private void addNamedPropertyValue(Style style, NamedStyleLocalizedUIPropertyValue namedStyleLocalizedUIPropertyValue) {
            List<UIPropertyValue> namedStyles = mResult.get(style.getClass());
            if (namedStyles == null) {
                namedStyles = new ArrayList<>();
                mResult.put(style.getClass(), namedStyles);
            }
            if (!nameAlreadyVisited(style)) {
                namedStyles.add(namedStyleLocalizedUIPropertyValue);
            }
        }

        /**
         * Duplicates are not checked, so the same style may be recorded more than once.
         */
        public <T extends Style> void styleVisited(T style) {
            List<T> visitedStyles = (List<T>) mVisitedNamedStyles.get(style.getClass());
            if (visitedStyles == null) {
                visitedStyles = new ArrayList<>();
                mVisitedNamedStyles.put(style.getClass(), visitedStyles);
            }
            visitedStyles.add(style);
        }

        /**
         * Compares by name within the same class, and visited styles without a name never match.
         * Example: after a ParStyle "Body" was visited, another ParStyle "Body" is skipped while a
         * SpanStyle "Body" is not.
         */
        private boolean nameAlreadyVisited(Style style) {
            List<? extends Style> visitedStyles = mVisitedNamedStyles.get(style.getClass());

            if (Utils.isNotEmpty(visitedStyles)) {
                String styleName = style.getName();
                for (Style visitedStyle : visitedStyles) {
                    if (visitedStyle.getName() != null && visitedStyle.getName().equals(styleName)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        public Map<Class<? extends Style>, List<UIPropertyValue>> getResult() {
            return mResult;
        }
    }

    /**
     * Implements a UI PropertyValue, providing a localized property text for a style and with overridden equals.
     */
    protected static class NamedStyleLocalizedUIPropertyValue extends LocalizedUIPropertyValue {


        public NamedStyleLocalizedUIPropertyValue(String name, Object value) {
            super(name, value);
        }

        public NamedStyleLocalizedUIPropertyValue(String name, String smallIcon, Object value) {
            super(name, smallIcon, value);
        }

        /**
         * Two entries are equal only when they have the same class, the same display name and
         * equal property values; parStyles.contains in updateParSpanComboStyles relies on this.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (this.getClass() == obj.getClass()) {
                NamedStyleLocalizedUIPropertyValue objTyped = (NamedStyleLocalizedUIPropertyValue) obj;

                if (!this.getPropertyName().equals(objTyped.getPropertyName())) {
                    return false;
                }

                return getPropertyValue().equals(objTyped.getPropertyValue());

            } else {
                return false;
            }
        }
    }

    /**
     * Selects exactly one enum constant, the one equal to the value, and deselects all others; a
     * null value deselects every constant.
     */
    private static abstract class EnumSelectedUpdate<T extends Enum> extends AbstractActionUpdate<T> implements ActionUpdate<T> {

        public EnumSelectedUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        abstract T[] values();

        @Override
        public void update(ActionManager actionManager, T value) {
            for (T candidate : values()) {
                actionManager.setActionSelected(getActionCode(), candidate, candidate.equals(value));
            }
        }
    }

    /**
     * A null value clears the count parameter and the CHANGE_COLUMNS list. A ColumnsDefinition
     * pushes its column count as the parameter and its columns as the list. Any other value type
     * is ignored.
     */
    private static class ColumnsDefinitionUpdate<T> extends ModifyParameterUpdate<T> implements ActionUpdate<T> {

        public ColumnsDefinitionUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            if (value == null) {
                actionManager.setActionParameter(getActionCode(), null);
                actionManager.setActionValues(ActionCode.CHANGE_COLUMNS, null, null);
            } else if (value instanceof ColumnsDefinition) {
                ColumnsDefinition definition = (ColumnsDefinition) value;
                int columnsCount = definition.getColumnsCount();
                super.update(actionManager, columnsCount);
                actionManager.setActionValues(ActionCode.CHANGE_COLUMNS, null,
                        (List) getColumnList(definition.getColumns()));
            }
        }

        /**
         * An empty item list yields an immutable empty list; otherwise the items are copied in
         * iteration order.
         */
        private List<ColumnDefinition> getColumnList(ItemList<ColumnDefinition> itemList) {
            if (itemList.isEmpty()) {
                return Collections.emptyList();
            }
            List<ColumnDefinition> list = new ArrayList<>();
            Iterator<ColumnDefinition> it = itemList.iterator();
            while (it.hasNext()) {
                list.add(it.next());
            }
            return list;
        }
    }

    /**
     * ArrayList whose equality and hash code also take the user language and the document language
     * into account.
     */
    private static class ListWithLanguages<T> extends ArrayList<T> {

        private final Language mUserLanguage;
        private final Language mDocumentLanguage;

        public ListWithLanguages(Language userLanguage, Language documentLanguage) {
            mUserLanguage = userLanguage;
            mDocumentLanguage = documentLanguage;
        }

        @Override
        public int hashCode() {
            // Combines the list hash with a hash of both languages using the usual multiplier of
            // 31.
            int result = super.hashCode();
            result = 31 * result + Objects.hash(mDocumentLanguage, mUserLanguage);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            ListWithLanguages other = (ListWithLanguages) obj;
            if (!Objects.equals(mDocumentLanguage, other.mDocumentLanguage))
                return false;
            if (!Objects.equals(mUserLanguage, other.mUserLanguage))
                return false;
            return super.equals(obj);
        }
    }

    /**
     * For proportional, at-least, leading and fixed spacing, the value is shown, falling back to
     * the default line spacing's value when it is missing; other types and a null value push null.
     * The predefined option that the line spacing bank finds for the raw value becomes the
     * CHANGE_PAR_LINE_SPACING parameter.
     */
    private static class LineSpacingUpdate<T> extends ModifyParameterUpdate<T> implements ActionUpdate<T> {
        public LineSpacingUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            Object spacingValue = null;
            if (value != null) {
                LineSpacing lineSpacing = (LineSpacing) value;

                switch (lineSpacing.getType()) {
                    case PROPORTIONAL:
                    case AT_LEAST:
                    case LEADING:
                    case FIXED:
                        spacingValue = lineSpacing.getValue();
                        if (spacingValue == null) {
                            LineSpacing defaultSpacing = (LineSpacing) getProperty().getDefaultValue();
                            if (defaultSpacing != null) {
                                spacingValue = defaultSpacing.getValue();
                            }
                        }
                        break;
                }
            }
            // Written to CHANGE_PAR_LINE_SPACING_VALUE directly rather than through getActionCode;
            // the static table registers this update under that same code.
            actionManager.setActionParameter(ActionCode.CHANGE_PAR_LINE_SPACING_VALUE, spacingValue);

            LineSpacing representant = DocumentEditorUI.LineSpacingBank.getInstance().findPredefinedOptionFor((LineSpacing) value);
            actionManager.setActionParameter(ActionCode.CHANGE_PAR_LINE_SPACING, representant);
        }
    }

    /**
     * Drives the selection state of every Align constant for its action.
     */
    private static class AlignUpdate extends EnumSelectedUpdate<Align> {
        public AlignUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        Align[] values() {
            return Align.values();
        }
    }

    /**
     * Holds the update list of one watched style and the values last pushed for its properties;
     * getCurrentValues and the mValues field refer to the same object.
     */
    private static class ActionUpdater {
        private final PropertyValues mValues;
        private final List<ActionUpdate> mUpdates;

        private ActionUpdater() {
            mValues = new PropertyValues();
            mUpdates = new ArrayList<>();
        }

        PropertyValues getCurrentValues() {
            return mValues;
        }

        void addActionUpdate(ActionUpdate update) {
            mUpdates.add(update);
        }

        List<ActionUpdate> getActionUpdates() {
            return mUpdates;
        }
    }

    /**
     * Expects the value to be a List, or null.
     */
    private static abstract class ModifyValuesUpdate<T> extends AbstractActionUpdate<T> implements ActionUpdate<T> {

        public ModifyValuesUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            actionManager.setActionValues(getActionCode(), null, (List) value);
        }
    }

    /**
     * Base case: the property value becomes the action parameter unchanged.
     */
    private static class ModifyParameterUpdate<T> extends AbstractActionUpdate<T> implements ActionUpdate<T> {

        public ModifyParameterUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            actionManager.setActionParameter(getActionCode(), value);
        }
    }

    /**
     * Also sets the action's selected state from the value, treating null as false; a non-null
     * value must be a Boolean.
     */
    private static class ModifyParameterSelectedUpdate<T> extends ModifyParameterUpdate<T> implements ActionUpdate<T> {

        public ModifyParameterSelectedUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            super.update(actionManager, value);
            actionManager.setActionSelected(getActionCode(), null, (value == null) ? false : (Boolean) value);
        }
    }

    /**
     * Language.NONE is shown as the language from LanguageContext; any other value, including
     * null, is passed on unchanged.
     */
    private static class ModifyLanguageParameterUpdate<T> extends ModifyParameterUpdate<T> implements ActionUpdate<T> {

        public ModifyLanguageParameterUpdate(ActionCode actionCode, Property property) {
            super(actionCode, property);
        }

        @Override
        public void update(ActionManager actionManager, Object value) {
            actionManager.setActionParameter(getActionCode(), Language.NONE.equals(value)?
                    LanguageContext.get() : value);
        }
    }

    /**
     * One property-to-action mapping; getProperty is also the key under which the ActionUpdater
     * caches the pushed value.
     */
    private interface ActionUpdate<T> {
        void update(ActionManager actionManager, T value);

        Property getProperty();

        ActionCode getActionCode();
    }

    private static abstract class AbstractActionUpdate<T> implements ActionUpdate<T> {

        private final ActionCode mActionCode;
        private final Property mProperty;

        public AbstractActionUpdate(ActionCode actionCode, Property property) {
            mActionCode = actionCode;
            mProperty = property;
        }

        @Override
        public Property getProperty() {
            return mProperty;
        }

        @Override
        public ActionCode getActionCode() {
            return mActionCode;
        }
    }

    /**
     * Combines four flags into the STORE_FAVOURITE and INSERT_FAVOURITE_MENU states, and every
     * setter recomputes both at once. All four flags start true.
     */
    private class FavouriteActionStateUpdater {
        private boolean mModifyFavourites = true;
        private boolean mStateFromSelection = true;
        private boolean mStateFromFavouriteArea = true;
        private boolean mUseFavourites = true;

        void setModifyFavourites(boolean useFavourites, boolean modifyFavourites) {
            mUseFavourites = useFavourites;
            mModifyFavourites = modifyFavourites;
            // ORGANIZE_FAVOURITE_MENU follows the modify flag alone.
            setActionEnabledState(ActionCode.ORGANIZE_FAVOURITE_MENU, modifyFavourites);
            updateActionState();
        }

        void setStateFromFavouriteArea(boolean stateFromFavouriteArea) {
            mStateFromFavouriteArea = stateFromFavouriteArea;
            updateActionState();
        }

        void setStateFromSelection(boolean stateFromSelection) {
            mStateFromSelection = stateFromSelection;
            updateActionState();
        }

        private void updateActionState() {
            // Storing needs modification rights, a selection or an image, the favourite area's
            // consent, and a current element that is not an inline image. The insert menu needs
            // favourites in use and edit permission as it stands at the time of the call.
            setActionEnabledState(ActionCode.STORE_FAVOURITE, mModifyFavourites && mStateFromSelection && mStateFromFavouriteArea && !(mElement instanceof InlineImage));
            setActionEnabledState(ActionCode.INSERT_FAVOURITE_MENU, mUseFavourites && mEditEnabled);
        }
    }
}
