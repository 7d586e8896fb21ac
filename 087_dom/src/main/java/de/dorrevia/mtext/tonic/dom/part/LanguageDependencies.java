/*
 * Tracks which data nodes the document language depends on, all filed under one private key, and
 * answers whether a set of data changes touches them. Dependencies come either from explicit
 * addDocumentLanguage calls or from a collector bracketed by startCollecting and finishCollecting.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangeContext;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueDependency;
import de.dorrevia.mtext.tonic.data.script.dependencies.Dependencies;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;

/**
 * Collects and checks data change dependencies for the accumulated document languages.
 */
public class LanguageDependencies
{
    /**
     * Plain Object used as an identity key, so no other key object equals it.
     */
    private static final Object LANG_KEY = new Object();

    private Dependencies mDependencies;

    private DependenciesCollector mCollector;

    public void addDocumentLanguage(DataNode languageNode)
    {
        createDependecies();
        mDependencies.add(LANG_KEY, new DataNodeValueDependency(languageNode));
    }

    private void createDependecies()
    {
        // Creates the dependencies and the collector together, so either both are null or both
        // exist.
        if (mDependencies == null)
        {
            mDependencies = new Dependencies();
            mCollector = new DependenciesCollector(LANG_KEY, mDependencies);
        }
    }

    public boolean interferes(DataChangeContext changes)
    {
        // Missing changes, or nothing recorded yet, both mean no interference.
        if (changes == null)
        {
            return false;
        }
        if (mDependencies == null)
        {
            return false;
        }
        return mDependencies.interferes(LANG_KEY, changes, false);
    }

    /**
     * Starts collecting dependencies under the language key.
     */
    public void startCollecting()
    {
        createDependecies();
        mCollector.start(false);
    }

    /**
     * Finishes the collection started by startCollecting().
     */
    public void finishCollecting()
    {
        // Throws only when neither startCollecting nor addDocumentLanguage has run, since either
        // one creates the collector.
        if (mCollector == null)
        {
            throw new IllegalStateException("startCollecting() call must be balanced with finishCollecting()");
        }
        mCollector.finish();
    }
}
