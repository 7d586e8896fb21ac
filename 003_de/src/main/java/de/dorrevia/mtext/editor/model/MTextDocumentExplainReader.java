/*
 * Runs the interactive explain dialogs of a document and writes the user's input back into its
 * data providers. showDialog fills the dialog from the command list at the current position and
 * shows it, either through an attached model dialog handler or through the builder itself. It then
 * collects local variable and data provider values and checks the provider values against their
 * data model nodes. On a failed check it shows the dialog again; on success it saves the values,
 * handles the result and rewinds. mDataProviderValues and mValidationFailed carry state between
 * these steps. The cancel and close callbacks restore or commit the original values held by the
 * two values handlers, and the inner resolver fills list boxes from repeating data model nodes.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.databinding.WritableDataProvider;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.ui.ListBox;
import de.dorrevia.mtext.editor.ui.ModelDialogSetup;
import de.dorrevia.mtext.editor.ui.ModelDialogSetupBuilderImpl;
import de.dorrevia.mtext.editor.ui.VariableDialogItem;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueFormatter;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValueParser;
import de.dorrevia.mtext.format.datamapping.IScriptableResource;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceDescriptionHelper;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MTextDocumentExplainReader shows dialogs for attributes and fields to input user data, i.e. allows to
 * "explain" the document.
 */

public class MTextDocumentExplainReader extends AbstractMTextDocumentExplainReader {

    /**
     * Set by validateDataProviderValues; while true, showDialog does not refill the builder from
     * the commands, so the entered values and the error message stay visible on the next showing.
     */
    private boolean mValidationFailed;
    /**
     * When non-null, the dialog is shown through this handler, and builder enabling, saving of
     * provider values and the cancel-time restore in this class are skipped.
     */
    private IModelDialogHandler mModelDialogHandler = null;

    /**
     * Writes mDataProviderValues through a DialogDataProvidersSaver; it is asked to restore on a
     * cancel without saving, and to create undo on close.
     */
    private DialogDataProviderValuesHandler mDialogValuesHandler;
    /**
     * Saves nothing itself; it only gathers original values passed in through
     * preserveOriginalValue, and restores them or creates undo from them.
     */
    private DialogDataProviderValuesHandler mInitialValuesHandler;
    /**
     * Raw dialog text keyed by variable; null until a non-read-only dialog returns, and cleared
     * again in dialogClosed.
     */
    private Map<VariableName, String> mDataProviderValues;

    /**
     * Providers that were in the document before setDataProvider replaced them, keyed by
     * lower-case name; null until the first replacement and reset in init.
     */
    private Map<String, DataProvider> mOriginalTopLevelDataProviders;
    /**
     * When true, a canceled dialog is handled like any other result instead of ending the explain
     * run.
     */
    private boolean mProcessCancel = false;

    public MTextDocumentExplainReader(final MTextClient mtextClient) {
        super(mtextClient);
    }
    /**
     * The builder's enabled state matters only when the builder shows the dialog itself; with a
     * handler, the handler owns the window.
     */
    @Override
    protected void setDialogEnabled(boolean enabled) {
        if (mModelDialogHandler == null) {
            getDialogBuilder().setDialogEnabled(enabled);
        }
    }

