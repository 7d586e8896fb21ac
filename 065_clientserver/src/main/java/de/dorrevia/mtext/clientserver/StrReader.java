/*
 * Reads one TaskResultSet from a stream in the STR binary format, and tags the reader with the STR
 * protocol name and version, taken from Protocols byte constants decoded as ISO-8859-1.
 */
package de.dorrevia.mtext.clientserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
* ResultSet Reader which reads data in a StreamParser-compliant
* binary format (STR).
*/
public class StrReader extends TaskResultSetReader
{

// == Constructors =====================================================
  public StrReader()
  {
    setProtocolName(new String(Protocols.C_STRPROTOCOL,StandardCharsets.ISO_8859_1));
    setProtocolVersion(new String(Protocols.C_STRPROTOCOLVERSION,StandardCharsets.ISO_8859_1));
  }


// == Methods ==========================================================
  
    /**
    * TaskResultSet am Stream lesen.
    */
  public TaskResultSet readTaskResultSet(InputStream stream)
  throws CommErrorInfo,
         java.io.IOException,
         StreamParserException
  {
    TaskResultSet resultSet = null;

    // The superclass step runs first on the same stream, so the StreamParser starts reading
    // wherever that call leaves the stream.
    super.readTaskResultSet(stream);
    StreamParser streamParser = new StreamParser(stream);
    // A top-level object other than a TaskResultSet fails this cast with a ClassCastException.
    resultSet = (TaskResultSet)ObjectFactory.read(streamParser);
    return resultSet;
  }
  
}
