/*
 * Caches JavaScript scripts by node path; the backing cache is created on the first put, so every
 * lookup before that returns null.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.docstore.provider.Cache;

import org.mozilla.javascript.Script;

public class ScriptCache {
    private Cache<String, Script> mCache;

    public Script get(String nodePath) {
        if (mCache == null) {
            return null;
        }
        return mCache.find(nodePath);
    }

    public void put(String nodePath, Script script) {
        if (mCache == null) {
            mCache = new Cache<String, Script>(1024L);
        }
        mCache.add(nodePath, script);
    }
}
