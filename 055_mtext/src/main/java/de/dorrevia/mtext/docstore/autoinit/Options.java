/*
 * Fixed script-reading settings: scripts are decoded as UTF-8, and text from "--" to the end of a
 * line is comment.
 */
package de.dorrevia.mtext.docstore.autoinit;

public class Options
{
 private     String  mScriptEncoding  = "UTF-8";
 private     String  mCommentDelimiter  = "--";


public Options()
{
}

public String  getScriptEncoding()
{
 return mScriptEncoding;
}

public String   getCommentDelimiter()
{
 return mCommentDelimiter;
}

} // Options
