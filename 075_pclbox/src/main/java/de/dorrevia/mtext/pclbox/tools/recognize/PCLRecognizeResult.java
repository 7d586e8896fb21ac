/*
 * The three outcomes of recognizing input: PCL, plain text, or neither.
 */
package de.dorrevia.mtext.pclbox.tools.recognize;

public enum PCLRecognizeResult {

  PCL,
  RAW_TEXT,
  UNRECOGNIZED

}
