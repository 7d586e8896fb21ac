/*
 * Records where line formatting stands inside a span. It holds the span, an offset into it, its
 * language, the part instance, a token, a style dimension handler and cached font metrics. A new
 * position starts at a given offset (zero by default) with a fresh token, a handler built from the
 * span's style, and no metrics. The copy constructor moves to another offset and reuses every
 * other value from an existing position, including the same token, handler and metrics objects.
 * Font metrics are the only mutable field and can be set later.
 */
package de.dorrevia.mtext.tonic.format.line;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.format.dimension.StyleDimensionHandler;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainer;
import de.dorrevia.mtext.tonic.format.line.helpers.FormatterResult;

public class LineFormatPosition implements FormatterResult {

  private final Span mSpan;
  private final int mSpanOffset;
  private final FormattingToken mToken;
  private final StyleDimensionHandler<Span> mDimensionHandler;
  private final AbstractPartInstance mInstance;

  private final Language mLanguage;
  /**
   * This field is null until setFontMetrics is called, unless it was copied from another position.
   */
  private FontMetricsContainer mFontMetrics;

  private LineFormatPosition(
      Span span,
      Language language,
      int spanOffset,
      FormattingToken token,
      StyleDimensionHandler dimensionHandler,
      FontMetricsContainer fontMetrics,
      AbstractPartInstance instance)

  {
    mSpan = span;
    mLanguage = language;
    mInstance = instance;

    mSpanOffset = spanOffset;
    mToken = token;
    mDimensionHandler = dimensionHandler;
    mFontMetrics = fontMetrics;
  }

  private LineFormatPosition(
      Span span,
      Language language,
      int spanOffset,
      FormattingToken token,
      AbstractPartInstance instance)

  {
    // This needs a non-null span with a style, because both the language and the handler are
    // derived from that style.
    this(span, language, spanOffset, token, new StyleDimensionHandler(span.getStyle()), null, instance);
  }

  public LineFormatPosition(Span span, AbstractPartInstance instance) {
    this(span, span.getStyle().getLanguage(), 0, new FormattingToken(), instance);
  }

  /**
   * A copy keeps references, so setting metrics on the copy later leaves the source unchanged, but
   * the token and handler are the same instances.
   */
  public LineFormatPosition(int spanOffset, LineFormatPosition formatDetails) {
    this(formatDetails.getSpan(), formatDetails.getLanguage(), spanOffset, formatDetails.getToken(),
        formatDetails.getDimensionHandler(), formatDetails.getFontMetrics(), formatDetails.getInstance());
  }

  public LineFormatPosition(Span span, int spanOffset, AbstractPartInstance instance) {
    this(span, span.getStyle().getLanguage(), spanOffset, new FormattingToken(), instance);
  }


  public Span getSpan() {
    return mSpan;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  public AbstractPartInstance getInstance() {
    return mInstance;
  }

  public int getSpanOffset() {
    return mSpanOffset;
  }

  public FormattingToken getToken() {
    return mToken;
  }

  public StyleDimensionHandler<Span> getDimensionHandler() {
    return mDimensionHandler;
  }

  public FontMetricsContainer getFontMetrics() {
    return mFontMetrics;
  }

  public void setFontMetrics(FontMetricsContainer fontMetrics) {
    mFontMetrics = fontMetrics;
  }

  @Override
  public String toString() {
    return "LineFormatPosition [mSpanOffset=" + mSpanOffset + (mSpan != null ? ", mSpan.length=" + mSpan.length(null) : "") + ", mSpan=" + mSpan
        + ", mToken=" + mToken + "]";
  }

}
