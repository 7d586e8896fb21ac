/*
 * Describes a viewer input by its file, display name and content stream.
 */
package de.dorrevia.mtext.mfdviewer;

import java.io.File;
import java.io.InputStream;

public interface IMfdViewerInput {
	
	public File getMfdFile();
	
	public String getInputName();

	public InputStream getInputStream() throws Exception;
}
