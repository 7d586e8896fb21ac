/*
 * Strips ampersand markers from a label: '&&' becomes a literal '&', and '&x' marks x as the
 * mnemonic, stored upper-cased with its index in the stripped label. For 'Sa&ve' the label is
 * 'Save', the char 'V' and the index 2; with no marker the index stays -1 and the char ' '.
 */
package de.dorrevia.mtext.editor.device.swing;

public class MnemonicsParser
{
  String   mLabel;
  char     mMnemonicChar  = ' ';
  int      mMnemonicIndex = -1;

  public MnemonicsParser( String value )
  {
    if( value.indexOf('&') > -1 )
    {
      StringBuffer sb = new StringBuffer( value.length() );
  
      boolean amp = false;
      int mnemonicIndex = -1;
      for( int i = 0; i < value.length(); i++ )
      {
        char c = value.charAt(i);
        if( c == '&' )
        {
          if( amp )
          {
            sb.append('&');
            amp = false;
          }
          else {
            amp = true;
          }
        }
        else {
          if( amp )
          {
            // This is the position in the output before c is appended; a later marker overwrites
            // an earlier one.
            mnemonicIndex = sb.length();
            mMnemonicChar = Character.toUpperCase(c);
            amp = false;
          }
          sb.append(c);
        }
      }
      mLabel = sb.toString();
      if( mnemonicIndex <  sb.length() ) {
        mMnemonicIndex = mnemonicIndex;
      }
    }
    else {
      mLabel = value;
    }   
  }
  
  public String getLabel()
  {
    return mLabel;
  }

  public char getMnemonicChar()
  {
    return mMnemonicChar;
  }

  public int getMnemonicIndex()
  {
    return mMnemonicIndex;
  }
}
