package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.DialogCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider for creating several dialog UIs using the entities and actions configured for the document editor.
 */
public class DialogUIProvider extends ActionBasedUI {

    /**
     * Cache of built dialogs, one per code. Keyed by Enum rather than DialogCode so subclasses can
     * store dialogs under their own code enums through addDialogUI.
     */
    private final Map<Enum, DialogUI> mDialogs = new HashMap<Enum, DialogUI>();
    private final ActionHandler<ActionCode> mHandler;
    private final I18N mI18n;

    /**
     * Identifies the kinds of info dialogs
     */
    public enum InfoDialogs {
        STRING_NOT_FOUND, COPY_CUT_PASTE, NO_MISSPELLED
    }

    public DialogUIProvider(UIActionManager actionManager, ActionHandler<ActionCode> handler, I18N i18n) {
        super(actionManager);

        mHandler = handler;
        mI18n = i18n;
    }

    protected ActionHandler<ActionCode> getActionHandler() {
        return mHandler;
    }

    protected I18N getI18N() {
        return mI18n;
    }

    /**
     * Returns the dialog for the given dialog code. If the dialog was already created,
     * the cached dialog will be returned.
     *
     * @param code the dialog code
     * @param parameter the optional parameter for customizing the dialog properties
     * @param params optional string parameters for string formatting of the dialog message properties
     * @return the dialog for the given code
     * @see #createDialogUI(Enum, Object, String...)
     */
    public DialogUI getDialog(Enum code, Object parameter, String... params) {

        // Dialogs are looked up by code alone. A cached dialog keeps the title, message, status
        // and icon from its first creation, and later params are ignored here; callers that need a
        // new message must call updateMessage.
        DialogUI dialog = mDialogs.get(code);
        if (dialog == null) {
            // May return null for an unhandled code. Null is never cached, so each later call
            // retries creation.
            dialog = createDialogUI(code, parameter, params);
            if (dialog != null) {
                addDialogUI(code, dialog);
            }

        } else if (parameter != null) {
            // update the parameter of the cached dialog
            dialog.setProperty(DialogUI.PARAMETER, parameter);
        }

        return dialog;
    }

    /**
     * Creates and returns the dialog UI for the given dialog code.
     *
     * @param code the dialog code
     * @param parameter the optional parameter for customizing the dialog properties
     * @param params optional string parameters for string formatting of the dialog message properties
     * @return the dialog UI for the given code
     */
    protected DialogUI createDialogUI(Enum code, Object parameter, String... params) {
        // Codes of any other enum type yield null here. Subclasses override this to build their
        // own dialogs and delegate the rest to this method.
        if (code instanceof DialogCode) {
            return createDialogUI((DialogCode) code, parameter, params);
        }

        return null;
    }

    /**
     * Adds the given dialog UI to the cache.
     *
     * @param code the dialog code
     * @param dialog the dialog to add
     */
    protected void addDialogUI(Enum code, DialogUI dialog) {
        // Replaces any dialog already stored under the same code, so later getDialog calls return
        // the new instance.
        mDialogs.put(code, dialog);
    }

