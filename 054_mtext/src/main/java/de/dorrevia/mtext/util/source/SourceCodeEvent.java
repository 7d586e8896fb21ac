package de.dorrevia.mtext.util.source;

import java.util.EventObject;

/**
 * Fired when the source code, owned by the object ISourceCode changes
 * or a source code listener is to be removed because source code gets
 * disposed.
 */
public class SourceCodeEvent extends EventObject
{
  /**
   * The LINE_EDITED event is delivered to indicate that the content
   * of the affected line has been overwritten.
   */
  public static final int LINE_EDITED = 1;

  /**
   * The LINE_REMOVED event is delivered to indicate that the
   * affected line has been removed from the source.
   */
  public static final int LINE_REMOVED = 2;

  /**
   * The LINE_ADDED event is delivered to indicate that a new line
   * has been added to the source or insert into it.
   */
  public static final int LINE_ADDED = 3;

  /**
   * The SOURCE_CLEARED event is delivered to indicate that the
   * source code has been cleared and is empty now.
   */
  public static final int SOURCE_CLEARED = 4;

  /**
   * The SOURCE_BASE_MODIFIED event is sent to indicate that the base
   * source has been modified externally.
   */
  public static final int SOURCE_BASE_MODIFIED = 5;

  /**
   * The SOURCE_DISPOSED event is fired when source code object and
   * optional source code listeners are disposed. This allows any
   * external listeners to remove their resources as well.
   */
  public static final int SOURCE_DISPOSED = 6;

  /**
   * The source code instance owning the line and initiating the event.
   */
  private final ISourceCode mSourceCode;

  /**
   * The line removed/added/changed. Can be <code>null</code>.
   */
  private final ISourceCodeLine mLine;

  /**
   * The position of the line removed/added/changed or -1 if not
   * known.
   */
  private int mLineNumber;

  /**
   * To quickly determine the number of lines removed resp. added.
   * Usual values are -1, 0 and 1.
   */
  private final int mLinesAdded;

  /**
   * The type of this event.
   *
   * @see #getEventType()
   */
  private final int mEventType;

  /**
   * Constructs a new event.
   */
  public SourceCodeEvent(ISourceCode sourceCode, int eventType,
                         ISourceCodeLine line, int lineNumber,
                         int linesAdded)
  {
    // EventObject rejects a null source with IllegalArgumentException.
    super(sourceCode);
    mSourceCode = sourceCode;
    mLine = line;
    mEventType = eventType;
    // Not final, because getLineNumber may replace -1 with the resolved index.
    mLineNumber = lineNumber;
    mLinesAdded = linesAdded;
  }

  /**
   * The source code instance owning the line and initiating the event.
   *
   * @return an {@link ISourceCode}.
   */
  public ISourceCode getSourceCode() {
    return mSourceCode;
  }

  /**
   * The line removed/added/changed. Can be <code>null</code>.
   *
   * @return the line or null.
   */
  public ISourceCodeLine getLine() {
    return mLine;
  }

  /**
   * One of the {@link #LINE_EDITED}, {@link #LINE_REMOVED},
   * {@link #LINE_ADDED}, {@link #SOURCE_CLEARED},
   * {@link #SOURCE_BASE_MODIFIED}, {@link #SOURCE_DISPOSED} constants.
   *
   * @return the event type. 
   */
  public int getEventType() {
    return mEventType;
  }

  /**
   * The position of the line removed/added/changed or -1 if not
   * known.
   *
   * @return the position/index.
   */
  public int getLineNumber() {
    // Resolved lazily against the source's state at the first call and cached, so later changes to
    // the source are not reflected. With a null line, -1 is returned.
    if (mLineNumber == -1 && mLine != null) {
      mLineNumber = mSourceCode.indexOf(mLine);
    }
    return mLineNumber;
  }

  /**
   * To quickly determine the number of lines removed resp. added.
   * Usual values are -1, 0 and 1.
   *
   * @return the number.
   */
  public int getLinesAdded() {
    return mLinesAdded;
  }
}