    @Override
    protected int showDialog(IResourceProvider resourceProvider) throws MTextFormatException {
        resetComputed();
        final ModelDialogSetupBuilder builder = getDialogBuilder();

        // After a failed validation the builder already holds the user's input; refilling it from
        // the commands would overwrite that input.
        if (!mValidationFailed) {
            builder.setValues(getCommands(), getCurrentPosition());
        }
        int result;
        if (mModelDialogHandler != null) {
            // The handler works on the concrete builder, so getDialogBuilder must return a
            // ModelDialogSetupBuilderImpl here or the cast fails.
            result = mModelDialogHandler.showWindow((ModelDialogSetupBuilderImpl) builder, resourceProvider);
        } else {
            result = builder.showDialog(resourceProvider);
        }
        try {
            // -1: the dialog was canceled
            if (result == -1) {
                // The dialog is closed with the collected errors before either cancel path runs.
                builder.closeDialog(getErrors());
                // With cancel processing on, -1 goes through handleDialogResult and the content
                // rewinds, and -1 is returned to the caller instead of aborting.
                if (mProcessCancel) {
                    handleDialogResult(result);
                    rewindCurrentContent();
                    return result;
                }
                // Otherwise no more dialogs are shown, and the run ends with a canceled exception
                // whose message is localized in the explain locale.
                setShowDialogs(false);
                throw new MTextExplainCanceledException("Explain canceled", Localizator.getMessage(getExplainLocale(), "EXPLAIN_CANCELED"));
            }
            // In read-only mode nothing is collected, so mDataProviderValues keeps its last value
            // and validation sees the same data as before.
            if (!isReadOnly()) {
                if (mModelDialogHandler == null) {
                    updateLocalVariables(getCurrentPosition(), builder.getLocalVariables(getCurrentPosition()));
                    mDataProviderValues = builder.getDataProviderValues();
                } else {
                    // The handler delivers bound and unbound local variables separately, and both
                    // sets are applied at the current position.
                    updateLocalVariables(getCurrentPosition(), mModelDialogHandler.getLocalVariableValues());
                    updateLocalVariables(getCurrentPosition(), mModelDialogHandler.getUnboundLocalVariableValues());
                    mDataProviderValues = mModelDialogHandler.getDataProviderValues();
                }
            }
            // Nothing is saved and the result is not handled while validation fails; the dialog
            // is shown again, keeping the entered values and the error message, and the nested
            // showDialog does that. Each further failure nests one more call.
            if (!validateDataProviderValues()) {
                return showDialog(mResourceProvider);
            }
            // Data provider values are written from this class only on the builder path.
            if (mModelDialogHandler == null) {
                saveDataProviderValues();
            }
            // The result is handled and the content rewound only after validation passed and the
            // values were saved.
            handleDialogResult(result);
            rewindCurrentContent();
        } catch (IOException ex) {
            // I/O failures while handling the result are rethrown as this reader's
            // unexpected-exception type.
            throw unexpectedException(ex);
        }
        return result;
    }

