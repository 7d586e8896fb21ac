package de.dorrevia.mtext.pclbox.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class PCLCharsets
{
  /**
   * Charset of EditPCL metadata values (ESC&amp;p...A with a &lt;...&gt; value). Every byte maps to
   * one character and back, so values are written back unchanged.
   */
  public static final Charset EDIT_PCL_CHARSET = StandardCharsets.ISO_8859_1;

  private PCLCharsets()
  {
  }
}
