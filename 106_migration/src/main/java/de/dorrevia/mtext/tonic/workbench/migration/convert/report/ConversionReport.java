/*
 * Contract for recording what happens while files are converted. Callers set the current file,
 * line and charset, then report info, warning and error messages and record each copied or
 * converted file. DummyConverterLog accepts every call and does nothing, so a converter can run
 * without keeping a report.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.report;

import java.nio.charset.Charset;

public interface ConversionReport
{
  void logCopyiedFile( String messages, String file );

  void logConvertedFile( String messages, String file );

  void setCurrentLine( int lineNumber );

  void setUsedCharset( Charset charset );

  void setCurrentFile( String filename );

  void info( String message );

  void warn( String message );

  /**
   * Meant to suppress repeats of the same message on the same line; the default handler keys this
   * on the current line number plus the message text.
   */
  void warnOncePerLine( String message );

  void error( String message );

  void error( String message, Throwable t );

  /**
   * Empty placeholder implementation that can be used as dummy ConverterLog.
   */
  class DummyConverterLog implements ConversionReport
  {
    @Override
    public void setCurrentLine( int lineNumber )
    {
    }

    @Override
    public void setUsedCharset( Charset chraset )
    {
    }

    @Override
    public void setCurrentFile( String filename )
    {
    }

    @Override
    public void info( String message )
    {
    }

    @Override
    public void warn( String message )
    {
    }

    @Override
    public void warnOncePerLine( String message )
    {
    }

    @Override
    public void error( String message )
    {
    }

    @Override
    public void error( String message, Throwable t )
    {
    }

    @Override
    public void logCopyiedFile( String messages, String file )
    {
    }

    @Override
    public void logConvertedFile( String messages, String file )
    {
    }
  }
}
