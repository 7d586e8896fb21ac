package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.MTextFormatException;

import java.io.InputStream;
import java.util.List;

/**
 * Simple POJO containing a print list stream and the errors that occurred while retrieving it.
 */
public class RetrievePrintLstResult
{
	private final InputStream mLstStream;

	private final List<MTextFormatException> mErrors;

	/**
	 * Both references are kept as passed without copying; either may be null.
	 */
	public RetrievePrintLstResult(InputStream lstStream, List<MTextFormatException> errors)
	{
		mLstStream = lstStream;
		mErrors = errors;
	}

	public List<MTextFormatException> getErrors()
	{
		return mErrors;
	}

	public InputStream getLstStream()
	{
		return mLstStream;
	}
}
