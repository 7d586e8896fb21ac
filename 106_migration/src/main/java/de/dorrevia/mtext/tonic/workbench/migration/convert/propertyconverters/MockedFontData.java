/*
 * Supplies font data that carries names but no real metrics: every size and width query returns 0
 * and every character is reported displayable, so conversion can run without loading a font. Names
 * come from the wrapped FontInformation unless a forced value was given, and the resolved name is
 * always the forced one.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters;

import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.GenericFontDataImpl;

public class MockedFontData extends GenericFontDataImpl
{
  /* state */
  private final String mForcedResolvedFontName;
  /**
   * A null in any of these three fields means its getter falls back to the inherited value from
   * the FontInformation.
   */
  private final String mForcedFontFamily;
  private final String mForcedFontName;
  private final String mForcedMtextFontName;

  /**
   * The resolved name is mandatory; the check runs after super, so a null name fails with
   * IllegalStateException only once the base class has been built.
   */
  public MockedFontData( final FontManager fontManager, final FontInformation fontInformation, final String resolvedFontName, final String fontFamily, final String fontName, final String fontMtextName )
  {
    super( fontManager, fontInformation );

    mForcedResolvedFontName = resolvedFontName;
    if( mForcedResolvedFontName == null )
    {
      throw new IllegalStateException( "Resolved font name cannot be null" );
    }

    mForcedFontFamily = fontFamily;
    mForcedFontName = fontName;
    mForcedMtextFontName = fontMtextName;
  }

  public int getCharHeight( final char c )
  {
    return 0;
  }

  public int getCharDescent( final char c )
  {
    return 0;
  }

  public int getAscent()
  {
    return 0;
  }

  public int getCharLeading( final char c )
  {
    return 0;
  }

  public int getStringWidth( final String text )
  {
    return 0;
  }

  public boolean canDisplay( final char c )
  {
    return true;
  }

  public int getCapHeight()
  {
    return 0;
  }

  protected void updateCharInfo( final char c )
  {
    // do nothing, there is no char information to update
  }

  public int calculateFillDensity()
  {
    return 0;
  }

  @Override
  public String getFontFamily()
  {
    return (mForcedFontFamily != null) ? mForcedFontFamily : super.getFontFamily();
  }

  @Override
  public String getFontName()
  {
    return (mForcedFontName != null) ? mForcedFontName : super.getFontName();
  }

  @Override
  public String getMTextName()
  {
    return (mForcedMtextFontName != null) ? mForcedMtextFontName : super.getMTextName();
  }

  /**
   * Never null, since the constructor rejects a null resolved name.
   */
  public String getResolvedFontName()
  {
    return mForcedResolvedFontName;
  }

  @Override
  public String toString()
  {
    // Also prints the inherited mFontInformation, so forced values and their fallback source can
    // be compared.
    return "MockedFontData [mForcedResolvedFontName=" + mForcedResolvedFontName
        + ", mForcedFontFamily=" + mForcedFontFamily + ", mForcedFontName=" + mForcedFontName
        + ", mForcedMtextFontName=" + mForcedMtextFontName + ", mFontInformation="
        + mFontInformation + "]";
  }
}
