package de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler;

import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.Map;

import org.eclipse.core.resources.IFile;

/**
 * Layout designer marker info. Every instance, subclasses included, uses ERROR_MARKER_ID as its
 * marker type and carries an optional Property.
 */
public class TonicLayoutDesignerPluginErrorMarkerInfo extends TonicErrorMarkerInfo
{
	public final static String PROPERTY = "property"; //$NON-NLS-1$
	public final static String ERROR_MARKER_ID = "de.dorrevia.mtext.tonic.workbench.layoutDesigner.MTextTonicRuntimeError"; //$NON-NLS-1$
	private Property mProperty;

	/**
	 * Initializes a newly created {@link TonicLayoutDesignerPluginErrorMarkerInfo}
	 * object with the given information.
	 * 
	 * @param file
	 *            the file or null.
	 * @param line
	 *            the line number or -1.
	 * @param startOffset
	 *            the start offset or -1 if no start location information is
	 *            available.
	 * @param endOffset
	 *            the end offset or -1
	 * @param message
	 *            the text message.
	 * @param severity
	 *            the severity (for example IMarker.SEVERITY_ERROR
	 * @param property which may be marked with error
	 */
	public TonicLayoutDesignerPluginErrorMarkerInfo( IFile file, int line, int startOffset, int endOffset, String message, Integer severity, Property property )
	{
		// The marker type is fixed here, so callers cannot choose a different one.
		super( file, line, startOffset, endOffset, message, severity, ERROR_MARKER_ID);
		mProperty = property;
	}

	/**
	 * Adds the property as additional marker attribute.
	 * 
	 * @see de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo#getMarkerAttributes()
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Map getMarkerAttributes()
	{
		Map map = super.getMarkerAttributes();
		// The property is stored under "property" even when it is null, as happens for
		// uncategorized errors. This relies on the superclass returning a mutable map.
		map.put(PROPERTY, mProperty);
		return map;
	}
}