    /**
     * Validate the user inputs.
     * For each variable item of the dialog with a data provider mapped to a data model node:
     * <ol>
     * <li>Parse the corresponding variable item value using the dialog value format.</li>
     * <li>Call validate() on the data model node using the parsed value.</li>
     * <li>If invalid, show an error message in the corresponding variable item; the caller restarts the dialog.</li>
     * </ol>
     *
     * @return true in case check for all data provider values is successful
     */
    private boolean validateDataProviderValues() {
        // Cleared first so that a passing check also ends the refill suppression in showDialog.
        mValidationFailed = false;
        final ModelDialogSetupBuilderImpl dialogBuilder = (ModelDialogSetupBuilderImpl) getDialogBuilder();
        ModelDialogSetup modelDialogSetup = dialogBuilder.getModelDialogSetup();
        CommandList commands = getCommands();
        // Without collected values (read-only mode, or nothing returned yet) there is nothing to
        // check, and the method returns true.
        if (mDataProviderValues != null && commands != null) {
            // Checking follows focus order and stops at the first failure, so only one error
            // message is shown per pass, on the first failing item in that order.
            List<IDialogItem> items = getOrderedDialogItemList(modelDialogSetup);
            for (IDialogItem di : items) {
                if (di instanceof VariableDialogItem) {
                    int position = getCurrentPosition();
                    VariableDialogItem item = (VariableDialogItem) di;
                    VariableName variable = item.getVariable();
                    // Items whose variable has no collected provider value are not checked.
                    if (!mDataProviderValues.containsKey(variable)) {
                        continue;
                    }

                    // The variable name is resolved at the current position; only providers backed
                    // by a data model node can be validated, and all others pass.
                    final DataProviderManager.ParseResult provider = commands.getDataProviderManager().parse(position, variable.getName(), getCommands(), getFirstDocumentPart());

                    if (provider != null && provider.getProvider() instanceof DataModelNodeInstance) {
                        final DataModelNode node = ((DataModelNodeInstance) provider.getProvider()).getNode();
                        if (node != null) {
                            final String providerValue = mDataProviderValues.get(variable);

                            // The same dialog value format is used for display and for saving, so
                            // validation parses the text exactly as it was shown and as it will be
                            // stored.
                            final AbstractValueFormat format = getDialogValueFormat(item, node, getExplainLocale());
                            Object parsedValue = DataModelNodeValueParser.parseValue(format, providerValue);
                            // For non-text nodes, a parse result that is the same object as a
                            // non-empty input counts as not converted and becomes null. For
                            // example, "abc" in a number field is validated as null, while ""
                            // stays "".
                            if (node.getDataType() != DataModelNode.DataModelNodeDataType.TEXT) {
                                if (parsedValue == providerValue && providerValue.length() != 0) {
                                    parsedValue = null;
                                }
                            }

                            // The validator receives an instance provider rooted at the node's
                            // root instance, together with the locale, resources and data provider
                            // manager.
                            String result = node.validate(parsedValue,
                                    new DataModelNodeInstanceProvider(((DataModelNodeInstance) provider.getProvider()).getRootInstance()),
                                    getExplainLocale(), mResourceProvider, getCommands().getDataProviderManager());
                            // A non-empty string is the error message; null or empty means the
                            // value is valid.
                            if (!StringUtilities.isEmpty(result)) {
                                // The message is attached to the failing variable's item as an
                                // error of type DATA_MODEL_NODE_VALIDATION_FAILED.
                                dialogBuilder.setMessage(variable, result, true, MTextFormattingErrorType.DATA_MODEL_NODE_VALIDATION_FAILED);
                                mValidationFailed = true;
                                // On failure the caller shows the dialog again.
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Get an ordered list of dialog items.
     * <p>
     * The sort order is determined from the row and column attributes (top to bottom, left to right), if the focus traversal policy is
     * {@link FocusTraversalPolicy#LAYOUT_ORDER}.
     * <p>
     * If not {@link FocusTraversalPolicy#LAYOUT_ORDER}, the list is NOT sorted.
     * </p>
     *
     * @param modelDialogSetup Dialog setup.
     * @return List of dialog items.
     */
    private List<IDialogItem> getOrderedDialogItemList(ModelDialogSetup modelDialogSetup) {
        // Items are copied into a new list, so sorting never reorders the setup itself.
        List<IDialogItem> result = new ArrayList<IDialogItem>();
        for (int i = 0; i < modelDialogSetup.getItemCount(); i++) {
            result.add(modelDialogSetup.getItem(i));
        }

        if (FocusTraversalPolicy.LAYOUT_ORDER.equals(modelDialogSetup.getFocusTraversal())) {
            // Collections.sort is stable, so items with equal row and column keep their setup
            // order. For example, cells (2,1), (1,3), (1,1) sort to (1,1), (1,3), (2,1).
            Collections.sort(result, new Comparator<IDialogItem>() {

                public int compare(IDialogItem o1, IDialogItem o2) {
                    // Rows and columns are compared with compareTo and must not be null.
                    int res = o1.getRow().compareTo(o2.getRow());
                    if (res == 0) {
                        res = o1.getColumn().compareTo(o2.getColumn());
                    }
                    return res;
                };

            });
        }

        return result;
    }

    @Override
    public void setDataProvider(DataProvider provider) {
        // The document's current provider of the same name is looked up before the replacement
        // takes effect.
        DataProvider original = getDocument().getDataProvider(provider.getName());

        if (original != null) {
            if (mOriginalTopLevelDataProviders == null) {
                mOriginalTopLevelDataProviders = new HashMap<String, DataProvider>();
            }
            // The key is lower-cased, so names that differ only in case share one entry.
            String normalizedName = original.getName().toLowerCase();
            // Only the first original per name is kept, so after repeated replacements a cancel
            // still restores the provider that existed before the first one.
            if (mOriginalTopLevelDataProviders.get(normalizedName) == null) {
                mOriginalTopLevelDataProviders.put(normalizedName, original);
            }
        }

        // The replacement is always delegated, whether or not an original existed.
        super.setDataProvider(provider);
    }

    /**
     * Script errors are only reported through Debug and not rethrown, so showDialog goes on to
     * handle the result even when saving failed.
     */
    private void saveDataProviderValues() {
        if (!isReadOnly()) {
            try {
                setDataProviderValues();
            } catch (ScriptEvalException e) {
                Debug.reportException(e.getMessage(), e);
            }
        }
    }

    private void setDataProviderValues() throws ScriptEvalException {
        // A saver is built per save; its value format is the dialog format, the same one
        // validateDataProviderValues used to parse the text.
        DialogDataProvidersSaver dialogDataProvidersSaver = new DialogDataProvidersSaver(getDocument(), mDialogValuesHandler, getCommands()) {
            @Override
            public AbstractValueFormat getValueFormat(Object dialogItem, DataModelNode dataModelNode) {
                return getDialogValueFormat(dialogItem, dataModelNode, getExplainLocale());
            }
        };

        dialogDataProvidersSaver.save();

        // The change notification is sent only when the saver reports an actual change.
        if (dialogDataProvidersSaver.isDataProviderChanged()) {
            dataProviderChanged();
        }
    }

    public IModelDialogHandler getModelDialogHandler() {
        return mModelDialogHandler;
    }

    /**
     * Setting a handler switches showDialog, cancel handling and enabling to the handler path;
     * passing null switches back to the builder.
     */
    public void setModelDialogHandler(final IModelDialogHandler modelDialogHandler) {
        mModelDialogHandler = modelDialogHandler;
    }

    /**
     * Resets per-run state and creates fresh handlers, so original values from an earlier run do
     * not carry over.
     */
    @Override
    protected void init() {
        mValidationFailed = false;
        mOriginalTopLevelDataProviders = null;
        mDialogValuesHandler = createDialogValuesHandler();
        mInitialValuesHandler = createInitialValuesHandler();
    }

    /**
     * Gives the builder the resolver that fills list and combo boxes from data providers.
     */
    @Override
    protected void initBuilder(ModelDialogSetupBuilder builder) {
        ((ModelDialogSetupBuilderImpl) builder).setDataProviderResolver(new DataProviderResolverImpl());
    }

    /**
     * Its save walks mDataProviderValues and hands each entry to the saver with the setup's field
     * for that variable and the current position; a null map saves nothing.
     */
    private DialogDataProviderValuesHandler createDialogValuesHandler() {
        return new DialogDataProviderValuesHandler() {

            public void saveDataProviderValues(final DialogDataProvidersSaver saver) throws ScriptEvalException {
                if (mDataProviderValues != null) {
                    for (Map.Entry<VariableName, String> entry : mDataProviderValues.entrySet()) {
                        final VariableName variable = entry.getKey();
                        final String value = entry.getValue();
                        ModelDialogSetupBuilderImpl dialogBuilder = (ModelDialogSetupBuilderImpl) getDialogBuilder();
                        saver.saveValue(variable.getName(), value,
                                dialogBuilder.getModelDialogSetup().getFieldByVariable(variable), getCurrentPosition());
                    }
                }
            }

            public boolean canSaveOriginalValues() {
                return true;
            }

        };
    }

    /**
     * Has an empty save; it only holds originals recorded through preserveOriginalValue so they
     * can be restored or turned into undo.
     */
    private DialogDataProviderValuesHandler createInitialValuesHandler() {
        return new DialogDataProviderValuesHandler() {

            public void saveDataProviderValues(final DialogDataProvidersSaver saver) throws ScriptEvalException {
            }

            @Override
            public boolean canSaveOriginalValues() {
                return true;
            }

        };
    }

    /**
     * Returns false only when a handler is attached and refuses modification.
     */
    @Override
    protected boolean canModifyVariableValues() {
        if (mModelDialogHandler != null && !mModelDialogHandler.canModifyVariableValues()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when a handler is attached and reports that it ran the head command.
     */
    @Override
    protected boolean executeHeadCommand() {
        if (mModelDialogHandler != null && mModelDialogHandler.executeHeadCommand()) {
            return true;
        }

        return false;
    }

    /**
     * Runs only on the builder path; the handler path does nothing here.
     */
    @Override
    protected void dialogCanceled(final boolean saveChanges) {
        if (mModelDialogHandler == null) {
            // Canceling with saveChanges keeps the current input by saving it.
            if (saveChanges) {
                saveDataProviderValues();
            } else {
                // Otherwise the original top-level providers are put back first, then the dialog
                // values handler restores, then the initial values handler. All three share one
                // try block, so a script error stops the steps that follow it.
                try {
                    final DataProviderManager manager = getDocument().getDataProviderManager();
                    if (mOriginalTopLevelDataProviders != null) {
                        for (DataProvider provider : mOriginalTopLevelDataProviders.values()) {
                            putTopLevelDataProvider(provider);
                        }
                    }
                    mDialogValuesHandler.restoreDataProviderValues(manager, mResourceProvider, getDocument().getEmbeddedObjects());
                    mInitialValuesHandler.restoreDataProviderValues(manager, mResourceProvider, getDocument().getEmbeddedObjects());
                } catch (ScriptEvalException e) {
                    Debug.reportException(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Undo is created for both handlers before their original values are cleared; the collected
     * values are then dropped so the next dialog starts empty.
     */
    @Override
    protected void dialogClosed() {
        final Document doc = getDocument();
        mDialogValuesHandler.createUndo(doc);
        mInitialValuesHandler.createUndo(doc);
        mDialogValuesHandler.clearOriginalValues();
        mInitialValuesHandler.clearOriginalValues();
        mDataProviderValues = null;
    }

    /**
     * Fills a list or combo box from a value node and an optional display-text node that must
     * share the same nearest repeating ancestor, with one list entry per occurrence of that
     * ancestor.
     */
    private class DataProviderResolverImpl implements DataProviderResolver {

        public void loadValues(final ModelDialogSetupBuilder builder, final ListBox item, IResourceProvider resourceProvider) {
            final VariableName valueProvider = item.getValueNode();
            final VariableName descriptionProvider = item.getDisplayTextNode();

            if (valueProvider != null) {
                final DataProviderManager manager = getCommands().getDataProviderManager();
                final DataModelNodeInstance valueInstance = getProviderInstance(valueProvider, manager);
                // An unresolved value provider is only logged at debug level 3, and the list stays
                // empty.
                if (valueInstance == null) {
                    Debug.message("ListBox or Combobox value data provider " + valueProvider + " not found.", 3);
                    return;
                }
                DataModelNodeInstance displayTextInstance = null;
                if (descriptionProvider != null) {
                    displayTextInstance = getProviderInstance(descriptionProvider, manager);
                }

                boolean listValidation = false;
                DataModelNodeDescriptionHelper descriptionHelper = null;
                ArrayList<LocalizedStringResolver> resolverList = new ArrayList<LocalizedStringResolver>();

                // Descriptions are used only when the value and display providers are the same
                // instance of a repeating node. List validation takes descriptions from the node's
                // validation values and the data model bundle; otherwise instance metadata is used
                // and the builder supplies the resolvers.
                if (valueInstance.getNode().isMultiple() && valueInstance == displayTextInstance) {
                    listValidation = valueInstance.getNode().getValidation().isListValidation();
                    descriptionHelper = listValidation ? new DataModelNodeDescriptionHelper(valueInstance.getNode())
                            : new MetadataNodeInstanceDescriptionHelper(valueInstance);
                    if (listValidation) {
                        resolverList.add(getLocalizedDataModelStringResolver(resourceProvider, valueInstance.getNode(), getExplainLocale()));
                    } else {
                        ((ModelDialogSetupBuilderImpl) builder).getDataModelValidationResolverList(valueInstance.getNode(), resourceProvider, resolverList);
                    }
                }

                // Null when either node has no repeating ancestor or their ancestors differ, and
                // then no entries are added.
                final DataModelNode providerNode = getCommonMultipleNode(valueInstance, displayTextInstance);
                if (providerNode != null) {
                    final List<String> valueNames = new ArrayList<>();
                    // For a value node code under a repeating node entry, valueNames becomes
                    // ["code"] and the walk returns the entry instance, so the loop below reads
                    // entry[i] and then code.
                    final DataModelNodeInstance valueInstanceParent = getInstance(providerNode, valueInstance, valueNames);
                    final String valueName = valueInstanceParent.getName();
                    DataProvider parentValueProvider = valueInstanceParent.getParent();
                    final List<String> displayNames = new ArrayList<>();
                    final DataModelNodeInstance displayTextInstanceParent = displayTextInstance == null ? null : getInstance(providerNode, displayTextInstance, displayNames);
                    final String displayName = displayTextInstanceParent == null ? null : displayTextInstanceParent.getName();
                    DataProvider parentDisplayProvider = displayTextInstanceParent == null ? null : displayTextInstanceParent.getParent();

                    if (parentValueProvider != null) {
                        // The index i is shared with the display provider, so values and texts are
                        // paired by occurrence position.
                        for (int i = 0; i < parentValueProvider.count(valueName); i++) {
                            DataProvider child = parentValueProvider.get(valueName, i);
                            DataProvider subProvider = child;
                            // Names were collected leaf-first, so they are applied in reverse; a
                            // missing sub-provider skips that occurrence.
                            for (int j = valueNames.size() - 1; j >= 0; j--) {
                                subProvider = subProvider.getSubProvider(valueNames.get(j));
                                if (subProvider == null) {
                                    break;
                                }
                            }
                            if (subProvider != null) {
                                String value = subProvider.getValue();
                                // Without a display node, the text shown is the value formatted
                                // with the value instance's own format.
                                String displayText = DataModelNodeValueFormatter.format(valueInstance, value, getExplainLocale());

                                if (parentDisplayProvider != null && displayTextInstance != null) {
                                    child = parentDisplayProvider.get(displayName, i);
                                    subProvider = child;
                                    for (int j = displayNames.size() - 1; j >= 0; j--) {
                                        subProvider = subProvider.getSubProvider(displayNames.get(j));
                                        if (subProvider == null) {
                                            break;
                                        }
                                    }

                                    // A missing display path skips the whole occurrence, so its
                                    // value is not listed either.
                                    if (subProvider == null) {
                                        continue;
                                    }

                                    displayText = DataModelNodeValueFormatter.format(displayTextInstance, subProvider.getValue(), getExplainLocale());

                                    // Descriptions replace the formatted text only when the
                                    // display sub-provider is itself a data model node instance.
                                    if (descriptionHelper != null && subProvider instanceof DataModelNodeInstance) {
                                        displayText = resolveDescription(resolverList, descriptionHelper, listValidation, (DataModelNodeInstance) subProvider, displayText,
                                                resourceProvider);
                                    }
                                }
                                // The value passed to the item is reformatted by formatValue,
                                // while the display text is used as computed above.
                                builder.handleImgListitem(formatValue(item, manager, valueInstance, value), displayText);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Resolvers are tried in order, and the first non-empty result wins. The default
         * description applies only when desc is still null, which includes an empty resolver list;
         * an empty string from the last resolver is kept as it is.
         */
        private String resolveDescription(final ArrayList<LocalizedStringResolver> resolverList, final DataModelNodeDescriptionHelper descriptionHelper, boolean listValidation,
                final DataModelNodeInstance valueInst, String displayText,
                IResourceProvider resourceProvider) {
            String desc = null;
            final String defDesc;
            final String resourceBundleKey;

            // List validation takes the default text and bundle key from the validation value
            // matching the instance's value; otherwise they come from the instance's description
            // and its raw value.
            if (listValidation) {
                DataModelNodeValidation.ValidationValue validationValue = descriptionHelper.getInstance().getNode().getValidation().findListValidationValue(valueInst.getValue());
                defDesc = validationValue.getDescription();
                resourceBundleKey = DataModelNodeDescriptionHelper.getListValidationDescKey(validationValue);
            } else {
                defDesc = valueInst.getValueDescription();
                resourceBundleKey = valueInst.getValue();
            }
            try {
                for (final LocalizedStringResolver resolver : resolverList) {
                    desc = resolver.resolve(descriptionHelper.getResourceBundleKey(resourceBundleKey));
                    if (!StringUtilities.isEmpty(desc)) {
                        break;
                    }
                }
                if (desc == null) {
                    desc = defDesc;
                }
            } catch (UnsupportedEncodingException e) {
                desc = defDesc;
            }
            // When even the default is null, the formatted text is kept.
            if (desc != null) {
                displayText = desc;
            }
            return displayText;
        }

        /**
         * Walks up from the given instance to the instance of providerNode and adds each name
         * passed, leaf-first, to childNames. It returns null when a parent is not a
         * DataModelNodeInstance, and childNames may then be partly filled.
         */
        private DataModelNodeInstance getInstance(DataModelNode providerNode, DataModelNodeInstance valueInstance, List<String> childNames) {
            if (valueInstance.getNode().equals(providerNode)) {
                return valueInstance;
            } else {
                DataModelNodeInstance instance = valueInstance;
                do {
                    if (!(instance.getParent() instanceof DataModelNodeInstance)) {
                        return null;
                    }

                    childNames.add(instance.getName());
                    instance = instance.getParent();
                } while (!instance.getNode().equals(providerNode));

                return instance;
            }
        }

        /**
         * Variables bound to a data provider get the dialog format of their target node, and the
         * raw value is kept if that node does not resolve; other variables use the settings output
         * format of the value node.
         */
        private String formatValue(VariableDialogItem item, final DataProviderManager manager, final DataModelNodeInstance valueInstance, String value) {
            if (item.getVariable().isDataProviderName()) {
                final DataModelNodeInstance targetVariable = getProviderInstance(item.getVariable(), manager);
                if (targetVariable != null) {
                    final Locale locale = getExplainLocale();
                    value = DataModelNodeValueFormatter.format(getDialogValueFormat(item, targetVariable.getNode(), locale), value, locale);
                }
            } else {
                value = DataModelNodeValueFormatter.formatSettingsOutput(valueInstance.getNode(), value, getCommands(), getCurrentPosition());
            }
            return value;
        }

        /**
         * Without a display instance, the value node's repeating ancestor is returned on its own.
         */
        private DataModelNode getCommonMultipleNode(final DataModelNodeInstance valueInstance, final DataModelNodeInstance displayTextInstance) {
            if (valueInstance == null) {
                return null;
            }
            final DataModelNode valueParent = findNearestMultipleNode(valueInstance.getNode());
            if (valueParent == null) {
                return null;
            }
            if (displayTextInstance != null) {
                final DataModelNode displayTextParent = findNearestMultipleNode(displayTextInstance.getNode());
                if (!valueParent.equals(displayTextParent)) {
                    return null;
                }
            }
            return valueParent;
        }

        /**
         * Returns the node itself when it repeats; otherwise the nearest repeating ancestor, or
         * null when none exists up to the root.
         */
        private DataModelNode findNearestMultipleNode(DataModelNode node) {
            if (node.isMultiple()) {
                return node;
            }
            DataModelNode parent = node.getParentNode();
            while (parent != null && !parent.isMultiple()) {
                parent = parent.getParentNode();
            }
            return parent;
        }

        /**
         * The name is resolved at the current position, and writable wrappers are unwrapped to
         * reach the model instance; providers of any other kind yield null.
         */
        private DataModelNodeInstance getProviderInstance(VariableName provider, final DataProviderManager manager) {
            int position = getCurrentPosition();
            final DataProviderManager.ParseResult result = manager.parse(position, provider.toString(), getCommands(), getFirstDocumentPart());
            if (result != null) {
                DataProvider dm = result.getProvider();
                if (dm instanceof DocumentExplainContext.WritableProviderWrapper) {
                    dm = ((DocumentExplainContext.WritableProviderWrapper) dm).unwrap();
                }
                if (dm instanceof DataModelNodeInstance) {
                    return (DataModelNodeInstance) dm;
                }
            }
            return null;
        }
        
        /**
         * Only data provider names are resolved; any other variable yields null.
         */
        public DataModelNodeInstance getProviderInstance(VariableName variable) {
            if (variable.isDataProviderName()) {
                final DataProviderManager manager = getCommands().getDataProviderManager();
                DataModelNodeInstance providerInstance = getProviderInstance(variable, manager);
                if (providerInstance != null) {
                    return providerInstance;
                }
            }
            return null;
        }
    }

    @Override
    protected void preserveOriginalValue(final String fullName, final WritableDataProvider provider, final String currentValue) {
        // Skipped while no initial values handler exists, which is the case before init, or when
        // it declines to save originals.
        if (mInitialValuesHandler != null && mInitialValuesHandler.canSaveOriginalValues()) {
            mInitialValuesHandler.putOriginalValue(fullName, provider, currentValue);
        }
    }

    @Override
    protected void closeModelDialogCallback(String modelName) {
        // Forwarded only on the handler path; the builder path has nothing to close here.
        if (mModelDialogHandler != null) {
            mModelDialogHandler.closeModelDialogCallback(modelName);
        }
    }

    @Override
    protected void setProcessCancel(Boolean processCancel) {
        // The Boolean is unboxed, so a null argument throws a NullPointerException.
        mProcessCancel = processCancel;
    }

    /**
     * Metadata nodes take the bundle name from their origin document; other nodes take it from
     * their root, which must be an IScriptableResource. The bundle is then read for the given
     * locale.
     */
    public static LocalizedStringResolver getLocalizedDataModelStringResolver(IResourceProvider resourceProvider, DataModelNode node, Locale locale) {
        String resourceName = (node instanceof MetadataNode) ? ((MetadataNode) node).getOriginDocumentName().getFullName()
                : ((IScriptableResource) node.getRoot()).getRealResourceName();
        return LocalizedStringResolver.readResourceBundle(resourceProvider, resourceName, locale);
    }

}
