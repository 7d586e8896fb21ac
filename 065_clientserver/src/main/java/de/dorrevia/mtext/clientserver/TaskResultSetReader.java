/*
 * Reads the fixed-size header of a task result set stream and rejects the stream with a
 * CommErrorInfo when any part is short or does not match. Callers set the expected protocol name
 * and version first. readTaskResultSet then reads 4 greeting bytes, 3 name bytes and 3 version
 * bytes in that order through a StreamPropertyReader, reusing one 4-byte buffer. Each failed check
 * reports the reader position and its own detail code.
 */
package de.dorrevia.mtext.clientserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public abstract class TaskResultSetReader {

  /**
   * Both fields default to empty, but readTaskResultSet compares the first three ISO-8859-1 bytes
   * of each, so each must be set to at least three characters before reading.
   */
  private String m_ProtocolName;
  private String m_ProtocolVersion;

  public TaskResultSetReader() {
    m_ProtocolName = "";
    m_ProtocolVersion = "";
  }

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

  public TaskResultSet readTaskResultSet(InputStream input)
      throws CommErrorInfo, IOException, StreamParserException {

    int iRead;
    byte[] cBuf;

    StreamPropertyReader streamReader = new StreamPropertyReader(input);
    cBuf = new byte[4];

    iRead = streamReader.readBytes(cBuf, 4);
    if (iRead != 4) {
      throw new CommErrorInfo(1000, 1, streamReader.getReadPos());
    }
    // A greeting equal to C_CSGREETING gets detail 7, while any other mismatch gets detail 2.
    if (memcmp(cBuf, Protocols.C_SCGREETING, 4)) {
      if (memcmp(cBuf, Protocols.C_CSGREETING, 4)) {
        throw new CommErrorInfo(1000, 2, streamReader.getReadPos());
      } else {
        throw new CommErrorInfo(1000, 7, streamReader.getReadPos());
      }
    }
    // The 4-byte buffer is reused here, and only its first three bytes are filled and compared.
    iRead = streamReader.readBytes(cBuf, 3);
    if (iRead != 3) {
      throw new CommErrorInfo(1000, 3, streamReader.getReadPos());
    }
    if (memcmp(cBuf, m_ProtocolName.getBytes(StandardCharsets.ISO_8859_1), 3)) {
      throw new CommErrorInfo(1000, 4, streamReader.getReadPos());
    }
    iRead = streamReader.readBytes(cBuf, 3);
    if (iRead != 3) {
      throw new CommErrorInfo(1000, 5, streamReader.getReadPos());
    }
    if (memcmp(cBuf, m_ProtocolVersion.getBytes(StandardCharsets.ISO_8859_1), 3)) {
      throw new CommErrorInfo(1000, 6, streamReader.getReadPos());
    }
    return null;
  }

  // returns true if the first iLen bytes differ
  private boolean memcmp(byte[] first, byte[] second, int iLen) {
    // Both arrays must hold at least iLen bytes, otherwise indexing throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < iLen; i++) {
      if (first[i] != second[i]) {
        return true;
      }
    }
    return false;
  }

}
