/*
 * Error marker info for a file, line, character range, message and severity that always passes the
 * fixed marker type ERROR_MARKER_ID to the base class, so callers supply only the location and the
 * text.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.compiler;

import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;

import org.eclipse.core.resources.IFile;

/**
 * Collects information needed to generate an error marker.
 */

public class TonicDefaultStyleDesignerPluginErrorMarkerInfo extends TonicErrorMarkerInfo
{
	public static final String ERROR_MARKER_ID =
		"de.dorrevia.mtext.tonic.workbench.defaultStylesDesigner.MTextTonicRuntimeError";

	public TonicDefaultStyleDesignerPluginErrorMarkerInfo(IFile file, int lineNumber,
		int startPosition, int endPosition, String message, Integer severity)
	{
		super(file, lineNumber, startPosition, endPosition, message, severity, ERROR_MARKER_ID);
	}
}
