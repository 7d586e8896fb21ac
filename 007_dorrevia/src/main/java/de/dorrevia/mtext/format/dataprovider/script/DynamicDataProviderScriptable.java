/*
 * Resolves script property reads that the object and its prototype chain cannot answer, treating
 * names that begin with "$" as data-provider address expressions. The constructor captures the
 * context such an expression is parsed in: document position, variable values, parent document
 * part, and the list of scriptables already in use, which is handed on to the script manager. get
 * asks the superclass first. Only a null, undefined or NOT_FOUND result for a "$" name triggers
 * parsing.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProvider;
import de.dorrevia.mtext.util.StringUtilities;

import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Skriptobjekt, das Eigenschaften, die nicht auf der Basisklasse definiert sind und deren Name mit "$" beginnt,
 * als Adressausdruck eines Datenknotens auswertet.
 *
 */
public class DynamicDataProviderScriptable extends ScriptableObject
{
    private AbstractDocumentPart mParent;
    private int mDocumentPosition;
    private VariableValues mVariableValues;
    private DataProviderManager mDataProviderManager;
    private List<DataModelScriptManager.ScopeScriptableEntry> mUsedScriptables;
    private DataModelScriptManager mScriptManager;

    public DynamicDataProviderScriptable(ScriptableObject prototype, DataModelScriptManager scriptManager, DataProviderManager providerManager, VariableValues variableValues, int documentPosition, AbstractDocumentPart parent, List<DataModelScriptManager.ScopeScriptableEntry> usedScriptables)
    {
        super();
        setPrototype(prototype);
        mScriptManager = scriptManager;
        mDataProviderManager = providerManager;
        mDocumentPosition = documentPosition;
        mParent = parent;
        mVariableValues = variableValues;
        mUsedScriptables = usedScriptables;
    }

    @Override
    public String getClassName()
    {
        return "ScriptDataProvider";
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        // Ist eine Eigenschaft mit dem übergebenen Namen auf der Super-Klasse definiert, so wird deren Ergebnis verwendet, sonst wird
        // versucht, einen DMK-Datenknoten mit dem Namen der übergebenen Eigenschaft zu ermitteln.
        Object result = super.get(name, start);
        // For example, "$customer" missing on the prototype is parsed, while a missing "customer"
        // is not and keeps the superclass result.
        if ((result == null || Undefined.instance.equals(result) || NOT_FOUND.equals(result)) && isDataProviderName(name))
        {
            DataProviderManager.ParseResult parseRes = mDataProviderManager.parse(mDocumentPosition, name, mVariableValues, mParent);
            // If parsing yields no provider, the superclass result is returned unchanged, so the
            // property stays absent to the script.
            if (parseRes != null && parseRes.getProvider() != null)
            {
                DataProvider provider = parseRes.getProvider();
                if (provider instanceof ScriptDataProvider)
                {
                    // Script providers are resolved through the script manager with the same
                    // position, parent and used-scriptable list, rather than being wrapped
                    // directly.
                    result = mScriptManager.getScriptable((ScriptDataProvider) provider, mDocumentPosition, mParent, mUsedScriptables);
                }
                else
                {
                    result = DataNode.create(parseRes.getProvider());
                }
            }
        }

        return result;
    }

    private boolean isDataProviderName(String name)
    {
        // Null and empty names are rejected before startsWith is called.
        return (! StringUtilities.isEmpty(name) && name.startsWith("$"));
    }
}
