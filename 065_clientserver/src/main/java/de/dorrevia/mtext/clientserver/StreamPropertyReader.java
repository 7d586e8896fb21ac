package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
* Dient zum Lesen von Eigenschaften eines Streams sowie von
* einzelnen Zeilen.
* Zum Beispiel um Standard-Informationen am Anfang der
* typgesteuerten Protokolle dem jeweiligen Reader übergeben zu können.
*/
public class StreamPropertyReader
{
// == ClassMembers =====================================================
  public final static int ERR_READNUMPROP                = 9;
  public final static int ERR_READVARLENPROP             =10; 
  public final static int ERR_READBOOLPROP               =11; 

// == Members ==========================================================
protected InputStream m_stream = null;
private int m_ReadPos = 0;

// == Constructors =====================================================

public StreamPropertyReader(InputStream stream)
{
m_stream = stream;
m_ReadPos = 0;
}

// == Methods ==========================================================

public int getReadPos()
{
return m_ReadPos;
}

/**
 * Liest eine Zeile von Eingabestrom. Dabei beenden New Line (<code>"\n"</code>)
 * und Carriage Return (<code>"\r"</code>) die Zeile; ein <code>"\n"</code>
 * am Zeilenanfang wird übersprungen.
 *
 * @param buf Puffer
 * @param iMaxLen maximale Anzahl zu lesender Zeichen
 * @return Anzahl gelesener Zeichen oder:
 *         <UL>
 *         <LI><CODE>-1</CODE>, wenn das Zeichen 127 gelesen wurde</LI>
 *         <LI><CODE>-1</CODE>, wenn das Ende des Stroms erreicht wurde</LI>
 *         </UL>
 */
public int readLine(byte[] buf, int iMaxLen)
throws java.io.IOException
{
  int i = 0 ;
  byte[] b = new byte[1];

  // buf must hold iMaxLen + 1 bytes, because the loop runs while i <= iMaxLen.
  while (i <= iMaxLen)
  {
    int iGot = m_stream.read(b);
    // The position counts every byte requested and is reported in CommErrorInfo to locate the
    // failure.
    ++m_ReadPos;
    if (iGot < 0)
      return -1;
    switch (b[0])
    {
    case '\n':
      if (i > 0)		// "\n" am Zeilenanfang wird übersprungen
        return i;
      break;
    case '\r':
      return i;
    // Byte 127 ends reading with -1 wherever it appears in the line.
    case 127:
      // Verbindungsproblem
      return -1;
    default:
      buf[i++] = b[0];
      break;
    } // Ende von switch
  }   // Ende von while
  return i;

}

public int readBytes(byte[] buf, int iLen)
{
  byte[] b = new byte[1];
  int iRead = 0;
  
  try
  {
    for (int i=0; i<iLen; ++i)
    {
      if (m_stream.read(b,0,1) < 0)
        break;
      buf[i]=b[0];
      ++m_ReadPos;
      ++iRead;
    }
  }
  catch (java.io.IOException ioExcept)
  {
    Debug.reportException("IOException.", ioExcept, 2);
    // -1 on IOException lets callers that compare with the requested length treat it as a failure.
    return -1;
  }
  return iRead;
}

/** 
 * Liest numerische Property, zum Beispiel "123." liefere 123. 
 * Mit abschließenden Punkt. 
 * 
 * @return Numerische Property 
 */ 
public int readNumericProperty() 
throws CommErrorInfo 
{ 
byte[] c = new byte[1]; 
int iDigits = 0; 
int iResult = 0; 
 
  while (iDigits < 32) 
    { 
    if (readBytes(c, 1) != 1) 
      {
      throw new CommErrorInfo(1000,ERR_READNUMPROP,m_ReadPos); 
      }
 
    if (c[0] < '0' || c[0] > '9') 
      { 
       // Abschließenden Punkt abwarten 
      if (c[0] == '.')
        {  
        return iResult; 
        }
      else
        {
        throw new CommErrorInfo(1000,ERR_READNUMPROP,m_ReadPos); 
        }     
      } 
      // Example: "123." accumulates 1, 12, 123 and returns on the dot. More than 32 digits without
      // a dot throws.
      iResult = 10 * iResult + (c[0] - '0');  ++iDigits; 
    } 
 
throw new CommErrorInfo(1000,ERR_READNUMPROP,m_ReadPos); 
}


/** 
 * Liest numerische Property, zum Beispiel "123." liefere 123. 
 * Mit abschließenden Punkt. 
 * 
 * @return Numerische Property als String, ohne Punkt. 
 */ 
public String readNumericPropertyStr() 
throws CommErrorInfo 
{ 
byte[] c = new byte[1]; 
int iDigits = 0; 
byte[] buf = new byte[32];
 
  while (iDigits < 32) 
    { 
    if (readBytes(c, 1) != 1) 
      {
      throw new CommErrorInfo(1000,ERR_READNUMPROP,m_ReadPos); 
      }
 
    if (c[0] < '0' || c[0] > '9') 
      { 
       // Abschließenden Punkt abwarten 
      if (c[0] == '.')
        {  
        // The digits are returned without the dot and keep leading zeros, e.g. "007." yields
        // "007".
        return new String(buf,0,iDigits,StandardCharsets.ISO_8859_1); 
        }
      else
        {
        throw new CommErrorInfo(1000,ERR_READNUMPROP,m_ReadPos); 
        }     
      }

    // buf has 32 bytes, the same as the digit limit, so the index stays in range.
    buf[iDigits] = c[0]; ++iDigits; 
    } 
 
throw new CommErrorInfo(1000,ERR_READNUMPROP,m_ReadPos); 
}

/** 
 * Liest boolsche Property, zum Beispiel "0" oder "1". 
 * 
 * @return Gelesener boolscher Wert 
 */ 
public boolean readBooleanProperty() 
throws CommErrorInfo 
{ 
byte[] c = new byte[1]; 
 
 if (readBytes(c, 1) != 1) 
   {
   throw new CommErrorInfo(1000,ERR_READBOOLPROP,m_ReadPos); 
   }
 
  // Any byte other than '1' reads as false.
  return (c[0] == '1' ? true : false); 
} 



}
