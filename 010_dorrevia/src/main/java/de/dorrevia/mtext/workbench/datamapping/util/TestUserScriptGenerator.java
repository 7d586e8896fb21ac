/*
 * Finds the built-in data model named "currentuser", compared without case, in the plugin's data
 * model cache and renders it as script text into a StringWriter. ensureCurrentUserScriptCreated
 * builds only while nothing has been generated, whereas rebuildCurrentUserScript rescans every
 * time. Callers read the text through getWriter, and mBuildId rises with each build so they can
 * tell whether it changed.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.DataModelScriptGenerator;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class TestUserScriptGenerator
{
	private boolean mScriptGenerated;
	private DataModelScriptGenerator mGenerator;
	private StringWriter mWriter;
	/**
	 * Stays 0 until the first matching model has been processed.
	 */
	private int mBuildId = 0;

	public TestUserScriptGenerator()
	{
		super();
	}
	
	public int getBuildId()
	{
		return mBuildId;
	}

	public StringWriter getWriter()
	{
		return mWriter;
	}

	public DataModelScriptGenerator getGenerator()
	{
		return mGenerator;
	}

	public void ensureCurrentUserScriptCreated()
	{
		// The flag is set only after a matching model was found, so while none exists every call
		// rescans the cache.
		if(!mScriptGenerated)
		{
			rebuildCurrentUserScript();
		}
	}

	public void rebuildCurrentUserScript()
	{
		Iterator<DataModelNode> builtInDataModels = DataMappingPlugin.getDefault().getDataModelCache()
				.getBuiltInDataModels();
		// Cleared first, so getWriter returns null when no "currentuser" model exists or when
		// generation fails.
		mWriter = null;
		
		while (builtInDataModels.hasNext())
		{
			DataModelNode next = builtInDataModels.next();
			// Every matching model is processed; with several matches mWriter ends with the last
			// one's script and mBuildId rises once per match.
			if(next.getName().equalsIgnoreCase("currentuser"))
			{
				if (mGenerator == null)
				{
					mGenerator = new DataModelScriptGenerator();
					mGenerator.setDisableMutable(true);
				}

				mWriter = new StringWriter();
				try
				{
					mGenerator.generateScript(next, mWriter, false);
				}
				catch (IOException e)
				{
					Platform.getLog(Platform.getBundle("de.dorrevia.mtext.workbench.datamapping")).log(
							new Status(Status.ERROR, "de.dorrevia.mtext.workbench.datamapping",
									"Unable to generate current user script.", e));
					// On failure the error goes to the plugin log and the writer is cleared, yet
					// the build still counts and the script is marked as generated.
					mWriter = null;
				}
				
				mBuildId++;
				mScriptGenerated = true;
			}
		}
	}
	
}
