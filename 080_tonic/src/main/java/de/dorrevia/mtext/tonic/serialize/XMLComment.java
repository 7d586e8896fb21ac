package de.dorrevia.mtext.tonic.serialize;

/**
 * A comment consisting of text with information on indentation to be used
 * during serialization.
 */
public class XMLComment
{
  /**
   * Text of the comment, without any comment marker.
   */
  public String mText;

  /**
   * If true, comment text should be indented during serialization.
   */
  public boolean mCommentIndent;

  /**
   * The text is held without comment markers. Both fields are public, so they can change after
   * construction.
   */
  public XMLComment(String text, boolean commentIndent)
  {
    mText = text;
    mCommentIndent = commentIndent;
  }

  public String getText()
  {
    return mText;
  }

  public boolean shouldIndentComment()
  {
    return mCommentIndent;
  }
}
