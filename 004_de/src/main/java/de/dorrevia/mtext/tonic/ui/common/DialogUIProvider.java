/*
 * Builds and caches dialog descriptions for the editor UI, each a DialogUI that carries localized
 * texts plus the actions it shows. getDialog is the entry point: on the first request for a code
 * it dispatches through createDialogUI to a builder for that DialogCode and keeps the result in a
 * per-code cache, while later requests reuse the cached dialog and only refresh its parameter.
 * Every builder starts from createDialog, which fills title, message, status and icon via the I18N
 * lookup with a fallback to the parameterless text, then adds actions obtained from the shared
 * action handler. Buttons that belong to a dialog are tagged with its code through assignToDialog.
 */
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

public class DialogUIProvider extends ActionBasedUI
{
    /**
     * Cache of built dialogs keyed by their code, so each code maps to at most one DialogUI for
     * the life of this provider; null results are never stored.
     */
    private final Map<Enum, DialogUI> mDialogs = new HashMap<Enum, DialogUI>();
    private final ActionHandler<ActionCode> mHandler;
    private final I18N mI18n;

    /**
     * The handler and I18N given here are used by every action and text lookup below, so both must
     * be set before any dialog is requested.
     */
    public DialogUIProvider(UIActionManager actionManager, ActionHandler<ActionCode> handler, I18N i18n)
    {
        super(actionManager);
        mHandler = handler;
        mI18n = i18n;
    }

    protected ActionHandler<ActionCode> getActionHandler()
    {
        return mHandler;
    }

    protected I18N getI18N()
    {
        return mI18n;
    }

    /**
     * Returns the cached dialog for the code or builds it on first use. On a cache hit only a
     * non-null parameter is applied; params and the localized title, message, status and icon are
     * not recomputed, so callers that need a new message must call updateMessage. A null parameter
     * on a hit keeps the previous one.
     */
    public DialogUI getDialog(Enum code, Object parameter, String ...params)
    {
        DialogUI dialog = mDialogs.get(code);
        if (dialog == null)
        {
            // When the builder returns null, for an unknown code or a non-DialogCode enum, nothing
            // is cached, so the next request tries to build it again.
            dialog = createDialogUI(code, parameter, params);
            if (dialog != null)
                addDialogUI(code, dialog);
        }
        else if (parameter != null)
            dialog.setProperty(DialogUI.PARAMETER, parameter);

        return dialog;
    }

    /**
     * Hook for subclasses to support other enum codes; the base version builds only DialogCode
     * values and returns null for any other enum.
     */
    protected DialogUI createDialogUI(Enum code, Object parameter, String ...params)
    {
        if (code instanceof DialogCode)
            return createDialogUI((DialogCode)code, parameter, params);
        return null;
    }

    protected void addDialogUI(Enum code, DialogUI dialog)
    {
        mDialogs.put(code, dialog);
    }

    /**
     * Maps each DialogCode to its builder. Only INFO, SHORTCUT, SPELLCHECK and the two favourites
     * codes pass params on to the builder; the others ignore them.
     */
    private DialogUI createDialogUI(DialogCode code, Object parameter, String ...params)
    {
        DialogUI dialog = null;
        switch (code)
        {
        case INFO:
            dialog = createInfoDialog(parameter, params);
            break;

        case ERROR:
            dialog = createErrorDialog(parameter);
            break;

        case HTML_ERROR:
            dialog = createHTMLErrorDialog(parameter);
            break;

        case FIND_REPLACE:
            dialog = createFindReplaceDialog(parameter);
            break;

        case LOGIN:
            dialog = createLoginDialog();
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

        case CONFIRM_DELETE:
            dialog = createConfirmDeleteDocumentDialog(parameter);
            break;

        case ACCESSIBILITY:
            dialog = createAccessibilityDialog();
            break;

        case SHORTCUT:
            dialog = createShortcutDialog(parameter, params);
            break;

        case CONFIRM_DELETE_FAVOURITES:
        case CONFIRM_DELETE_FAVOURITES_FOLDER:
            // One builder serves both favourites codes; the code is passed through so texts are
            // looked up for the specific code.
            dialog = createConfirmDeleteFavourites(code, parameter, params);
            break;

        case SPELLCHECK:
            dialog = createSpellCheckDialog(parameter, params);
            break;
        
        case CONTENTHUB_AUTH_ERROR:
            dialog = createContentHubAuthErrorDialog(parameter);
            break;

        // Codes without a case leave dialog null, which getDialog then does not cache.
        default:
            break;
        }
        return dialog;
    }

