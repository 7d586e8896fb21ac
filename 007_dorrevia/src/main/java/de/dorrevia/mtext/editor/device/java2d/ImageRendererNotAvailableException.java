/*
 * Checked exception that carries a message together with its underlying cause.
 */
package de.dorrevia.mtext.editor.device.java2d;

public class ImageRendererNotAvailableException extends Exception
{
	public ImageRendererNotAvailableException(String message, Throwable cause)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = -414915219940246028L;
}
