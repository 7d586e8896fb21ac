package de.dorrevia.mtext.pclbox.util;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reads the numeric parameters of HP-GL/2 commands, which the raw parser hands on as ASCII bytes.
 * Numbers follow the same rules as PCL values (see {@link PCLValues}).
 */
public class HPGLParameters
{
  private HPGLParameters()
  {
  }

  /**
   * Returns the parameter at the given index, or the default value when there are fewer
   * parameters.
   */
  public static byte[] extract(List<byte[]> parameters, int index, String defaultValue)
  {
    if (index < parameters.size())
      return parameters.get(index);
    return defaultValue.getBytes(StandardCharsets.US_ASCII);
  }

  public static int parseInt(byte[] parameter) throws PCLException
  {
    return PCLValues.parseInt(toString(parameter));
  }

  public static float parseFloat(byte[] parameter) throws PCLException
  {
    return PCLValues.parseFloat(toString(parameter));
  }

  public static double parseDouble(byte[] parameter) throws PCLException
  {
    return PCLValues.parseDouble(toString(parameter));
  }

  private static String toString(byte[] parameter)
  {
    return new String(parameter, StandardCharsets.US_ASCII);
  }
}