    /**
     * Yes/No confirmation made modal; params is accepted but not read here.
     */
    private DialogUI createConfirmDeleteFavourites(DialogCode code, Object parameter, String[] params)
    {
        DialogUI dialog = createYesNoDialog(code, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        return dialog;
    }

    /**
     * Recomputes and replaces only the MESSAGE of an already built dialog, which is the way to get
     * new params into a cached one, for example a different count after the dialog was first
     * shown.
     */
    public void updateMessage(DialogUI dialog, Object parameter, String ...params)
    {
        String message = getDialogMessage(dialog, parameter, params);
        dialog.setProperty(DialogUI.MESSAGE, message);
    }

    /**
     * Uses the dialog's own code, so the lookup matches the texts createDialog used when the
     * dialog was built.
     */
    protected String getDialogMessage(DialogUI dialog, Object parameter, String ...params)
    {
        return getParametrizedDialogProperty(mI18n, dialog.getCode(), parameter, DialogUI.MESSAGE, params);
    }

    /**
     * Non-modal so the user can keep editing while it is open. Two single-line text fields, three
     * checkboxes, a direction toggle and four buttons are added in this order.
     */
    private DialogUI createFindReplaceDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.FIND_REPLACE, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);

        dialog.add(getAction(mHandler, ActionCode.FIND_TEXT, null, mI18n, AbstractAction.Role.TEXTFIELD_SINGLE_LINE));
        dialog.add(getAction(mHandler, ActionCode.REPLACE_TEXT, null, mI18n, AbstractAction.Role.TEXTFIELD_SINGLE_LINE));
        dialog.add(getAction(mHandler, ActionCode.FIND_CASE_SENSITIVE, null, mI18n, AbstractAction.Role.CHECKBOX));
        dialog.add(getAction(mHandler, ActionCode.FIND_WHOLE_WORD, null, mI18n, AbstractAction.Role.CHECKBOX));
        // Wrap-around search starts selected; the other checkboxes keep whatever state getAction
        // gives them.
        Action wrapSearch = getAction(mHandler, ActionCode.WRAP_SEARCH, null, mI18n, AbstractAction.Role.CHECKBOX);
        wrapSearch.setProperty(Action.SELECTED, true);
        dialog.add(wrapSearch);

        Action action = getAction(mHandler, ActionCode.SEARCH_DIRECTION, null, mI18n, AbstractAction.Role.TOGGLE);
        // The toggle's VALUES are the two booleans from createSearchDirectionValues, each with its
        // localized name.
        action.setProperty(Action.VALUES, createSearchDirectionValues(mI18n));
        dialog.add(action);

        dialog.add(getAction(mHandler, ActionCode.OPTIONS, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.FIND, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.REPLACE, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.REPLACE_ALL, null, mI18n, AbstractAction.Role.BUTTON));

