/*
 * Collects lines into a top or a bottom buffer while the matching flag is set and drops them
 * otherwise; the top buffer wins when both flags are on. Switching a flag on empties its buffer,
 * while switching it off keeps the text. The getters return that text as fresh char arrays, with a
 * newline after each line.
 */
package de.dorrevia.mtext.editor.model;

class TopBotStack
{
  private final StringBuffer mTopLines = new StringBuffer();
  private final StringBuffer mBotLines = new StringBuffer();

  private boolean mInsideTop;
  private boolean mInsideBot;

  char[] getTopLines()
  {
    return mTopLines.toString().toCharArray();
  }

  char[] getBotLines()
  {
    return mBotLines.toString().toCharArray();
  }

  boolean isInsideTop()
  {
    return mInsideTop;
  }

  void setInsideTop(boolean insideTop)
  {
    // Only a change of value counts, so setting an already set flag keeps the gathered lines.
    if (mInsideTop != insideTop)
    {
      mInsideTop = insideTop;
      if (mInsideTop)
        mTopLines.setLength(0);
    }
  }

  boolean isInsideBot()
  {
    return mInsideBot;
  }

  void setInsideBot(boolean insideBot)
  {
    if (mInsideBot != insideBot)
    {
      mInsideBot = insideBot;
      if (mInsideBot)
        mBotLines.setLength(0);
    }
  }

  boolean isInsideTopBot()
  {
    return isInsideTop() || isInsideBot();
  }

  void appendLine(String line)
  {
    if (isInsideTop())
      mTopLines.append(line + "\n");
    else if (isInsideBot())
      mBotLines.append(line + "\n");
  }
}
