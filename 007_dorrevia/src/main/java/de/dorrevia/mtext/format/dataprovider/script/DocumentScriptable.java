/*
 * Exposes each data provider at the root of a DataProviderManager as a read-only script property
 * of a Rhino object whose class name is "Document". The constructor defines one property per root
 * provider, named after the provider and backed by a holder whose getter wraps that provider in a
 * new DataNode on every read.
 */
package de.dorrevia.mtext.format.dataprovider.script;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;

import org.mozilla.javascript.ScriptableObject;

public class DocumentScriptable extends ScriptableObject
{
    private static class DocumentScriptableProp {
        private final DataProvider mProvider;

        public DocumentScriptableProp(DataProvider provider) {
            super();
            mProvider = provider;
        }

        public DataNode getDataNode(ScriptableObject documentScriptable) {
            return DataNode.create(mProvider);
        }
    }

    private final DataProviderManager mManager;

    public DocumentScriptable(DataProviderManager manager) {
        super();
        mManager = manager;

        // A null manager leaves the object without any provider properties.
        if (mManager != null) {
            for (int i=0; i< mManager.getRoot().count(); i++) {
                DataProvider provider = mManager.getRoot().get(i);
                try {
                    // Rhino calls the getter with the owning object as its single argument, which
                    // is why getDataNode takes a ScriptableObject. Providers whose getter cannot
                    // be looked up get no property.
                    defineProperty(provider.getName(), new DocumentScriptableProp(provider), DocumentScriptableProp.class.getMethod("getDataNode", new Class[] {ScriptableObject.class}), null, READONLY);
                } catch (NoSuchMethodException | SecurityException e) {
                }
            }
        }
    }

    @Override
    public String getClassName() {
        return "Document";
    }
}
