/*
 * Carries per-document formatter state (document name, destination and resource provider) and
 * serializes it so it can be rebuilt elsewhere. writeToStream and readFromStream must agree on one
 * order: document name, destination name, then the control-job bytes kept in user data. Reading
 * checks the destination name against the one already set locally, so setDestination has to come
 * before readFromStream for that check to apply.
 */
package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamReadException;
import de.dorrevia.mtext.util.streamio.StreamWriteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class FormatterExtensionContext extends ExtensionContext
{
	/*
	 ***** Private Data Members *****
	 */
	private String mDocumentName;
	private Destination mDestination;
	private final IResourceProvider mResourceProvider;

	/**
	 * The user-data value under this key must be a ByteArrayOutputStream. writeToStream casts it,
	 * so any other type fails with ClassCastException.
	 */
	private static final String KEY_CONTROL_JOB = "ControlJob";

	/*
	 ***** Constructors *****
	 */
	public FormatterExtensionContext(IResourceProvider resourceProvider)
	{
		mResourceProvider = resourceProvider;
	}

	/*
	 ***** Getters and Setters *****
	 */
	public String getDocumentName()
	{
		return mDocumentName;
	}

	public void setDocumentName(String documentName)
	{
		mDocumentName = documentName;
	}

	public Destination getDestination()
	{
		return mDestination;
	}

	public void setDestination(Destination destination)
	{
		mDestination = destination;
	}

	/*
	 ***** Serialization Methods *****
	 */
	protected void writeToStream(OutputStream output) throws IOException, StreamWriteException
	{
		StreamRW.writeStringData(output, mDocumentName);
		// A destination must be set before writing. Only its name goes into the stream, not its
		// settings.
		StreamRW.writeStringData(output, mDestination.getName());

		Map userData = getUserData();

		ByteArrayOutputStream contextStream = (ByteArrayOutputStream) userData.get(KEY_CONTROL_JOB);
		// A missing entry is written as null bytes, and the reader turns those back into a null
		// entry under the same key.
		StreamRW.writeBytesData(output, contextStream == null ? null : contextStream.toByteArray());

		output.flush();
	}

	protected void readFromStream(InputStream input) throws IOException, StreamReadException
	{
		mDocumentName = StreamRW.readStringData(input);
		String destName = StreamRW.readStringData(input);
		// With no local destination, any name is accepted and the destination stays unset. On a
		// mismatch, the document name has already been overwritten before the exception is thrown.
		if (mDestination != null && !destName.equals(mDestination.getName()))
			throw new StreamReadException("Local and remote destinations does not match.");

		byte[] buffer = StreamRW.readBytesData(input);
		if(buffer == null){
			getUserData().put(KEY_CONTROL_JOB, null);
		}
		else {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(buffer);
			getUserData().put(KEY_CONTROL_JOB, stream);
		}
		
	}

	public IResourceProvider getResourceProvider()
	{
		return mResourceProvider;
	}
}
