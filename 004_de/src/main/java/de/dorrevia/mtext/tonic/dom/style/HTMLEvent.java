/*
 * Pairs an event name with a Script for an HTML form, and can tell whether it is an onclick
 * handler whose script reads submit.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.data.Script;

/**
 * Class wraps an event and its value.
 *
 */
public class HTMLEvent
{
	private String mName;
	private Script mScript;
	
	public HTMLEvent(String name, Script scriptObject)
	{
		mName = name;
		mScript = scriptObject;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getScript()
	{
		return mScript == null ? null : mScript.getScript();
	}
	
	public Script getScriptObject()
	{
		return mScript;
	}
	
	/**
	 * True only when the name is onclick and the script text, once trimmed, equals submit; a null
	 * script never matches.
	 */
	public boolean isOnClickSubmitEvent()
	{
		final String script = mScript == null ? null : mScript.getScript().trim();
		if ("onclick".equals(mName) && "submit".equals(script))
		{
			return true;
		}
		
		return false;
	}
	
	public static HTMLEvent getDefaultInstance()
	{
		return new HTMLEvent(null, null);
	}
}
