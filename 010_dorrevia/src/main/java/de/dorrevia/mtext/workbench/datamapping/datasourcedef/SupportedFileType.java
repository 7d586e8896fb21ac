/*
 * Holder without setters that ties a workbench resource type to its file extension and to the
 * factory that builds data sources for that type; SupportedFileTypesResolver creates one per
 * extension contribution.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;

public class SupportedFileType
{
	private WorkbenchResourceType mType;
	private String mFileExtension;
	private IFileDataSourceFactory mFactory;
	
	public SupportedFileType(WorkbenchResourceType type, String fileExtension, IFileDataSourceFactory factory)
	{
		mType = type;
		mFileExtension = fileExtension;
		mFactory = factory;
	}

	public WorkbenchResourceType getType()
	{
		return mType;
	}

	public String getFileExtension()
	{
		return mFileExtension;
	}

	public IFileDataSourceFactory getFactory()
	{
		return mFactory;
	}
}