    private DialogUI createDialogUI(DialogCode code, Object parameter, String... params) {

        DialogUI dialog = null;

        // Codes without a case fall to default and return null, which getDialog leaves uncached.
        switch (code) {
        case INFO:
            dialog = createInfoDialog(parameter, params);
            break;

        case ERROR:
            dialog = createErrorDialog(parameter);
            break;

        case CONTENTHUB_AUTH_ERROR:
            dialog = createContentHubAuthErrorDialog(parameter);
            break;

        case HTML_ERROR:
            dialog = createHTMLErrorDialog(parameter);
            break;

        case LOGIN:
            dialog = createLoginDialog();
            break;

        case FIND_REPLACE:
            dialog = createFindReplaceDialog(parameter);
            break;

        case SAVE:
            dialog = createSaveDialog(parameter);
            break;

        case SAVE_AS:
            createConfirmReplaceDialog(parameter);

            dialog = createSaveAsDialog(parameter);
            break;

        case CONFIRM_REPLACE:
            dialog = createConfirmReplaceDialog(parameter);
            break;

        case CONFIRM_DELETE:
            dialog = createConfirmDeleteDocumentDialog(parameter);
            break;

        case CONCURRENT_MODIFICATION:
            dialog = createConcurrentModificationDialog(parameter);
            break;

        case INSERT_ATTACHMENT:
            dialog = createInsertAttachmentDialog(parameter);
            break;

        case INSERT_IMAGE:
            dialog = createInsertImageDialog();
            break;

        case INSERT_SYMBOL:
            dialog = createInsertSymbolDialog(parameter);
            break;

        case INSERT_DATA:
            dialog = createInsertDataDialog(parameter);
            break;

        case SELECT_DATA:
            dialog = createSelectDataDialog(parameter);
            break;

        case INSERT_DOCUMENT_PART:
            dialog = createInsertDocumentPartDialog(parameter);
            break;

        case INSERT_TABLE:
            dialog = createInsertTableDialog(parameter);
            break;

        case ACCESSIBILITY:
            dialog = createAccessibilityDialog();
            break;

        case SHORTCUT:
            dialog = createShortcutDialog(parameter, params);
            break;

        case SPELLCHECK:
            dialog = createSpellCheckDialog(parameter, params);
            break;

        // Both favourites codes share one builder. The code is passed through so property lookups
        // and the Yes/No button parameters use the specific code.
        case CONFIRM_DELETE_FAVOURITES:
        case CONFIRM_DELETE_FAVOURITES_FOLDER:
            dialog = createConfirmDeleteFavourites(code, parameter, params);
            break;

        default:
            break;
        }

        return dialog;
    }

    /**
     * A modal Yes/No confirmation. Its message comes only from the code and parameter lookups.
     */
    private DialogUI createConfirmDeleteFavourites(DialogCode code, Object parameter, String[] params) {
        DialogUI dialog = createYesNoDialog(code, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        return dialog;
    }

    /**
     * Sets the message properties for the given dialog UI.
     *
     * @param dialog the dialog on which to set the message properties
     * @param parameter an optional parameter
     * @param params optional string parameters for replacing the parameter placeholders of the message
     */
    public void updateMessage(DialogUI dialog, Object parameter, String... params) {
        // Recomputes the message from the dialog's own code. This is the way to refresh a cached
        // dialog, because getDialog never rebuilds the message.
        String message = getDialogMessage(dialog, parameter, params);

        dialog.setProperty(DialogUI.MESSAGE, message);
    }

    /**
     * Returns the message property for the given dialog UI.
     *
     * @param dialog the dialog for which to return the message property
     * @param parameter an optional parameter
     * @param params optional string parameters for replacing the parameter placeholders of the message
     * @return the message property value
     */
    protected String getDialogMessage(DialogUI dialog, Object parameter, String... params) {
        // Uses the same parameter-first, code-only-fallback lookup as createDialog.
        return getParametrizedDialogProperty(mI18n, dialog.getCode(), parameter, DialogUI.MESSAGE, params);
    }

    private DialogUI createFindReplaceDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.FIND_REPLACE, parameter);

