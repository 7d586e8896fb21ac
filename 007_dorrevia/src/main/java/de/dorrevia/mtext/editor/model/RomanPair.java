/*
 * Holds an integer together with its Roman numeral string. Both fields are package-visible and
 * assigned in the constructor.
 */
package de.dorrevia.mtext.editor.model;

class RomanPair {
    int mArab;
    String mRoman;
   
    RomanPair(int arab, String roman)
    {
        mArab = arab;
        mRoman = roman;
    }
    
    public int getArab()
    {
        return mArab;
    }
    
    public String getRoman()
    {
        return mRoman;
    }
}
