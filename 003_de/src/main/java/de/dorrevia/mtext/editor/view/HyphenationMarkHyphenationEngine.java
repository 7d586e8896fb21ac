package de.dorrevia.mtext.editor.view;

import java.util.Locale;

public class HyphenationMarkHyphenationEngine implements HyphenationEngine
{
  public HyphenationMarkHyphenationEngine(HyphenationEngine engine)
  {
    mEngine = engine;
  }
  
  public HyphenationResult getHyphenation(Locale language, String word)
  {
    // Must run before the check, because it resets and refills mHaveResult and the shared
    // positions.
    processWord( word );
    if( mHaveResult )
      return mResult;
    else 
      return mEngine != null ? mEngine.getHyphenation( language, word ) : null;
  }
  
  public long getLastSpellLoadTimestamp()
  {
    return mEngine == null ? 0 : mEngine.getLastSpellLoadTimestamp();
  }

  private void processWord(String word)
  {
    mHaveResult = false;
    mHyphenCount = 0;

    if( word.length() <= 0 )
      return;
    
    // ein Wort, das mit dieser Marke beginnt, wird nicht getrennt
    char c = word.charAt( 0 );
    if( '\uf022' == c )
    {
      mHaveResult = true;
      return;
    }
      
    // Positionen der Trennmarken sammeln
    for( int i = 0; i < word.length(); i++ )
    {
      c = word.charAt( i );
      if( '\uf021' == c )
      {
        // The loop stops once 64 marks are stored, which keeps this index inside the array.
        mHyphens[ mHyphenCount ] = i;
        mHyphenCount++;
        mHaveResult = true;
        if( mHyphenCount >= HYP_MAX_COUNT )
          break;
      }
    }
  }
  
  private static final int HYP_MAX_COUNT = 64;

  public class HyphenationMarkHyphenationResult implements HyphenationResult
  {
    public int getCount()
    {
      return Math.min( mHyphenCount, mHyphens.length );
    }

    public int getPosition(int index)
    {
      return mHyphens[index];
    }

    public void shift(int index)
    {
      // Adds one to each stored position at or after index; for example, positions 3 and 7 become
      // 3 and 8 after shift(5).
      for( int i = 0; i < mHyphens.length; i++ )
      {
        if( mHyphens[ i ] >= index )
          mHyphens[ i ]++;
      }
    }
  }
  
  private boolean mHaveResult;
  private int mHyphenCount;
  private int []mHyphens = new int[ HYP_MAX_COUNT ];
  HyphenationEngine mEngine;
  HyphenationMarkHyphenationResult mResult = new HyphenationMarkHyphenationResult();

}