        // Non-modal, so the editor stays usable while the find/replace dialog is open.
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);
        dialog.add(getAction(mHandler, ActionCode.FIND_TEXT, null, mI18n, AbstractAction.Role.TEXTFIELD_SINGLE_LINE));
        dialog.add(getAction(mHandler, ActionCode.REPLACE_TEXT, null, mI18n, AbstractAction.Role.TEXTFIELD_SINGLE_LINE));

        dialog.add(getAction(mHandler, ActionCode.FIND_CASE_SENSITIVE, null, mI18n, AbstractAction.Role.CHECKBOX));
        dialog.add(getAction(mHandler, ActionCode.FIND_WHOLE_WORD, null, mI18n, AbstractAction.Role.CHECKBOX));
        Action wrapSearch = getAction(mHandler, ActionCode.WRAP_SEARCH, null, mI18n, AbstractAction.Role.CHECKBOX);
        // Wrap search starts out selected. The other checkboxes keep whatever default the action
        // has.
        wrapSearch.setProperty(Action.SELECTED, Boolean.valueOf(true));
        dialog.add(wrapSearch);

        Action action = getAction(mHandler, ActionCode.SEARCH_DIRECTION, null, mI18n, AbstractAction.Role.TOGGLE);
        // The toggle carries exactly two values, true and false, each with its own localized name.
        action.setProperty(Action.VALUES, createSearchDirectionValues(mI18n));
        dialog.add(action);

        dialog.add(getAction(mHandler, ActionCode.OPTIONS, null, mI18n, AbstractAction.Role.BUTTON));

        dialog.add(getAction(mHandler, ActionCode.FIND, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.REPLACE, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.REPLACE_ALL, null, mI18n, AbstractAction.Role.BUTTON));

        return dialog;
    }

    /**
     * Builds a two-element list in fixed order: true first, then false. Each label is looked up
     * under SEARCH_DIRECTION with the same boolean that becomes the value.
     */
    private List<Object> createSearchDirectionValues(I18N i18n) {
        List<Object> values = new ArrayList<Object>();

        values.add(new LocalizedUIPropertyValue(i18n.getPropertyValueProperty(DocumentEditorUI.Properties.SEARCH_DIRECTION,
                Boolean.valueOf(true), LocalizedUIPropertyValue.NAME), Boolean.valueOf(true)));
        values.add(new LocalizedUIPropertyValue(i18n.getPropertyValueProperty(DocumentEditorUI.Properties.SEARCH_DIRECTION,
                Boolean.valueOf(false), LocalizedUIPropertyValue.NAME), Boolean.valueOf(false)));

        return values;
    }

    private DialogUI createInfoDialog(Object parameter, String... params) {
        DialogUI dialog = createDialog(DialogCode.INFO, parameter, params);

        // assignToDialog sets the action parameter to INFO, so the handler can tell which dialog
        // the OK came from.
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.INFO));
        return dialog;
    }

    private DialogUI createInsertTableDialog(Object parameter, String... params) {
        // Title, message, status and icon are resolved with no parameter, so only code-level
        // properties apply.
        DialogUI dialog = createDialog(DialogCode.INSERT_TABLE, null);

        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE, Action.ANY_PARAMETER, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_COLS_NUMBER, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_ROWS_NUMBER, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_HEADERS_NUMBER, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_FOOTERS_NUMBER, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_WITHOUT_BORDERS, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_WITHOUT_PADDING, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.INSERT_TABLE_DIALOG_BUTTON, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n), DialogCode.INSERT_TABLE));

        return dialog;
    }

    /**
     * Creates and returns a new dialog for the application hotkeys.
     *
     * @param parameter an optional parameter
     * @param params optional string parameters for replacing the parameter placeholders of property values
     * @return the new dialog
     */
    protected DialogUI createShortcutDialog(Object parameter, String... params) {
        // Message placeholders such as {0} are filled from params at creation. Because the dialog
        // is cached, later params only take effect through updateMessage.
        DialogUI dialog = createDialog(DialogCode.SHORTCUT, parameter, params);

        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CLOSE, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.SHORTCUT));
        return dialog;
    }

    private DialogUI createSpellCheckDialog(Object parameter, String... params) {
        DialogUI dialog = createDialog(DialogCode.SPELLCHECK, parameter, params);

        // Non-modal, so the user can keep editing between spell check steps.
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);
        dialog.add(getAction(mHandler, ActionCode.FIND, null, mI18n, AbstractAction.Role.BUTTON));
        // FIND_MISSPELLED is added twice, and the two entries differ only in the boolean argument
        // true or false.
        dialog.add(getAction(mHandler, ActionCode.FIND_MISSPELLED, Boolean.valueOf(true), mI18n,
                AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.FIND_MISSPELLED, Boolean.valueOf(false), mI18n,
                AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.CORRECT_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.CORRECT_ALL_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.IGNORE_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.IGNORE_ALL_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));

        return dialog;
    }

    /**
     * Creates and returns a new error dialog.
     *
     * @param parameter an optional parameter
     * @return the new error dialog
     */
    protected DialogUI createErrorDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.ERROR, parameter);

        // Modal, with a details button plus an OK tied to ERROR.
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);

        dialog.add(getAction(mHandler, ActionCode.DIALOG_DETAILS, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.ERROR));
        return dialog;
    }

    /**
     * Creates and returns a new error dialog for content hub authentication errors.
     *
     * @param parameter an optional parameter
     * @return the new error dialog
     */
    protected DialogUI createContentHubAuthErrorDialog(Object parameter) {
        // No buttons are added. The dialog carries only the looked-up properties and the
        // parameter.
        DialogUI dialog = createDialog(DialogCode.CONTENTHUB_AUTH_ERROR, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);

        return dialog;
    }

    /**
     * Creates and returns a new error dialog for html server errors.
     *
     * @param parameter an optional parameter
     * @return the new error dialog
     */
    protected DialogUI createHTMLErrorDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.HTML_ERROR, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_DETAILS, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.HTML_ERROR));
        return dialog;
    }

    private DialogUI createLoginDialog() {
        DialogUI dialog = createDialog(DialogCode.LOGIN, null);

        // Non-modal, but neither closable nor resizable. It can only be left through the login or
        // reset actions.
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);
        dialog.setProperty(DialogUI.CLOSABLE, Boolean.FALSE);
        dialog.setProperty(DialogUI.RESIZABLE, Boolean.FALSE);

        dialog.add(getAction(mHandler, ActionCode.DIALOG_BTN_LOGIN, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_RESET, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.LOGIN));

        return dialog;
    }

    private DialogUI createSaveDialog(Object parameter) {
        // Yes, No and Cancel are added first, followed by the save and close document actions.
        DialogUI dialog = createYesNoCancelDialog(DialogCode.SAVE, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_CLOSE, null, mI18n));

        // Hands this provider's action manager to the dialog. No other dialog built here receives
        // one.
        dialog.setActionManager(getActionManager());
        return dialog;
    }

    private DialogUI createSaveAsDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.SAVE_AS, null);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE_AS_NAME, null, mI18n,
                AbstractAction.Role.TEXTFIELD_SINGLE_LINE));
        // Save-as and cancel are tied to SAVE_AS, so the handler can tell these buttons from the
        // same action codes used in other dialogs.
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_BTN_SAVE_AS, null, mI18n), DialogCode.SAVE_AS));

        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n), DialogCode.SAVE_AS));
        return dialog;
    }

    private DialogUI createConfirmReplaceDialog(Object parameter) {
        DialogUI dialog = createYesNoDialog(DialogCode.CONFIRM_REPLACE, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        // Besides Yes and No, this dialog also carries DIALOG_BTN_SAVE_AS, tied to CONFIRM_REPLACE
        // rather than SAVE_AS.
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_BTN_SAVE_AS, null, mI18n),
                DialogCode.CONFIRM_REPLACE));
        return dialog;
    }

    private DialogUI createConfirmDeleteDocumentDialog(Object parameter) {
        DialogUI dialog = createYesNoDialog(DialogCode.CONFIRM_DELETE, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        return dialog;
    }

    private DialogUI createConcurrentModificationDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.CONCURRENT_MODIFICATION, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        // Not closable, so the user has to choose one of the close, open, save, save-as or cancel
        // actions.
        dialog.setProperty(DialogUI.CLOSABLE, Boolean.FALSE);

        // The document actions receive CONCURRENT_MODIFICATION as their argument, which separates
        // them from the same codes in the save dialog.
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_CLOSE, DialogCode.CONCURRENT_MODIFICATION, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_OPEN, DialogCode.CONCURRENT_MODIFICATION, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE, DialogCode.CONCURRENT_MODIFICATION, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE_AS, Action.ANY_PARAMETER, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n),
                DialogCode.CONCURRENT_MODIFICATION));

        return dialog;
    }

    private DialogUI createInsertImageDialog() {
        return createUploadDialog(DialogCode.INSERT_IMAGE, ActionCode.INSERT_IMAGE);
    }

    private DialogUI createInsertAttachmentDialog(Object parameter) {
        DialogUI dialog = createUploadDialog(DialogCode.INSERT_ATTACHMENT, ActionCode.INSERT_ATTACHMENT);
        // Set directly, even when null, because createUploadDialog always builds the dialog
        // without a parameter.
        dialog.setProperty(DialogUI.PARAMETER, parameter);
        return dialog;
    }

    /**
     * Shared by the image and attachment dialogs. Reset and submit are tied to the given dialog
     * code so one handler can serve both.
     */
    private DialogUI createUploadDialog(DialogCode dialogCode, ActionCode actionCode) {
        DialogUI dialog = createDialog(dialogCode, null);

        dialog.add(getAction(mHandler, actionCode, Action.ANY_PARAMETER, mI18n));
        dialog.add(getAction(mHandler, ActionCode.FILE_UPLOAD, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_RESET, null, mI18n), dialogCode));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_SUBMIT, null, mI18n), dialogCode));

        return dialog;
    }

    private DialogUI createInsertSymbolDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.INSERT_SYMBOL, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_BTN_INSERT_SYMBOL, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.INSERT_SYMBOL));

        return dialog;
    }

    private DialogUI createInsertDataDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.INSERT_DATA, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_BTN_INSERT_DATA, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.INSERT_DATA));

        return dialog;
    }

    private DialogUI createSelectDataDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.SELECT_DATA, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.SELECT_DATA));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.SELECT_DATA));
        return dialog;
    }

    private DialogUI createInsertDocumentPartDialog(Object parameter) {
        DialogUI dialog = createDialog(DialogCode.INSERT_DOCUMENT_PART, parameter);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.INSERT_DOCUMENT_PART));
        dialog.add(getAction(mHandler, ActionCode.INSERT_DOCUMENT_PART, Action.ANY_PARAMETER, mI18n));

        return dialog;
    }

    private DialogUI createAccessibilityDialog() {
        DialogUI dialog = createDialog(DialogCode.ACCESSIBILITY, null);

        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);

        dialog.add(getAction(mHandler, ActionCode.TOGGLE_SCREEN_READER_SUPPORT, null, mI18n,
                AbstractAction.Role.CHECKBOX));
        dialog.add(getAction(mHandler, ActionCode.TOGGLE_BRAILLE_SUPPORT, null, mI18n, AbstractAction.Role.CHECKBOX));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON),
                DialogCode.ACCESSIBILITY));

        return dialog;
    }

    /**
     * Both buttons are tied to the given code, so one handler can tell which confirmation was
     * answered.
     */
    private DialogUI createYesNoDialog(DialogCode code, Object parameter) {
        DialogUI dialog = createDialog(code, parameter);

        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_YES, null, mI18n, AbstractAction.Role.BUTTON),
                code));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_NO, null, mI18n, AbstractAction.Role.BUTTON),
                code));
        return dialog;
    }

    private DialogUI createYesNoCancelDialog(DialogCode code, Object parameter) {
        DialogUI dialog = createYesNoDialog(code, parameter);

        // Cancel is added after Yes and No, keeping button order Yes, No, Cancel.
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON),
                code));
        return dialog;
    }

    private DialogUI createDialog(Enum code, Object parameter, String... params) {
        return createDialog(code, parameter, mI18n, params);
    }

    /**
     * Creates a new dialog instance for the given dialog code and sets the following dialog properties:
     * <ul>
     * <li>title</li>
     * <li>message</li>
     * <li>status</li>
     * <li>icon</li>
     * <li>parameter, if it was not <code>null</code></li>
     * </ul>
     * The dialog properties will be evaluated using the given internationalization.
     *
     * @param code the dialog code
     * @param parameter the optional parameter for customizing the dialog properties
     * @param i18n the internationalization used to determine the properties
     * @param params optional string parameters which can be referenced inside property values as parameter
     *            placeholders (e.g. <code>{0}</code>)
     * @return the newly created dialog
     */
    protected DialogUI createDialog(Enum code, Object parameter, I18N i18n, String... params) {
        // Only the message receives params for placeholder replacement. Title, status and icon are
        // resolved without them.
        DialogUI dialog = new DialogUI(code);

        dialog.setProperty(UIElementContainer.TITLE,
                getParametrizedDialogProperty(i18n, code, parameter, UIElementContainer.TITLE));
        dialog.setProperty(DialogUI.MESSAGE,
                getParametrizedDialogProperty(i18n, code, parameter, DialogUI.MESSAGE, params));
        dialog.setProperty(DialogUI.STATUS, getParametrizedDialogProperty(i18n, code, parameter, DialogUI.STATUS));
        dialog.setProperty(DialogUI.ICON, getParametrizedDialogProperty(i18n, code, parameter, DialogUI.ICON));
        // The parameter is stored only when non-null, so it is absent on dialogs created without
        // one.
        if (parameter != null) {
            dialog.setProperty(DialogUI.PARAMETER, parameter);
        }

        return dialog;
    }

    /**
     * Returns the given dialog property from the given internationalization depending on the given dialog code and
     * parameter.
     *
     * @param i18n the internationalization used to determine the properties
     * @param code the dialog code
     * @param parameter the optional parameter for customizing the property value
     * @param property the property for which to lookup the value
     * @param params optional string parameters which can be referenced inside property values as parameter
     *            placeholders (e.g. <code>{0}</code>)
     * @return the parametrized dialog property value
     */
    protected String getParametrizedDialogProperty(I18N i18n, Enum code, Object parameter, UIElement.Property property,
            String... params) {
        // Tries the parameter-specific value first, then falls back to the code-only value. For
        // example, with parameter X and no entry for X, the plain entry for the code is used. The
        // result is null when neither exists.
        String result = i18n.getDialogProperty(code, parameter, property, params);
        if (result == null && parameter != null) {
            result = i18n.getDialogProperty(code, null, property, params);
        }
        return result;
    }

    /**
     * Assigns the given action to the dialog identified by the given dialog code.
     *
     * @param action the action to assign to a dialog
     * @param code the dialog code
     * @return the action with the assigned dialog parameter
     */
    protected static Action assignToDialog(Action action, Enum code) {
        // Overwrites any parameter already on the action and returns the same instance so calls
        // can be nested.
        action.setProperty(Action.PARAMETER, code, false);
        return action;
    }

    /**
     * Returns the action for the given action code, result and parameter.
     * <p>
     * If a null result was provided, the result will be created by {@link #initDialogAction(Enum, Object)}.
     *
     * @param code the action code for which to return the action
     * @param result the result to set on the action
     * @param parameter the parameter for processing the action
     * @return the UI node for the given action
     */
    @Override
    protected Action getAction(Enum code, Object result, Object parameter) {
        // A null result is replaced by a button-role action from initDialogAction before
        // delegating.
        if (result == null) {
            result = initDialogAction(code, parameter);
        }

        return super.getAction(code, result, parameter);
    }

    /**
     * Initializes and returns an action with the given code. The default implementation returns an action with the
     * button role.
     *
     * @param code the action code
     * @param parameter the action parameter
     * @return the action created for the given action code
     */
    protected Action initDialogAction(Enum code, Object parameter) {
        // Always builds a button-role action with this provider's handler and i18n, passing null
        // as the third argument.
        return initAction(mHandler, code, null, mI18n, AbstractAction.Role.BUTTON);
    }
}
