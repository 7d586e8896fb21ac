/*
 * Maps node paths to Rhino scripts and creates the backing cache only on the first put, so get
 * returns null until something is stored.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.docstore.provider.Cache;

import org.mozilla.javascript.Script;

public class ScriptCache
{
	private Cache<String, Script> mCache;

	public Script get(String nodePath)
	{
		if (mCache == null)
		{
			return null;
		}
		return mCache.find(nodePath);
	}

	public void put(String nodePath, Script script)
	{
		if (mCache == null)
		{
			mCache = new Cache<String, Script>(1024);
		}
		mCache.add(nodePath, script);
	}
}
