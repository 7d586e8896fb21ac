package de.dorrevia.mtext.editor.model;

/**
 * Collects the lines of a top or bottom text; top takes precedence if both are active.
 */
class TopBotStack
{
    private final StringBuffer mTopLines = new StringBuffer();
    private final StringBuffer mBotLines = new StringBuffer();
    private boolean mInsideTop;
    private boolean mInsideBot;

    /**
     * @return the topLines
     */
    char[] getTopLines()
    {
        // Returns a fresh copy each call.
        return mTopLines.toString().toCharArray();
    }

    /**
     * @return the botLines
     */
    char[] getBotLines()
    {
        return mBotLines.toString().toCharArray();
    }

    /**
     * @return the insideTop
     */
    boolean isInsideTop()
    {
        return mInsideTop;
    }

    /**
     * @param insideTop the insideTop to set
     */
    void setInsideTop(boolean insideTop)
    {
    	// The buffer is cleared only when entering, so the collected lines stay readable after
    	// leaving.
    	if (mInsideTop != insideTop)
    	{
	        mInsideTop = insideTop;
	        if (mInsideTop)
	        {
	        	mTopLines.setLength(0);
	        }
    	}
    }

    /**
     * @return the insideBot
     */
    boolean isInsideBot()
    {
        return mInsideBot;
    }

    /**
     * @param insideBot the insideBot to set
     */
    void setInsideBot(boolean insideBot)
    {
    	if (mInsideBot != insideBot)
	  	{
	        mInsideBot = insideBot;
	        if (mInsideBot)
	        {
	        	mBotLines.setLength(0);
	        }
	  	}
    }

    /**
     * Returns whether we are inside a top/bot text.
     */
    boolean isInsideTopBot()
    {
        return isInsideTop() || isInsideBot();
    }

	/**
	 * Appends the line to the top or bot text currently being collected.
	 * @param line the line to append
	 */
	void appendLine(String line) {
		if (isInsideTop()) {
			// Each line gets "\n"; lines outside both texts are ignored.
			mTopLines.append(line + "\n");
		} else if (isInsideBot()) {
			mBotLines.append(line + "\n");
		}
	}
}
