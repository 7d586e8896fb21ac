package de.dorrevia.mtext.tonic.editor;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableFooterOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TableHeaderOccurrence;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.AbstractAction.Role;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.ui.common.AbstractDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.AbstractUIPropertyValue;
import de.dorrevia.mtext.tonic.ui.common.ActionKey;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.ContextMenu;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.LocalizedUIPropertyValue;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyAreaCategory;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.SearchMode;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.ui.common.UIElement.Property;
import de.dorrevia.mtext.tonic.ui.common.UIElementContainer;
import de.dorrevia.mtext.tonic.ui.common.UIPropertyValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DocumentEditorUI extends AbstractDocumentEditorUI {

    /**
     * Keyed by action code plus parameter; each entry maps properties to the defaults copied onto
     * matching actions.
     */
    private final Map<ActionKey<ActionCode>, Map<Property, Object>> mActionProperties = new HashMap<>();
    private final ActionHandler<ActionCode> mHandler;

    /** The default unit of spin controls containing unit values. */
    public static final Unit SPINNER_DEFAULT_UNIT = Unit.CM;
    private static final int SPINNER_DEFAULT_DECIMALS = 2;
    private static final Double SPINNER_DEFAULT_STEP  = 0.1;

    private static final Map<Unit, Double>  SPINNER_STEPS    = new EnumMap<>(Unit.class);
    private static final Map<Unit, Integer> SPINNER_DECIMALS = new EnumMap<>(Unit.class);
    static {
        // Step and decimals per unit fit together: MPT steps by 1000 with no decimals, while CM
        // and INCH step by 0.1 with 2 decimals.
        SPINNER_STEPS.put(Unit.MPT, 1000.);
        SPINNER_STEPS.put(Unit.MM, 1.);
        SPINNER_STEPS.put(Unit.PT, 1.);
        SPINNER_STEPS.put(Unit.CM, 0.1);
        SPINNER_STEPS.put(Unit.INCH, 0.1);
        SPINNER_STEPS.put(Unit.RELATIVE, 1.);

        SPINNER_DECIMALS.put(Unit.MPT, 0);
        SPINNER_DECIMALS.put(Unit.MM, 1);
        SPINNER_DECIMALS.put(Unit.PT, 1);
        SPINNER_DECIMALS.put(Unit.CM, 2);
        SPINNER_DECIMALS.put(Unit.INCH, 2);
        SPINNER_DECIMALS.put(Unit.RELATIVE, 2);
    }

    /**
     * Creates a new instance using the given arguments.
     *
     * @param actionManager the UI action Manager
     * @param handler       the UI action handler
     * @param resourceLoader the resource loader
     * @param i18n          the language resource bundle
     * @param dialogUI      the dialog UI provider
     */
    public DocumentEditorUI(final UIActionManager actionManager, final ActionHandler<ActionCode> handler, final ResourceLoader resourceLoader,
        final I18N i18n, final DialogUIProvider dialogUI) {
        super(actionManager, resourceLoader, i18n, dialogUI);
        mHandler = handler;
        // Defaults are only stored here, and applyProperties copies them onto actions later.
        // getI18n() must already work right after super().
        initProperties();
    }

    /**
     * Inits the default properties of the module's UI actions. The properties are only registered here and applied to the actions later.
     */
    private void initProperties() {
        initSpacingGroup();
        initProtectionGroup();
        initTabulatorsGroup();
        initBulletsGroup();
        initColumnsGroup();
        initTextGroup();
        initTableHeaderFooterGroup();
        initImageGroups();
        initAttachmentGroups();
        initAccessibilityGroup();
        initParStyleGroup();
        initDocumentInformationGroup();
        initDocumentVersioningGroup();
        initMenuProperties();
        initAreaActionsProperties();
    }

    /**
     * Inits the spacing property group.
     */
    private void initSpacingGroup() {
        // One list instance is shared by several actions; changing it for one would change it for
        // all of them.
        List<Object> values = createValues(UnitValue.valueOf(0, Unit.CM), UnitValue.valueOf(100, Unit.CM), 2);
        addActionProperty(ActionCode.CHANGE_PAR_SPACE_BEFORE, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_PAR_SPACE_AFTER, Action.VALUES, values);
        // The bank is created on the first getInstance call; the I18N passed here only counts if
        // this is that call.
        addActionProperty(ActionCode.CHANGE_PAR_LINE_SPACING, Action.VALUES, LineSpacingBank.getInstance(getI18n()).getSpacingValues());
        addActionProperty(ActionCode.CHANGE_PAR_LINE_SPACING_VALUE, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_PAR_LEFT_INDENT, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_PAR_RIGHT_INDENT, Action.VALUES, values);
        // Unlike the other indents, the first line indent allows negative values, down to -100 cm.
        List<Object> firstIndentValues = createValues(UnitValue.valueOf(-100, Unit.CM), UnitValue.valueOf(100, Unit.CM), 2);
        addActionProperty(ActionCode.CHANGE_PAR_FIRST_INDENT, Action.VALUES, firstIndentValues);
    }

    /**
     * Inits the linking and pagination property group.
     */
    private void initProtectionGroup() {
        List<Object> values = createBreakTypeValues(getI18n());
        addActionProperty(ActionCode.CHANGE_BREAK_BEFORE, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_BREAK_AFTER, Action.VALUES, values);
    }

    /**
     * Inits the tabulators property group.
     */
    private void initTabulatorsGroup() {
        addActionProperty(ActionCode.CHANGE_PAR_TAB_POSITION, Action.VALUES,
            createValues(UnitValue.valueOf(0, Unit.CM), UnitValue.valueOf(20, Unit.CM), 2));
        addActionProperty(ActionCode.CHANGE_PAR_TAB_TYPE, Action.VALUES, createTabTypeValues(getI18n()));
        addActionProperty(ActionCode.CHANGE_PAR_TAB_STYLE, Action.VALUES, createUnderlineStyleValues(getI18n()));
        addActionProperty(ActionCode.CHANGE_PAR_TAB_ADD, Action.TITLE, "+");
        addActionProperty(ActionCode.CHANGE_PAR_TAB_REMOVE, Action.TITLE, "-");
        // Starts disabled; the grid listener enables it once exactly one tab is selected.
        addActionProperty(ActionCode.CHANGE_PAR_TAB_REMOVE, AbstractAction.ENABLED, false);
    }

    /**
     * Inits the bullets and numbering property group.
     */
    private void initBulletsGroup() {
        addActionProperty(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL, Action.VALUES, createNumberingSymbolValues(getI18n()));
        List<Object> values = createValues(UnitValue.valueOf(-100, Unit.CM), UnitValue.valueOf(100, Unit.CM), 2);
        addActionProperty(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_SYMBOL_INDENT, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FIRST_INDENT, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_TEXT_INDENT, Action.VALUES, values);
    }

    /**
     * Inits the columns property group.
     */
    private void initColumnsGroup() {
        // Plain integers with 0 decimals, not unit values.
        addActionProperty(ActionCode.CHANGE_COLUMN_COUNT, Action.VALUES, createValues(0, 10, 0));
        List<Object> values = createValues(UnitValue.valueOf(0, Unit.CM), UnitValue.valueOf(50, Unit.CM), 2);
        addActionProperty(ActionCode.CHANGE_COLUMN_WIDTH, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_COLUMN_GAP, Action.VALUES, values);
    }

    /**
     * Inits the text property group.
     */
    private void initTextGroup() {
        List<Object> values = createValues(UnitValue.valueOf(0, Unit.PT), UnitValue.valueOf(1000, Unit.PT), 2);
        addActionProperty(ActionCode.CHANGE_FONT_SIZE, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_FONT_SIZE, AbstractAction.ROLE, AbstractAction.Role.UNIT_VALUE_AND_RELATIVE);
    }

    /**
     * Inits the table header and footer property group.
     */
    private void initTableHeaderFooterGroup() {
        // Header and footer row counts share one list: whole numbers from 1 to 10.
        List<Object> values = createValues(1, 10, 0);
        addActionProperty(ActionCode.CHANGE_TABLE_ADD_HEADER_ROW, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_TABLE_ADD_FOOTER_ROW, Action.VALUES, values);
        values = new ArrayList<>();
        values.add(getUIPropertyValue((Enum) Properties.TABLE_HEADER_OCCURRENCE, TableHeaderOccurrence.ALL, getI18n()));
        values.add(getUIPropertyValue((Enum) Properties.TABLE_HEADER_OCCURRENCE, TableHeaderOccurrence.FIRST, getI18n()));
        values.add(getUIPropertyValue((Enum) Properties.TABLE_HEADER_OCCURRENCE, TableHeaderOccurrence.ALL_BUT_FIRST, getI18n()));
        addActionProperty(ActionCode.CHANGE_TABLE_HEADER_OCCURRENCE, Action.VALUES, values);

        values = new ArrayList<>();
        values.add(getUIPropertyValue((Enum) Properties.TABLE_FOOTER_OCCURRENCE, TableFooterOccurrence.ALL, getI18n()));
        values.add(getUIPropertyValue((Enum) Properties.TABLE_FOOTER_OCCURRENCE, TableFooterOccurrence.LAST, getI18n()));
        values.add(getUIPropertyValue((Enum) Properties.TABLE_FOOTER_OCCURRENCE, TableFooterOccurrence.ALL_BUT_LAST, getI18n()));
        addActionProperty(ActionCode.CHANGE_TABLE_FOOTER_OCCURRENCE, Action.VALUES, values);
    }

    /**
     * Inits the image property groups.
     */
    private void initImageGroups() {
        addActionProperty(ActionCode.CHANGE_IMAGE_STRETCH, Action.VALUES, createImageStretchValues(getI18n()));
        List<Object> values = createValues(UnitValue.valueOf(0, Unit.CM), UnitValue.valueOf(100, Unit.CM), 2);
        addActionProperty(ActionCode.CHANGE_IMAGE_WIDTH, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_IMAGE_HEIGHT, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_IMAGE_SHIFTX, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_IMAGE_SHIFTY, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_IMAGE_WRAP, Action.VALUES, createWrapTextValues(getI18n()));
        addActionProperty(ActionCode.CHANGE_IMAGE_PADDING, Action.VALUES, values);
        values = createAlignmentInParentValues(getI18n());
        addActionProperty(ActionCode.CHANGE_IMAGE_HORIZONTAL_ALIGN, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_IMAGE_VERTICAL_ALIGN, Action.VALUES, values);
    }

    /**
     * Inits the attachment property group.
     */
    private void initAttachmentGroups() {
        addActionProperty(ActionCode.CHANGE_ATTACHMENT_STRETCH, Action.VALUES, createImageStretchValues(getI18n()));
        List<Object> values = createValues(UnitValue.valueOf(0, Unit.CM), UnitValue.valueOf(100, Unit.CM), 2);
        addActionProperty(ActionCode.CHANGE_ATTACHMENT_WIDTH, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_ATTACHMENT_HEIGHT, Action.VALUES, values);
        values = createAlignmentInParentValues(getI18n());
        addActionProperty(ActionCode.CHANGE_ATTACHMENT_HORIZONTAL_ALIGN, Action.VALUES, values);
        addActionProperty(ActionCode.CHANGE_ATTACHMENT_VERTICAL_ALIGN, Action.VALUES, values);

        addActionProperty(ActionCode.CHANGE_ATTACHMENT_PAGE_RANGE, AbstractAction.ENABLED, true);
    }

    /**
     * Inits the accessibility property group.
     */
    private void initAccessibilityGroup() {
        addActionProperty(ActionCode.CHANGE_ACCESSIBILITY_ROLE, Action.VALUES, createRoleTypeValues());
    }

    /**
     * Inits the paragraph style property group.
     */
    private void initParStyleGroup() {
        addActionProperty(ActionCode.CHANGE_PAR_STYLE, AbstractAction.READ_ONLY, false);
        addActionProperty(ActionCode.CHANGE_SPAN_STYLE, AbstractAction.READ_ONLY, false);
        addActionProperty(ActionCode.CHANGE_TEXT_STYLE, AbstractAction.READ_ONLY, false);
    }

    /**
     * Inits the document property group.
     */
    private void initDocumentInformationGroup() {
        addActionProperty(ActionCode.DOCUMENT_NAME, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.PROJECT_NAME, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_CREATED_BY, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_CREATED_AT, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_CHANGED_BY, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_CHANGED_AT, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_PROCESSED_BY, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_PROCESSED_SINCE, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_PRINTED_BY, AbstractAction.READ_ONLY, true);
        addActionProperty(ActionCode.DOCUMENT_PRINTED_AT, AbstractAction.READ_ONLY, true);
    }

    /**
     * Inits the version property group.
     */
    public void initDocumentVersioningGroup() {
        // Both start disabled and are enabled by the listeners on DOCUMENT_VERSIONING, depending
        // on how many versions are selected.
        addActionProperty(ActionCode.DOCUMENT_VERSION_COMPARE, AbstractAction.ENABLED, false);
        addActionProperty(ActionCode.DOCUMENT_VERSION_SHOW, AbstractAction.ENABLED, false);
    }

    private void initMenuProperties() {
        addActionProperty(ActionCode.UNDO, AbstractAction.ENABLED, false);
        addActionProperty(ActionCode.REDO, AbstractAction.ENABLED, false);
    }

    private void initAreaActionsProperties() {
        addActionProperty(ActionCode.MODEL_SEARCH_MODE, Action.VALUES, createSearchModeValues(getI18n()));
    }

    @Override
    protected void applyProperties(final UI ui) {
        // Each visit applies defaults to, and registers, the actions of its tree. A null container
        // is skipped in visitUIElement.
        visitUIElement(ui.getToolbars());
        visitUIElement(ui.getPropertyPages());
        visitUIElement(ui.getEditorAreas());
        visitContextMenu(ui.getContextMenu());
        visitUIElement(ui.getShortcuts());

        final Settings settings = ui.getSettings();
        // Ruler actions are forced in when there are no settings or the ruler is shown. Only
        // Boolean.TRUE counts here; a null getShowRuler() is treated as hidden.
        if (settings == null || settings.getShowRuler() == Boolean.TRUE) {
            ensureAction(ActionCode.RESIZE_COLUMN);
            ensureAction(ActionCode.CHANGE_PAR_LEFT_INDENT);
            ensureAction(ActionCode.CHANGE_PAR_FIRST_INDENT);
            ensureAction(ActionCode.CHANGE_PAR_RIGHT_INDENT);
            ensureAction(ActionCode.CHANGE_PAR_TABS);
        }

        // Runs after all visits and ensureAction calls, because the listeners look up actions that
        // these steps register.
        registerActionListeners();
    }

    /**
     * Ensures an action optionally required by the implementation is present in the UI.
     *
     * @param code the action code
     */
    private void ensureAction(final ActionCode code) {
        // Any existing variant of the code, with any parameter, counts as present.
        Action action = getAction(code, Action.ANY_PARAMETER);
        if (action == null) {
            // The created action is put in no container. It is only configured and registered
            // through applyActionProperties.
            action = new Action<>(mHandler, code);
            applyActionProperties(action);
        }
    }

    @Override
    protected void applyUIModifications() {
        super.applyUIModifications();
        // Runs after super.applyUIModifications(), so this is the last icon change made here for
        // INSERT_OBJECT.
        clearDefaultIcon(getContextMenu(), ActionCode.INSERT_OBJECT);
    }

    /**
     * Visits and processes the context menu.
     *
     * @param menu the context menu
     */
    private void visitContextMenu(final ContextMenu menu) {
        visitUIElement(menu);
        clearDefaultIcon(menu, ActionCode.INSERT_OBJECT);
    }

    /**
     * Clears the default small icon in case the action contained in the container has no custom icon.
     *
     * @param container the container to clear the default icon for
     * @param code      the code of the contained action
     */
    private void clearDefaultIcon(final UIElementContainer container, final Enum code) {
        if (container != null) {
            final Action action = container.findAction(code, Action.ANY_PARAMETER);
            if (action != null) {
                String customIcon = action.getIcon();
                // Only a missing custom icon clears the small icon; an action with a custom icon
                // is left untouched.
                if (customIcon == null) {
                    action.setProperty(Action.SMALL_ICON, null);
                }
            }
        }
    }

    /**
     * Visit all elements of the UI and adjust the settings.
     *
     * @param root the elements root
     */
    private void visitUIElement(final UIElementContainer root) {
        if (root == null) {
            return;
        }
        applyContainerProperties(root);
        for (final Object element : root.getChildren()) {
            if (element instanceof UIElementContainer) {
                visitUIElement((UIElementContainer) element);
            } else if (element instanceof Action) {
                applyActionProperties((Action) element);
            }
        }
    }

    /**
     * Processes the UI container.
     *
     * @param container the container to be processed
     */
    private void applyContainerProperties(final UIElementContainer container) {
        // The title is looked up by the container's simple class name and localization key, so
        // renaming a container class changes which localized title it gets.
        container.setProperty(UIElementContainer.TITLE,
                              getI18n().getUIElementContainerProperty(container.getClass().getSimpleName(), 
                                                                      container.getLocalizationKey(), 
                                                                      UIElementContainer.TITLE));
        // Only the text and document property areas stay visible
        if (container instanceof PropertyArea) {
        	PropertyAreaCategory category = (PropertyAreaCategory) container.getProperty(PropertyArea.CATEGORY);
        	
        	// A property area with a null category is hidden as well.
        	if (category != PropertyAreaCategory.TEXT && category != PropertyAreaCategory.DOCUMENT) {
        		container.setProperty(UIElement.VISIBLE, false);
        	}
        }
    }

    /**
     * Processes actions contained in the given UI container.
     *
     * @param action the action contained in a UI container
     */
    private void applyActionProperties(final Action action) {
        // Checked before the registered defaults are applied below, so the permanent flags record
        // the state from the UI definition, not a default such as ENABLED true.
        if (!action.isEnabled()) {
            // Actions disabled in the UI definition stay disabled
            action.setProperty(AbstractAction.PERMANENTLY_DISABLED, true);
        }

        // Same as above, for visibility.
        if (!action.isVisible()) {
            action.setProperty(UIElement.PERMANENTLY_HIDDEN, true);
        }

        // Defaults are looked up by code and the action's PARAMETER. Defaults added without a
        // parameter are keyed with null, so they match only actions whose parameter is null.
        final Map<UIElement.Property, Object> properties = mActionProperties.get(new ActionKey<>(action.getCode(),
                                                                                                        action.getProperty(Action.PARAMETER)));
        action.setProperties(properties);

        // Without a handler no shortcut is registered, but the handler field is still set on the
        // action below.
        if (mHandler != null) {
            // Register the shortcut of the action with the handler
            mHandler.setActionShortcut((ActionCode) action.getActionCode(), action.getParameter(), action.getShortcut());
        }

        action.setActionHandler(mHandler);
        registerAction(action, getI18n());

        // Subactions get the same treatment recursively, including the permanent disable and hide
        // flags.
        if (action instanceof ComplexAction) {
            final List<Action> actions = action.getProperty(ComplexAction.SUBACTIONS);
            if (actions != null) {
                for (final Action subAction : actions) {
                    applyActionProperties(subAction);
                }
            }
        } else if (Role.COLOR_PICKER == action.getRole()) {
            applyColorValues(action);
        } else if (Role.BORDER_EDITOR == action.getRole() && 
        	(action.getActionCode() == ActionCode.CHANGE_BORDER_SELECTION_PAR ||
        	 action.getActionCode() == ActionCode.CHANGE_BORDER_SELECTION_CELL)) {
        	
        	applyColorValues(action);
        }
    }

    /**
     * Sets the color values to the actions shown for choosing colors.
     *
     * @param action the color picker action to set/apply the accordingly initialized value
     */
    private void applyColorValues(final Action action) {
        ColorPicker colorPicker = getColorPicker(action.getParameter());
        if (colorPicker != null) {
            // Without a color picker for the parameter no values are set, but the parameter call
            // below still runs.
            getActionManager().setActionValues(action.getCode(), null,
                                               (List<Object>) (List) colorPicker.createValues(getI18n().getLanguage()));
        }

        applyActionParameter((ActionCode) action.getActionCode(), null);
    }

    /**
     * Calls <code>setActionParameter</code> on UI action.
     *
     * @param code      the action code
     * @param parameter the parameter
     */
    public void applyActionParameter(final ActionCode code, final Object parameter) {
        getActionManager().setActionParameter(code, parameter);
    }

    /**
     * Registers a default property for the given action.
     *
     * @param code     the action identifier
     * @param property the property
     * @param value    the default value
     */
    protected <T> void addActionProperty(final ActionCode code, final Property<T> property, final T value) {
        // Registers the default for the action variant with a null parameter.
        addActionProperty(code, null, property, value);
    }

    /**
     * Registers a property for the action specified.
     *
     * @param code      the action identifier
     * @param parameter the action parameter, if any
     * @param property  the property
     * @param value     the default value
     */
    protected <T> void addActionProperty(final ActionCode code, final Object parameter, final Property<T> property, final T value) {
        // A second registration for the same code, parameter and property replaces the earlier
        // value.
        Map<Property, Object> values = mActionProperties.get(new ActionKey<>(code, parameter));
        if (values == null) {
            values = new HashMap<>();
            mActionProperties.put(new ActionKey<>(code, parameter), values);
        }
        values.put(property, value);
    }

    @SuppressWarnings("cast")
    private void registerActionListeners() {
        // Enable/disable removal action for tabulators, based in the selection it is based on.
        registerGridRelatedAction((Action) getAction(ActionCode.CHANGE_PAR_TABS, null),
                                  (Action) getAction(ActionCode.CHANGE_PAR_TAB_REMOVE, null));

        // Control 'show comparison' and 'show version' action depending on the version selection
        Action versioning = getAction(ActionCode.DOCUMENT_VERSIONING, null);
        if (versioning != null) {
            // Showing a version needs exactly one selected version through the grid listener;
            // comparing, below, needs exactly two.
            registerGridRelatedAction(versioning, getAction(ActionCode.DOCUMENT_VERSION_SHOW, null));
            final Action compare = getAction(ActionCode.DOCUMENT_VERSION_COMPARE, null);
            versioning.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public <T> void propertyChange(UIElement action, Property<T> property, T oldValue, T newValue) {
                    if (compare != null && Action.PARAMETER == property) {
                        // The parameter is passed on before enabling, the same order as in the
                        // grid listener. Example: two selected versions enable compare, while one
                        // or three disable it.
                        compare.setProperty(Action.PARAMETER, newValue);

                        compare.setEnabled(newValue != null && newValue instanceof List && ((List<?>) newValue).size() == 2);
                    }
                }
            });
        }

        // Enhance the value list by the font family of the selection when it is not listed
        Action fontFamilyAction = getAction(ActionCode.CHANGE_FONT_FAMILY, Action.ANY_PARAMETER);
        if (fontFamilyAction != null) {
            // A separate listener instance per action, since each keeps its own added font.
            fontFamilyAction.addPropertyChangeListener(new FontFamilyParameterChangeListener());
        }
        Action numberingFontAction = getAction(ActionCode.CHANGE_PAR_NUMBERING_LEVEL_FONT_FAMILY, Action.ANY_PARAMETER);
        if (numberingFontAction != null) {
            numberingFontAction.addPropertyChangeListener(new FontFamilyParameterChangeListener());
        }
        // Enable or disable the property areas along with the insert text action
        Action insertAction = new Action<>(mHandler, ActionCode.INSERT_TEXT);
        registerAction(insertAction, getI18n());
        insertAction.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public <T> void propertyChange(UIElement action, Property<T> property, T oldValue, T newValue) {
                if (AbstractAction.ENABLED == property) {
                    // Anything but Boolean.TRUE, including null, disables the areas.
                    setPropertyAreasEnabled(Boolean.TRUE.equals(newValue));
                }
            }
        });
    }

    /**
     * Registers a grid property change listener related to another action dependent on the selection of the former.
     *
     * @param gridAction    the action which dependent action will be enabled when action parameter is not null
     * @param relatedAction the related action
     */
    private void registerGridRelatedAction(Action gridAction, Action relatedAction) {
        // Both actions must exist. Otherwise no listener is added, and the related action keeps
        // its registered default enabled state.
        if (gridAction != null && relatedAction != null) {
            gridAction.addPropertyChangeListener(new GridActionParameterChangeListener(relatedAction));
            relatedAction.addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public <T> void propertyChange(UIElement action, Property<T> property, T oldValue, T newValue) {
                    // Vetoes enabling while the action has no parameter. The nested set to false
                    // fires again with false, which this check ignores, so it does not loop.
                    if (property == AbstractAction.ENABLED && Boolean.TRUE.equals(newValue) &&
                        action.getProperty(Action.PARAMETER) == null) {
                        action.setProperty(AbstractAction.ENABLED, false);
                    }
                }
            });
        }
    }

    /**
     * Sets the given enabled state on all property areas.
     *
     * @param enabled the enabled state of property areas
     */
    private void setPropertyAreasEnabled(boolean enabled) {
        // Only children of getPropertyPages() are touched; DOCUMENT and RESOURCE areas keep their
        // enabled state.
        getPropertyPages()
                          .getChildren()
                                        .stream()
                                        .filter(area -> isEnabledAwarePropertyArea(area.getCategory()))
                                        .forEach(area -> area.setProperty(PropertyArea.ENABLED, enabled));
    }

    /**
     * Examines the given property area category.
     *
     * @param category the property area category
     * @return true if the category has properties which are subject to being enabled/disabled, false otherwise
     */
    private boolean isEnabledAwarePropertyArea(PropertyAreaCategory category) {
        // A null category throws NullPointerException from the switch, so every property page
        // child needs a category.
        switch (category) {
            case DOCUMENT:
            case RESOURCE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Creates a default values list containing the minimum, the maximum and the decimal places.
     *
     * @param min      the minimum allowed value, if any
     * @param max      the maximum allowed value, if any
     * @param decimal  the number of decimal places
     * @return the list of default values
     */
    private List<Object> createValues(Object min, Object max, Integer decimal) {
        // The positions carry the meaning: [min, max, decimals]. Example: createValues(0, 10, 0)
        // gives [0, 10, 0] for the column count.
        List<Object> result = new ArrayList<>();
        result.add(min);
        result.add(max);
        result.add(decimal);

        return result;
    }

    /**
     * Creates a values list containing the break type options.
     *
     * @param i18n the accordingly initialized I18N object
     * @return a list containing the break type options
     */
    private List<Object> createBreakTypeValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        values.add(getUIPropertyValue((Enum) Properties.BREAK_TYPE, BreakType.NONE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.BREAK_TYPE, BreakType.PAGE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.BREAK_TYPE, BreakType.PAGE_FORCED, i18n));
        values.add(getUIPropertyValue((Enum) Properties.BREAK_TYPE, BreakType.COLUMN, i18n));

        return values;
    }

    /**
     * Creates a values list containing the tabulator type options.
     *
     * @param i18n the accordingly initialized I18N object
     * @return a list containing the tabulator type options
     */
    private List<Object> createTabTypeValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        values.add(getUIPropertyValue((Enum) Properties.TAB_TYPE, TabType.LEFT, i18n));
        values.add(getUIPropertyValue((Enum) Properties.TAB_TYPE, TabType.RIGHT, i18n));
        values.add(getUIPropertyValue((Enum) Properties.TAB_TYPE, TabType.DECIMAL, i18n));
        values.add(getUIPropertyValue((Enum) Properties.TAB_TYPE, TabType.CENTERED, i18n));

        return values;
    }

    /**
     * Creates a values list containing the underline style options.
     *
     * @param i18n the accordingly initialized I18N object
     * @return a list containing the underline style options
     */
    private List<Object> createUnderlineStyleValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        values.add(getUIPropertyValue((Enum) Properties.UNDERLINE_STYLE, UnderlineStyle.DEFAULT, i18n));
        values.add(getUIPropertyValue((Enum) Properties.UNDERLINE_STYLE, UnderlineStyle.LINE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.UNDERLINE_STYLE, UnderlineStyle.DOUBLE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.UNDERLINE_STYLE, UnderlineStyle.DOTS, i18n));
        values.add(getUIPropertyValue((Enum) Properties.UNDERLINE_STYLE, UnderlineStyle.STARS, i18n));

        return values;
    }

    /**
     * Creates a values list containing the numbering symbol options.
     *
     * @param i18n the accordingly initialized I18N object
     * @return a list containing the numbering symbol options
     */
    private List<Object> createNumberingSymbolValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        // Bullet symbols and numbering formats share one list, in display order.
        values.add(getUIPropertyValue((Enum) Properties.BULLET_SYMBOL, BulletSymbol.ARROW, i18n));
        values.add(getUIPropertyValue((Enum) Properties.BULLET_SYMBOL, BulletSymbol.CIRCLE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.BULLET_SYMBOL, BulletSymbol.BULLET, i18n));
        values.add(getUIPropertyValue((Enum) Properties.BULLET_SYMBOL, BulletSymbol.SQUARE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingFormat.ARABIC_NUMERALS, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingFormat.LATIN_ALPHABET_UPPER, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingFormat.LATIN_ALPHABET_LOWER, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingFormat.ROMAN_NUMERALS, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingFormat.ROMAN_NUMERALS_LOWER, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingFormat.ASTERISKS, i18n));
        values.add(getUIPropertyValue((Enum) Properties.NUMBERING_FORMAT, NumberingType.IMAGE, i18n));

        return values;
    }

    /**
     * Creates a values list containing the image stretch option.
     *
     * @param i18n the accordingly initialized I18N object
     * @return a list containing the image stretch options
     */
    private List<Object> createImageStretchValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        values.add(getUIPropertyValue((Enum) Properties.STRETCH, Stretch.ORIGINAL_SIZE, i18n));
        values.add(getUIPropertyValue((Enum) Properties.STRETCH, Stretch.KEEP_ASPECT_RATIO, i18n));
        values.add(getUIPropertyValue((Enum) Properties.STRETCH, Stretch.SCALE_TO_FILL, i18n));

        return values;
    }

    /**
     * Creates a values list containing the wrap text options.
     * 
     * @param i18n the accordingly initialized I18N object
     * @return a list containing the wrap text options
     */
    private List<Object> createWrapTextValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        values.add(getUIPropertyValue((Enum) Properties.WRAP_TEXT, WrapText.AFTER, i18n));
        values.add(getUIPropertyValue((Enum) Properties.WRAP_TEXT, WrapText.THROUGH, i18n));
        values.add(getUIPropertyValue((Enum) Properties.WRAP_TEXT, WrapText.START, i18n));
        values.add(getUIPropertyValue((Enum) Properties.WRAP_TEXT, WrapText.END, i18n));

        return values;
    }
    
    /**
     * Creates a values list containing the element alignments in the parent element.
     * 
     * @param i18n the accordingly initialized I18N object
     * @return a values list containing the element alignments in the parent element
     */
    private List<Object> createAlignmentInParentValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        values.add(getUIPropertyValue((Enum) Properties.ALIGNMENT, AlignmentInParent.FIRST, i18n));
        values.add(getUIPropertyValue((Enum) Properties.ALIGNMENT, AlignmentInParent.CENTER, i18n));
        values.add(getUIPropertyValue((Enum) Properties.ALIGNMENT, AlignmentInParent.LAST, i18n));

        return values;
    }

    /**
     * Creates a values list containing the role types.
     * 
     * @return a values list containing the role types
     */
    private List<Object> createRoleTypeValues() {
        List<Object> values = new ArrayList<>();

        values.add(new RoleTypeSelectionItem(RoleType.P));
        values.add(new RoleTypeSelectionItem(RoleType.H));
        values.add(new RoleTypeSelectionItem(RoleType.H1));
        values.add(new RoleTypeSelectionItem(RoleType.H2));
        values.add(new RoleTypeSelectionItem(RoleType.H3));
        values.add(new RoleTypeSelectionItem(RoleType.H4));
        values.add(new RoleTypeSelectionItem(RoleType.H5));
        values.add(new RoleTypeSelectionItem(RoleType.H6));
        values.add(new RoleTypeSelectionItem(RoleType.ARTIFACT));

        return values;
    }

    /**
     * Creates a values list containing the search modes.
     * 
     * @param i18n the accordingly initialized I18N object
     * @return a values list containing the search modes
     */
    private List<Object> createSearchModeValues(final I18N i18n) {
        List<Object> values = new ArrayList<>();

        for (SearchMode mode : SearchMode.values()) {
            // One localized title per SearchMode, in declaration order; reordering the enum
            // reorders the choices.
            values.add(i18n.getActionProperty(ActionCode.MODEL_SEARCH_MODE, mode, Action.TITLE));
        }

        return values;
    }

    /**
     * Returns the stepping for the given unit.
     *
     * @param unit the unit requested
     * @return the step double value
     */
    public static Double getSpinnerStep(Unit unit) {
        Double value = SPINNER_STEPS.get(unit);
        // Units not in the map fall back to 0.1, the same step as CM.
        return value == null ? SPINNER_DEFAULT_STEP : value;
    }

    /**
     * Returns the number of decimals to show in a spin control (s.a. <code>getSpinnerStep()</code>).
     *
     * @param unit the unit requested
     * @return the number of decimals
     */
    public static int getSpinnerDecimals(Unit unit) {
        Integer value = SPINNER_DECIMALS.get(unit);
        // Unmapped units fall back to 2 decimals, as for CM.
        return value == null ? SPINNER_DEFAULT_DECIMALS : value;
    }

    /**
     * Represents a role selection value.
     */
    static class RoleTypeSelectionItem extends AbstractUIPropertyValue {

        private final RoleType mRole;

        RoleTypeSelectionItem(RoleType role) {
            mRole = role;
        }

        @Override
        public String toString() {
            // The name and display text are the RoleType's toString(), not a localized string.
            return mRole.toString();
        }

        @Override
        public String getPropertyName() {
            return toString();
        }

        @Override
        public Object getPropertyValue() {
            return mRole;
        }
    }

    /** Define the required properties. */
    public enum Properties {
        /** Represents a language property. */
        LANGUAGE,

        /** Represents the different line spacing type properties. */
        LINE_SPACING_TYPE,

        /** Represents tab types. */
        TAB_TYPE,

        /** Represents underline styles used with tabulators. */
        UNDERLINE_STYLE,

        /** Represents the allowed format properties. */
        NUMBERING_FORMAT,

        /** Represents predefined bullet style properties. */
        BULLET_SYMBOL,

        /** Represents the different image stretch properties. */
        STRETCH,

        /** Represents the different image alignment properties. */
        ALIGNMENT,

        /** Represents the different break type properties. */
        BREAK_TYPE,

        /** Represents the different header repetition types. */
        TABLE_HEADER_OCCURRENCE,

        /** Represents the different footer repetition types. */
        TABLE_FOOTER_OCCURRENCE,

        /** Represents the different line types. */
        LINE_TYPE,

        /** Represents the different possible search directions. */
        SEARCH_DIRECTION,

        /** Represents the possible wrap texts. */
        WRAP_TEXT,

        /** Represents the possible paddings. */
        PADDING
    }

    /**
     * Singleton representing the predefined line spacing options as well as access to localized names.
     */
    public static class LineSpacingBank {

        private static LineSpacingBank mInstance;
        private final List<EditorLineSpacing> mSpacingValues = new ArrayList<>();

        private LineSpacingBank(I18N i18n) {
            init(i18n);
        }

        private void init(I18N i18n) {
            if (i18n != null) {
                // Concrete spacings come first and general ones, with a null value, come last;
                // findPredefinedOptionFor checks exact matches before general ones.
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.PROPORTIONAL,
                                                         UnitValue.valueOf(100,
                                                                           Unit.RELATIVE),
                                                         i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                                                       "SINGLE",
                                                                                       LocalizedUIPropertyValue.NAME)));
                // No caption, so toString shows the rounded percentage, "115%".
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.PROPORTIONAL,
                                                                               UnitValue.valueOf(115,
                                                                                                 Unit.RELATIVE),
                                                                               null));
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.PROPORTIONAL,
                                                                               UnitValue.valueOf(150,
                                                                                                 Unit.RELATIVE),
                                                 i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                                               "ONE_AND_A_HALF",
                                                                               LocalizedUIPropertyValue.NAME)));
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.PROPORTIONAL,
                                                UnitValue.valueOf(200,
                                                                  Unit.RELATIVE),
                                                i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                                              "DOUBLE",
                                                                              LocalizedUIPropertyValue.NAME)));
                // The options below contain null values in spacing value as they don't represent any of the above concrete spacings and rather
                // represent spacing options to choose from.
                // The name is the I18N value corresponding to the spacing type.
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.FIXED, null,
                                                i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                                              LineSpacingType.FIXED,
                                                                              LocalizedUIPropertyValue.NAME)));                
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.LEADING, null,
                        i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                      LineSpacingType.LEADING,
                                                      LocalizedUIPropertyValue.NAME)));
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.AT_LEAST, null,
                        i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                      LineSpacingType.AT_LEAST,
                                                      LocalizedUIPropertyValue.NAME)));                
                mSpacingValues.add(new EditorLineSpacing(LineSpacingType.PROPORTIONAL, null,
                         i18n.getPropertyValueProperty(Properties.LINE_SPACING_TYPE,
                                                       LineSpacingType.PROPORTIONAL,
                                                       LocalizedUIPropertyValue.NAME)));
            }
        }

        /**
         * Returns the one and only instance of this class.
         *
         * @return the one an only instance of this class
         */
        public static LineSpacingBank getInstance() {
            return getInstance(null);
        }

        /**
         * Returns the one and only instance of this class.
         *
         * @param i18n the initialized I18N object
         *
         * @return the one an only instance of this class
         */
        public static LineSpacingBank getInstance(I18N i18n) {
            // The first call fixes the instance, and later I18N arguments are ignored. If
            // getInstance() without I18N runs first, the bank stays empty for good.
            if (mInstance == null) {
                synchronized (LineSpacingBank.class) {
                    if (mInstance == null) {
                        mInstance = new LineSpacingBank(i18n);
                    }
                }
            }
            return mInstance;
        }

        /**
         * Returns a value entry list containing the line spacing objects.
         *
         * @return a value entry list containing the line spacing objects
         */
        public List<Object> getSpacingValues() {
            // A new list on each call, so callers can change it without affecting the bank; the
            // entries themselves are shared.
            return new ArrayList<>(mSpacingValues);
        }

        /**
         * Finds a matching predefined line spacing option for the given external line spacing.
         * 
         * @param externalLineSpacing the external line spacing
         * @return the corresponding predefined line spacing option or null in case no corresponding one can be found
         */
        public LineSpacing findPredefinedOptionFor(LineSpacing externalLineSpacing) {
            // An exact match wins. A null argument or an empty bank gives null.
            if (externalLineSpacing != null) {
                for (EditorLineSpacing element : mSpacingValues) {
                    LineSpacing spacing = element.getLineSpacing();
                    if (spacing.equals(externalLineSpacing)) {
                        return spacing;
                    }
                }
                // The second pass takes the first general entry of the same type. Example:
                // PROPORTIONAL 150 returns the 150 entry from the first pass, while PROPORTIONAL
                // 130 returns the general PROPORTIONAL entry.
                for (EditorLineSpacing element : mSpacingValues) {
                    LineSpacing spacing = element.getLineSpacing();
                    if (spacing.getType().equals(externalLineSpacing.getType())  && element.isGeneral()) {
                        return spacing;
                    }
                }
            }
            return null;
        }

        /**
         * Representation of a line spacing consisting of a {@linkplain LineSpacing} and a localized string representing the type of line spacing.
         */
        static class EditorLineSpacing extends AbstractUIPropertyValue {

            private final String mCaption;
            private final LineSpacing mSpacing;

            public EditorLineSpacing(LineSpacingType type, UnitValue value, String caption) {
                mSpacing = new LineSpacing(type, value);
                mCaption = caption;
            }

            public boolean isGeneral() {
                // General means no concrete value; such an entry stands for a spacing type only.
                if (mSpacing.getValue() == null) {
                    return true;
                } else {
                    return false;
                }
            }

            public LineSpacing getLineSpacing() {
                return mSpacing;
            }

            @Override
            public String toString() {
                if (mCaption != null) {
                    return mCaption;
                } else {
                    UnitValue value = mSpacing.getValue();
                    if (value == null) {
                        // Empty text when there is neither a caption nor a value.
                        return "";
                    } else if (LineSpacingType.PROPORTIONAL.equals(mSpacing.getType())) {
                        // Example: a RELATIVE value of 115 prints as "115%"; fractions are rounded
                        // to the nearest whole number.
                        return Math.round(value.getValue(Unit.RELATIVE)) + "%";
                    } else {
                        return mSpacing.getValue().toString();
                    }
                }
            }

            @Override
            public String getPropertyName() {
                return toString();
            }

            @Override
            public Object getPropertyValue() {
                return mSpacing;
            }
        }
    }

    /**
     * Action parameter change listener for controlling the enabled property especially for removing tabulator actions.
     */
    private static class GridActionParameterChangeListener implements PropertyChangeListener {

        private final Action mRelatedAction;

        public GridActionParameterChangeListener(Action relatedAction) {
            mRelatedAction = relatedAction;
        }

        @Override
        public <T> void propertyChange(UIElement action, Property<T> property, T oldValue, T newValue) {
            if (Action.PARAMETER.equals(property)) {
                // The parameter is copied before ENABLED is set, so the veto listener on the
                // related action sees the new parameter when it checks for null.
                mRelatedAction.setProperty(Action.PARAMETER, newValue);
                mRelatedAction.setProperty(AbstractAction.ENABLED, isEnabled(newValue));
            }
        }

        /**
         * Enabled for a non-list parameter, or for a list of exactly one item. Example: null or []
         * gives false, [tab] gives true, [tab1, tab2] gives false.
         */
        private <T> boolean isEnabled(T listItemParameters) {
            boolean enabled = false;

            if (listItemParameters != null) {
                if (listItemParameters instanceof List) {
                    enabled = ((List<?>) listItemParameters).size() == 1;
                } else {
                    enabled = true;
                }
            }

            return enabled;
        }
    }

    /**
     * Creates a font family action parameter listener allowing additional font family values.
     */
    protected static class FontFamilyParameterChangeListener implements PropertyChangeListener {

        /**
         * Per-instance state, which is why each font action gets its own listener instance.
         */
        private String mAdded = null;

        @SuppressWarnings("cast")
        @Override
        public <T> void propertyChange(UIElement action, Property<T> property, T oldValue, T newValue) {
            // Only a non-null parameter is handled. It is compared with each entry's property
            // name, so it is expected to be a font family name string, and the cast before addFont
            // relies on that.
            if (Action.PARAMETER.equals(property) && newValue != null) {
                List<Object> values = action.getProperty(Action.VALUES);

                if (values != null) {
                    for (Object value : values) {
                        // Every entry of VALUES must be a UIPropertyValue; any other element type
                        // throws ClassCastException here.
                        UIPropertyValue propertyValue = (UIPropertyValue) value;

                        if (newValue.equals(propertyValue.getPropertyName())) {
                            // A match on the font this listener added itself leaves the list
                            // unchanged, so the added entry stays selectable while it is selected.
                            if (!newValue.equals(mAdded)) {
                                // The selected font is listed, so a previously added font is no longer needed
                                action.setProperty(Action.VALUES, removeAddedFont(values));
                            }
                            return;
                        }
                    }

                    // Reached only when no listed entry matches the selected family. After this
                    // call mAdded refers to this family only.
                    action.setProperty(Action.VALUES, addFont(values, (String) newValue));
                }
            }
        }

        /**
         * Removes a previously added value that was not part of the original values list.
         *
         * @param values the values list
         * @return the resulting new values list
         */
        @SuppressWarnings("cast")
        private List<Object> removeAddedFont(List<Object> values) {
            if (mAdded != null) {
                List<Object> newValues = new ArrayList<>();

                for (Object value : values) {
                    String name = ((UIPropertyValue) value).getPropertyName();

                    if (!mAdded.equals(name)) {
                        // Rebuilt entries keep only the name: each remaining original entry
                        // becomes a DefaultUIPropertyValue whose name, value and text are that
                        // name.
                        newValues.add(new DefaultUIPropertyValue(name));
                    }
                }

                // Cleared so the next unlisted font is tracked on its own.
                mAdded = null;

                return newValues;
            } else {
                return values;
            }
        }

        /**
         * Adds a missing font family value to the values list.
         *
         * @param values the original values list
         * @param family the new font family value
         * @return the augmented new values list
         */
        private List<Object> addFont(List<Object> values, String family) {
            // Returns a new list instead of modifying the one held by the action, so the old list
            // is left as it was.
            List<Object> newValues = new ArrayList<>();
            newValues.addAll(removeAddedFont(values));
            mAdded = family;
            newValues.add(new DefaultUIPropertyValue(family));

            return newValues;
        }
    }

    /**
     * An UI property value that provides a default implementation for particular methods.
     */
    public static class DefaultUIPropertyValue extends AbstractUIPropertyValue {

        private final String mValue;

        /**
         * Creates a new instance using the given arguments.
         *
         * @param value the property value
         */
        public DefaultUIPropertyValue(final String value) {
            mValue = value;
        }

        @Override
        public String getPropertyName() {
            // Name, value and display text are all the same string.
            return mValue;
        }

        @Override
        public Object getPropertyValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

}
