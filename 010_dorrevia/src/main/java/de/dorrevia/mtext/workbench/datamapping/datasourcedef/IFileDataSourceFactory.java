/*
 * Builds a DataSource from a workspace file plus a caller-supplied input object; SupportedFileType
 * pairs one implementation with a file extension.
 */
package de.dorrevia.mtext.workbench.datamapping.datasourcedef;

import de.dorrevia.mtext.api.databinding.DataSource;

import org.eclipse.core.resources.IFile;

public interface IFileDataSourceFactory
{
	DataSource createDataSource(IFile file, Object input) throws Exception;
}
