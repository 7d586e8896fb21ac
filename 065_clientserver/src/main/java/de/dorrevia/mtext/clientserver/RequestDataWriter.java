package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Instances of this class are responsible to write request data to a stream.
 */
public abstract class RequestDataWriter {
	/**
	 * Name and version are written back to back with no separator or length, so the reading side
	 * must know where the name ends.
	 */
	private String m_ProtocolName = "";
	private String m_ProtocolVersion = "";

	public String getProtocolName() {
		return m_ProtocolName;
	}

	public String getProtocolVersion() {
		return m_ProtocolVersion;
	}

	public void setProtocolName(String val) {
		m_ProtocolName = val;
	}

	public void setProtocolVersion(String val) {
		m_ProtocolVersion = val;
	}

	/**
	 * Writes the specified request data to the specified stream.
	 * If overwritten by a child, it must call the super class variant.
	 * The super class variant writes the greeting.
	 *
	 * @param output the output stream to write to.
	 */
	public void writeRequestData(OutputStream output, RequestData aReqData) {
		try {
			// Write failures are reported and rethrown unchecked, so a caller does not continue
			// after a greeting that did not reach the stream.
			output.write(Protocols.C_CSGREETING);
		} catch (IOException e) {
			Debug.reportException("RequestDataWriter.writeRequestData IOException", e, 2);
			throw new UncheckedIOException(e);
		}
	} // writeRequestData


	/**
	 * This method writes the protocol name and version to the specified stream.
	 * It first writes the name, then the version.
	 */
	protected void writeProtocolVersionEncoding(OutputStream output) {
		try {
			// ISO-8859-1 gives one byte per character; characters outside that set become '?'.
			byte[] cBuf = m_ProtocolName.getBytes(StandardCharsets.ISO_8859_1);
			output.write(cBuf);

			cBuf = m_ProtocolVersion.getBytes(StandardCharsets.ISO_8859_1);
			output.write(cBuf);
		} catch (IOException e) {
			// If the version write fails, the name is already on the stream without its version.
			Debug.reportException("RequestDataWriter.writeProtocolVersionEncoding IOException", e, 2);
			throw new UncheckedIOException(e);
		}
	} // writeProtocolVersionEncoding

} // class RequestDataWriter
