package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
* A data writer implementation which writes RequestData in the
* StreamParser-compliant binary format (STR).
*/
public class StrWriter extends RequestDataWriter
{

// == Constructors =====================================================
  public StrWriter()
    {
    setProtocolName(new String(Protocols.C_STRPROTOCOL,StandardCharsets.ISO_8859_1));
    setProtocolVersion(new String(Protocols.C_STRPROTOCOLVERSION,StandardCharsets.ISO_8859_1));
  }
// == Methods ==========================================================
public void writeRequestData(OutputStream stream, RequestData requestData)
{
    super.writeRequestData(stream, requestData);
    
    // The protocol version encoding goes before the STR payload, after the data written by the
    // base writer.
    super.writeProtocolVersionEncoding(stream);

    try
    {
    // MTextRequestData is written with type id 100 and any other RequestData with 200.
    StreamParser streamParser = new StreamParser(stream);

    // MTextRequestData wird mit einer eigenen Typ-ID geschrieben
    if(requestData instanceof MTextRequestData)
        ObjectFactory.write(streamParser,requestData,100); 
    else
        ObjectFactory.write(streamParser,requestData,200); 
    }
    catch (IOException ioException)
    {
    // This method declares no checked exceptions, so a write failure is reported and then
    // passed on as an unchecked exception.
    Debug.reportException("Writing RequestData through StrWriter failed.",ioException,2);
    throw new UncheckedIOException("Writing RequestData through StrWriter failed.",ioException);

    }
}

}