        return dialog;
    }

    /**
     * Returns two entries in fixed order, true first and then false, each pairing the boolean with
     * the localized NAME that I18N gives for that SEARCH_DIRECTION value.
     */
    private List<Object> createSearchDirectionValues(I18N i18n)
    {
        List<Object> values = new ArrayList<Object>();
        values.add(new LocalizedUIPropertyValue(
            i18n.getPropertyValueProperty(DocumentEditorUI.Properties.SEARCH_DIRECTION, true, LocalizedUIPropertyValue.NAME), true));
        values.add(new LocalizedUIPropertyValue(
            i18n.getPropertyValueProperty(DocumentEditorUI.Properties.SEARCH_DIRECTION, false, LocalizedUIPropertyValue.NAME), false));
        return values;
    }

    /**
     * Only the INFO dialog forwards params into the message; its single OK button is tagged with
     * INFO.
     */
    private DialogUI createInfoDialog(Object parameter, String ...params)
    {
        DialogUI dialog = createDialog(DialogCode.INFO, parameter, params);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.INFO));
        return dialog;
    }

    /**
     * Both parameter and params are ignored: createDialog gets null, so texts come from the
     * parameterless lookup and no PARAMETER is set. The INSERT_TABLE action is requested with
     * ANY_PARAMETER, and the row, column, header, footer and border or padding options are
     * requested without a role.
     */
    private DialogUI createInsertTableDialog(Object parameter, String ...params)
    {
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
     * Like INFO, forwards params into the message; it has only a close button tagged with
     * SHORTCUT.
     */
    protected DialogUI createShortcutDialog(Object parameter, String ...params)
    {
        DialogUI dialog = createDialog(DialogCode.SHORTCUT, parameter, params);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CLOSE, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.SHORTCUT));
        return dialog;
    }

    /**
     * Non-modal. FIND_MISSPELLED is added twice, once with parameter true and once with false,
     * giving two buttons of the same action code that differ only in their parameter.
     */
    private DialogUI createSpellCheckDialog(Object parameter, String ...params)
    {
        DialogUI dialog = createDialog(DialogCode.SPELLCHECK, parameter, params);
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);

        dialog.add(getAction(mHandler, ActionCode.FIND, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.FIND_MISSPELLED, true, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.FIND_MISSPELLED, false, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.CORRECT_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.CORRECT_ALL_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.IGNORE_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(getAction(mHandler, ActionCode.IGNORE_ALL_MISSPELLED, null, mI18n, AbstractAction.Role.BUTTON));
        return dialog;
    }

    /**
     * Modal error dialog with a details button and an OK button tagged with ERROR; the details
     * action is not tagged.
     */
    protected DialogUI createErrorDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.ERROR, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_DETAILS, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.ERROR));
        return dialog;
    }
    
    /**
     * Modal but with no actions added here, so any buttons it shows must come from elsewhere.
     */
    protected DialogUI createContentHubAuthErrorDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.CONTENTHUB_AUTH_ERROR, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        return dialog;
    }

    /**
     * Same layout as createErrorDialog, except that the OK button is tagged with HTML_ERROR so the
     * two can be told apart.
     */
    protected DialogUI createHTMLErrorDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.HTML_ERROR, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_DETAILS, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.HTML_ERROR));
        return dialog;
    }

    /**
     * Non-modal, yet neither closable nor resizable, so it is left through its own login or reset
     * actions; the reset button is tagged with LOGIN.
     */
    private DialogUI createLoginDialog()
    {
        DialogUI dialog = createDialog(DialogCode.LOGIN, null);
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);
        dialog.setProperty(DialogUI.CLOSABLE, Boolean.FALSE);
        dialog.setProperty(DialogUI.RESIZABLE, Boolean.FALSE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_BTN_LOGIN, null, mI18n, AbstractAction.Role.BUTTON));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_RESET, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.LOGIN));
        return dialog;
    }

    /**
     * Yes/No/Cancel dialog that also carries the save and close document actions; it is the only
     * dialog here that receives the action manager.
     */
    private DialogUI createSaveDialog(Object parameter)
    {
        DialogUI dialog = createYesNoCancelDialog(DialogCode.SAVE, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE, null, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_CLOSE, null, mI18n));
        dialog.setActionManager(getActionManager());
        return dialog;
    }

    /**
     * Passes null instead of the parameter, so title and message use the parameterless texts and
     * PARAMETER is not set. The file name is entered in a single-line text field.
     */
    private DialogUI createSaveAsDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.SAVE_AS, null);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);

        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE_AS_NAME, null, mI18n, AbstractAction.Role.TEXTFIELD_SINGLE_LINE));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_BTN_SAVE_AS, null, mI18n), DialogCode.SAVE_AS));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n), DialogCode.SAVE_AS));
        return dialog;
    }

    /**
     * Besides Yes and No it holds the save-as button, tagged with CONFIRM_REPLACE rather than
     * SAVE_AS.
     */
    private DialogUI createConfirmReplaceDialog(Object parameter)
    {
        DialogUI dialog = createYesNoDialog(DialogCode.CONFIRM_REPLACE, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_BTN_SAVE_AS, null, mI18n), DialogCode.CONFIRM_REPLACE));
        return dialog;
    }

    private DialogUI createConfirmDeleteDocumentDialog(Object parameter)
    {
        DialogUI dialog = createYesNoDialog(DialogCode.CONFIRM_DELETE, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        return dialog;
    }

    /**
     * Modal and not closable, so the user must choose one of the actions. Close, open and save
     * receive CONCURRENT_MODIFICATION as their parameter, while save-as uses ANY_PARAMETER.
     */
    private DialogUI createConcurrentModificationDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.CONCURRENT_MODIFICATION, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.setProperty(DialogUI.CLOSABLE, Boolean.FALSE);
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_CLOSE, DialogCode.CONCURRENT_MODIFICATION, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_OPEN, DialogCode.CONCURRENT_MODIFICATION, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE, DialogCode.CONCURRENT_MODIFICATION, mI18n));
        dialog.add(getAction(mHandler, ActionCode.DOCUMENT_SAVE_AS, Action.ANY_PARAMETER, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n),
            DialogCode.CONCURRENT_MODIFICATION));
        return dialog;
    }

    /**
     * The parameter is not read; the image upload dialog is built purely from the two codes.
     */
    private DialogUI createInsertImageDialog()
    {
        return createUploadDialog(DialogCode.INSERT_IMAGE, ActionCode.INSERT_IMAGE);
    }

    /**
     * createUploadDialog builds with a null parameter, so PARAMETER is set here afterwards. Unlike
     * createDialog, this happens even when the parameter is null.
     */
    private DialogUI createInsertAttachmentDialog(Object parameter)
    {
        DialogUI dialog = createUploadDialog(DialogCode.INSERT_ATTACHMENT, ActionCode.INSERT_ATTACHMENT);
        dialog.setProperty(DialogUI.PARAMETER, parameter);
        return dialog;
    }

    /**
     * Shared upload layout: the insert action for actionCode with ANY_PARAMETER, a file upload
     * action, and reset and submit buttons tagged with dialogCode. No MODAL value is set here.
     */
    private DialogUI createUploadDialog(DialogCode dialogCode, ActionCode actionCode)
    {
        DialogUI dialog = createDialog(dialogCode, null);
        dialog.add(getAction(mHandler, actionCode, Action.ANY_PARAMETER, mI18n));
        dialog.add(getAction(mHandler, ActionCode.FILE_UPLOAD, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_RESET, null, mI18n), dialogCode));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_SUBMIT, null, mI18n), dialogCode));
        return dialog;
    }

    /**
     * Non-modal so symbols can be inserted repeatedly while editing; only cancel is tagged with
     * the dialog code.
     */
    private DialogUI createInsertSymbolDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.INSERT_SYMBOL, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.FALSE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_BTN_INSERT_SYMBOL, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.INSERT_SYMBOL));
        return dialog;
    }

    private DialogUI createInsertDataDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.INSERT_DATA, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.DIALOG_BTN_INSERT_DATA, null, mI18n));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.INSERT_DATA));
        return dialog;
    }

    /**
     * Modal selection dialog whose OK and cancel buttons are both tagged with SELECT_DATA.
     */
    private DialogUI createSelectDataDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.SELECT_DATA, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(assignToDialog(getAction(null, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.SELECT_DATA));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.SELECT_DATA));
        return dialog;
    }

    /**
     * Cancel is added before the insert action, so it precedes it in the dialog's action list.
     */
    private DialogUI createInsertDocumentPartDialog(Object parameter)
    {
        DialogUI dialog = createDialog(DialogCode.INSERT_DOCUMENT_PART, parameter);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.INSERT_DOCUMENT_PART));
        dialog.add(getAction(mHandler, ActionCode.INSERT_DOCUMENT_PART, Action.ANY_PARAMETER, mI18n));
        return dialog;
    }

    /**
     * Two checkbox actions for screen reader and braille support, plus an OK button tagged with
     * ACCESSIBILITY.
     */
    private DialogUI createAccessibilityDialog()
    {
        DialogUI dialog = createDialog(DialogCode.ACCESSIBILITY, null);
        dialog.setProperty(DialogUI.MODAL, Boolean.TRUE);
        dialog.add(getAction(mHandler, ActionCode.TOGGLE_SCREEN_READER_SUPPORT, null, mI18n, AbstractAction.Role.CHECKBOX));
        dialog.add(getAction(mHandler, ActionCode.TOGGLE_BRAILLE_SUPPORT, null, mI18n, AbstractAction.Role.CHECKBOX));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_OK, null, mI18n, AbstractAction.Role.BUTTON), DialogCode.ACCESSIBILITY));
        return dialog;
    }

    /**
     * Base for the confirmation dialogs: Yes and No buttons, both tagged with the given code and
     * added in that order.
     */
    private DialogUI createYesNoDialog(DialogCode code, Object parameter)
    {
        DialogUI dialog = createDialog(code, parameter);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_YES, null, mI18n, AbstractAction.Role.BUTTON), code));
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_NO, null, mI18n, AbstractAction.Role.BUTTON), code));
        return dialog;
    }

    /**
     * Extends the Yes/No dialog by a third cancel button tagged with the same code, giving the
     * order Yes, No, Cancel.
     */
    private DialogUI createYesNoCancelDialog(DialogCode code, Object parameter)
    {
        DialogUI dialog = createYesNoDialog(code, parameter);
        dialog.add(assignToDialog(getAction(mHandler, ActionCode.DIALOG_CANCEL, null, mI18n, AbstractAction.Role.BUTTON), code));
        return dialog;
    }

    /**
     * Convenience overload that uses the provider's own I18N.
     */
    private DialogUI createDialog(Enum code, Object parameter, String ...params)
    {
        return createDialog(code, parameter, mI18n, params);
    }

    /**
     * Builds a bare DialogUI for the code and looks up its title, message, status and icon through
     * getParametrizedDialogProperty. Only the message receives params. Any of the four may end up
     * null if I18N has no text for it.
     */
    protected DialogUI createDialog(Enum code, Object parameter, I18N i18n, String ...params)
    {
        DialogUI dialog = new DialogUI(code);
        dialog.setProperty(UIElementContainer.TITLE,
            getParametrizedDialogProperty(i18n, code, parameter, UIElementContainer.TITLE));
        dialog.setProperty(DialogUI.MESSAGE, getParametrizedDialogProperty(i18n, code, parameter, DialogUI.MESSAGE, params));
        dialog.setProperty(DialogUI.STATUS, getParametrizedDialogProperty(i18n, code, parameter, DialogUI.STATUS));
        dialog.setProperty(DialogUI.ICON, getParametrizedDialogProperty(i18n, code, parameter, DialogUI.ICON));

        // PARAMETER is set only for a non-null parameter, so a dialog built with null has no
        // PARAMETER property from this method.
        if (parameter != null)
            dialog.setProperty(DialogUI.PARAMETER, parameter);
        return dialog;
    }

    /**
     * Tries the text specific to the parameter first, then falls back to the generic text for the
     * code. For example, for INFO with parameter STRING_NOT_FOUND it asks I18N for (INFO,
     * STRING_NOT_FOUND, MESSAGE); if that gives null it asks for (INFO, null, MESSAGE). With a
     * null parameter only one lookup is made.
     */
    protected String getParametrizedDialogProperty(I18N i18n, Enum code, Object parameter, UIElement.Property property, String ...params)
    {
        String result = i18n.getDialogProperty(code, parameter, property, params);
        if (result == null && parameter != null)
            result = i18n.getDialogProperty(code, null, property, params);
        return result;
    }

    /**
     * Stores the dialog code as the action's PARAMETER, so a shared code such as DIALOG_CANCEL
     * carries a different parameter in each dialog. It returns the same action, which lets it wrap
     * a getAction call inline.
     */
    protected static Action assignToDialog(Action action, Enum code)
    {
        action.setProperty(Action.PARAMETER, code, false);
        return action;
    }

    /**
     * When no ready result is supplied, a default dialog action is created through
     * initDialogAction before the superclass lookup. Any non-null result is passed through
     * unchanged.
     */
    @Override
    protected Action getAction(Enum code, Object result, Object parameter)
    {
        if (result == null)
            result = initDialogAction(code, parameter);
        return super.getAction(code, result, parameter);
    }

    /**
     * Creates the default as a BUTTON bound to the provider's handler and I18N. The parameter
     * argument is not forwarded; initAction always receives null.
     */
    protected Action initDialogAction(Enum code, Object parameter)
    {
        return initAction(mHandler, code, null, mI18n, AbstractAction.Role.BUTTON);
    }

    /**
     * Codes of this enum are not DialogCode values, so getDialog builds no dialog for them unless
     * a subclass overrides createDialogUI(Enum, ...).
     */
    public static enum InfoDialogs
    {
        STRING_NOT_FOUND,
        COPY_CUT_PASTE,
        NO_MISSPELLED
    };
}
