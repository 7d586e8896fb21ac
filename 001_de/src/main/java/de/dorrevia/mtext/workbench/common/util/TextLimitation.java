/*
 * Limits the encoded byte length of an SWT Text by vetoing edits through a verify listener. The
 * constructors turn a negative limit into 256 bytes and a null charset into UTF-8, while the
 * setters store values as given. activateLimitation and deactivateLimitation attach and detach one
 * listener instance. The listener reads the limit, charset and truncation flag on every event, so
 * setter changes apply to the next edit.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.nio.charset.Charset;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

public class TextLimitation {
  public static final Charset DEFAULT_ENCODING = Charset.forName("UTF-8");
  public static final int DEFAULT_BYTE_LIMITATION = 256;

  private boolean mTruncateLongText;
  private int mByteLimitation;
  private Charset mEncoding;
  private Text mText;
  private LimitedTextListener mListener;

  public TextLimitation(Text text, int byteLimitation) {
    this(text, byteLimitation, true, DEFAULT_ENCODING);
  }

  public TextLimitation(Text text, int byteLimitation, boolean truncateLongText) {
    this(text, byteLimitation, truncateLongText, DEFAULT_ENCODING);
  }

  public TextLimitation(Text text, int byteLimitation, boolean truncateLongText, Charset encoding) {
    mText = text;
    mByteLimitation = byteLimitation < 0 ? DEFAULT_BYTE_LIMITATION : byteLimitation;
    mTruncateLongText = truncateLongText;
    mEncoding = encoding == null ? DEFAULT_ENCODING : encoding;
    mListener = new LimitedTextListener();
  }

  public void activateLimitation() {
    mText.addVerifyListener(mListener);
  }

  public void deactivateLimitation() {
    mText.removeVerifyListener(mListener);
  }

  public boolean isTruncateLongText() {
    return mTruncateLongText;
  }

  public void setTruncateLongText(boolean truncateLongText) {
    mTruncateLongText = truncateLongText;
  }

  public Charset getEncoding() {
    return mEncoding;
  }

  public void setEncoding(Charset encoding) {
    mEncoding = encoding;
  }

  public int getByteLimitation() {
    return mByteLimitation;
  }

  public void setByteLimitation(int byteLimitation) {
    mByteLimitation = byteLimitation;
  }

  @Override
  public String toString() {
    String s = this.getClass().getName() + " {ByteLimitation=" + mByteLimitation + " Encoding=" + mEncoding.name() + " TruncateLongText=" + mTruncateLongText + "}";
    return s;
  }

  class LimitedTextListener implements VerifyListener {

    /**
     * Works on the text SWTUtils.verifyText derives from the event; an empty result returns early
     * and leaves e.doit untouched. When that text is too long and truncation is on, e.text is cut
     * from its end one character at a time, keeping at least one character, until the derived text
     * fits. For example, a limit of 10 against 12 ASCII bytes tries length-1 and then accepts
     * length-2. An overflowing single-character insert is simply rejected.
     */
    public void verifyText(VerifyEvent e) {
      String text = SWTUtils.verifyText(e);
      if (StringUtilities.isEmpty(text)) {
        return;
      }

      boolean doit = checkLimitation(text);

      if (mTruncateLongText && !doit && e.text.length() > 1) {
        for (int i = e.text.length() - 1; i > 0; i--) {
          e.text = e.text.substring(0, i);
          text = SWTUtils.verifyText(e);
          if (checkLimitation(text)) {
            doit = true;
            break;
          }
        }
      }

      e.doit = doit;
    }

    private boolean checkLimitation(String text) {
      byte[] bytes = text.getBytes(mEncoding);
      if (bytes.length <= mByteLimitation) {
        return true;
      }

      return false;
    }
  }

}
