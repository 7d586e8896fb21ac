/*
 * Joins a String array into one comma-separated string and splits it back, escaping commas and
 * backslashes inside the elements with a backslash.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.util.ArrayList;

/**
 * Converts a String Array to String by separating the elements by a ',', which can be escaped.
 */
public class StringArrayConverter implements Converter<String[]>
{
  @Override
  public boolean isArrayConverter()
  {
    return true;
  }

  @Override
  public String convert(String[] value)
  {
    // Null and empty arrays both become null, and deconvert returns null for null or "", so
    // neither comes back as an empty array.
    if (value == null || value.length == 0)
    {
      return null;
    }
    else
    {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < value.length; i++)
      {
        if (i > 0)
        {
          result.append(',');
        }
        result.append(escape(value[i]));
      }
      return result.toString();
    }
  }

  private String escape(String value)
  {
    if (value.indexOf(',') < 0 && value.indexOf('\\') < 0)
    {
      return value;
    }
    StringBuilder result = new StringBuilder(value);
    for (int i = 0; i < result.length(); i++)
    {
      char c = result.charAt(i);
      if (c == ',' || c == '\\')
      {
        result.insert(i, '\\');
        // Skips the character just shifted right by the insert, so it is not escaped twice; e.g.
        // "a,b" becomes "a\,b".
        i++;
      }
    }
    return result.toString();
  }

  @Override
  public String[] deconvert(String convertedValue)
  {
    if (convertedValue == null || convertedValue.length() == 0)
    {
      return null;
    }
    else
    {
      ArrayList<String> result = new ArrayList<>();
      StringBuilder val = new StringBuilder();
      // Records that the last character read was an unescaped separator, so a trailing comma
      // yields a final empty element.
      boolean comma = false;
      boolean esc = false;
      for (int i = 0; i < convertedValue.length(); i++)
      {
        char c = convertedValue.charAt(i);
        if (esc)
        {
          val.append(c);
          esc = false;
        }
        else
        {
          switch (c)
          {
            case '\\':
              esc = true;
              comma = false;
              break;
            case ',':
              comma = true;
              result.add(val.toString());
              val.setLength(0);
              break;
            default:
              comma = false;
              val.append(c);
              break;
          }
        }
      }
      // For example, "a," gives ["a", ""], "a,b" gives ["a", "b"], and "a\,b" gives ["a,b"].
      if (comma || val.length() > 0)
      {
        result.add(val.toString());
      }
      return result.toArray(new String[result.size()]);
    }
  }
}
