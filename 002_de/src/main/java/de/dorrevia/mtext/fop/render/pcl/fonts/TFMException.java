/*
 * IOException subtype thrown for bad TFM data, such as an unknown byte-order header.
 */
package de.dorrevia.mtext.fop.render.pcl.fonts;

import java.io.IOException;

public class TFMException extends IOException
{
	private static final long serialVersionUID = 6997298010723629154L;

	public TFMException( String message )
	{
		super( message );
	}
}
