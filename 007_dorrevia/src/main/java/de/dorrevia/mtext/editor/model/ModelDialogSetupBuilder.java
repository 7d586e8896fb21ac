package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.runtime.EditHash;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Interface for a class that provides ModelDialog components to the MText document engine for
 * text field and list field editing.
 */
public interface ModelDialogSetupBuilder extends ModelDialogCommandHandler {

    /**
     * Shows the dialog.
     *
     * @param provider used to get the model data to be shown in possible lists contained in
     *            the model
     * @return the result code -- see the RESULT_XXX constants of {@link ModelDialogCommandHandler}
     *         for possible values
     */
    int showDialog(IResourceProvider provider);

    /**
     * The builder both receives dialog commands through the inherited handler methods and shows
     * and evaluates the resulting dialog.
     */
    boolean isPrepared();

    void setValues(VariableValues values, int documentPosition);

    Iterator<LocalVariableValue> getLocalVariables(int stackNr);

    Map<VariableName, String> getDataProviderValues();

    /**
     * The given list carries the errors to report when the dialog closes.
     */
    void closeDialog(List<MTextFormatException> errors);

    void setDialogEnabled(boolean enabled);

    /**
     * Sets the key and the read-only state for the model.
     *
     * @param key the model id
     * @param readonly indicates that the model is readonly
     */
    void setModelName(String key, boolean readonly);

    /**
     * Sets the description for the model.
     *
     * @param description the model description
     */
    void setModelDescription(String description);

    void setMessage(VariableName variable, String message, boolean error, MTextFormattingErrorType errorType);

    /**
     * The errors list is untyped.
     */
    void showMleMode(Reader reader, int maxLength, ArrayList errors) throws MTextFormatException;

    void setInitialFocus(VariableName variable);

    EditHash getEditHash();

    String getEncoding();

    /**
     * Gets a locale specific string from the given resource label.
     *
     * @param bundle the bundle used to resolve the label
     * @param label the key used to get the string from the bundle
     * @param provider the resource provider requesting the string
     * @param locale the locale to be used to resolve the label
     * @return the resolved locale-specific string
     */
    String resolveBundleString(String bundle, InternationalLabel label, IResourceProvider provider,
            Locale locale);

    /**
     * Returns the map with the group-specific access information.
     *
     * @return the group-specific access information
     */
    Map<String, FieldRights> getFieldGroups();

    /**
     * Sets the group-specific access information.
     *
     * @param groups the group-specific access information
     */
    void setFieldGroups(Map<String, FieldRights> groups);

    void addListItemsFromDataModel(IResourceProvider provider);

    void reloadListItems(VariableName keyVariable, VariableName selectedVariable,
            VariableName listVariable);
}
