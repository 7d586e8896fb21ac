/*
 * Declares a callback that receives text and returns a string.
 */
package de.dorrevia.mtext.tonic.data.script;

public interface PrintHandler
{
  String print(String text);
}
