package de.dorrevia.mtext.tonic.view;

import de.dorrevia.mtext.tonic.format.FormatterEventListener;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.FormattingToken;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.view.proptypes.BackgroundRect;

/**
 * Base for leaf views that hold a run of content. The direction defaults to left-to-right and is
 * set separately from the parent line's direction.
 */
public abstract class ContentView<P extends ParentedView> extends ParentedView<P> implements EditableView {
	/**
	 * Span item id used when a view has no span item of its own, as in the one-argument
	 * InlineObjectView constructor.
	 */
	public static final int FORMATTER_VIEW_SPAN_ITEM_ID = -1;
	
	private final int mSpanItemId;
	private final FormattingToken mToken;
	private final boolean mIsFormatterBasedContent;
	private BackgroundRect mBackgroundRect;
	private Direction mDirection = Direction.LEFT_TO_RIGHT;
	
	protected ContentView(P parent, int spanItemId, FormattingToken token,
			boolean isFormatterBasedContent) {
		super(parent);
		mToken = token;
		mSpanItemId = spanItemId;
		mIsFormatterBasedContent = isFormatterBasedContent;
	}
	
	public abstract String getValue(boolean calculatedOutput);

	@Override
	protected ViewCleanup createCleanupContext() {
		return new ViewCleanup.SpanViewCleanup();
	}
	
	public boolean isHyphenView() {
		return false;
	}
	
	public boolean isSpecialCharacterView() {
		return false;
	}
	
	public int getSpecialCharacterLeftCorrection(int tabStartPosition, char tabSymbol) {
		return 0;
	}
	
	/**
	 * Only the uncalculated value is checked. Subclasses that return a placeholder character
	 * override this.
	 */
	public boolean isEmpty() {
		if (getValue(false).length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * This is true if this content view is the result of a formatting process. Fill views which are not the
	 * result of a formatting process return false.
	 */
	public boolean isFormatterBasedContent() {
		return mIsFormatterBasedContent;
	}
	
	public FormattingToken getToken() {
		return mToken;
	}

	public int getSpanItemId() {
		return mSpanItemId;
	}
	
	/**
	 * If true, the view will be a focus manager if it is located between top level line views of sub container
	 * views (i.e. views of cells, text frames, etc.). This means focus is first travelling down into sub container
	 * views. If the view is a focus manager a ViewNavigator will be created at this view to navigate inside the
	 * wrapped sub container view. If the view is no focus manager focus travelling will continue with the next
	 * top level line view. 
	 */
	public boolean maintainsFocus() {
		return false;
	}
	
	public boolean isForcedLineBreak() {
		return false;
	}
	
	public int length(boolean calculatedOutput) {
		return getValue(calculatedOutput).length();
	}
	
	public BackgroundRect getBackgroundRect() {
		return mBackgroundRect;
	}

	public void setBackgroundRect(BackgroundRect backgroundRect) {
		mBackgroundRect = backgroundRect;
	}

	public boolean isCaseCorrectionCandidate() {
		return false;
	}
	
	/**
	 * By default the view is not split, and this same view is returned.
	 */
	public ContentView split(FormatterEventListener eventListener, FontMetricsManager fontMetrics, int viewOffset) throws MissingFontException {
		return this;
	}
	
	public void reverseOrderOfCombiningMarks() {
		// Nothing to do in most cases
	}
	
	public Direction getDirection() {
		return mDirection;
	}

	public void setDirection(Direction direction) {
		this.mDirection = direction;
	}

	public boolean isRtl() {
		if (mDirection == Direction.RIGHT_TO_LEFT) {
			return true;
		}
		return false;
	}
	
	public int viewOffsetToDomOffset(int viewOffset) {
		// Right-to-left views mirror the offset using the calculated-output length. With length 5,
		// view offset 1 maps to DOM offset 4.
		return isRtl() ? length(true) - viewOffset : viewOffset;
	}
	
	public int viewOffsetCorrection(int viewOffset, boolean calculateContentOutput) {
		return 0;
	}
	
	public boolean isRtlOppositeToParagraph() {
		// An empty view never counts as opposite to its paragraph, whatever its direction.
		if (!isEmpty()) {
			if (isRtl() != isRtlParagraph()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isRtlParagraph() {
		// The paragraph direction is taken from the parent line view
		P parentView = getParent();
		// Any parent other than a LineView is treated as a left-to-right paragraph.
		if (parentView instanceof LineView) {
			return ((LineView) parentView).isRtl();
		}
		return false;
	}
	
	public int getReadingDirectionStartOffset() {
		// Reading starts at the far end for right-to-left. With length 5, the start is 5 and the
		// end is 0.
		return isRtl() ? length(true) : 0;
	}
	
	public int getReadingDirectionEndOffset() {
		return isRtl() ? 0 : length(true);
	}
	
	public int getReadingDirectionStartOffsetMpt() {
		// Same mirroring as the character offsets, applied to the view width.
		return isRtl() ? getWidth() : 0;
	}
	
	public int getReadingDirectionEndOFfsetMpt() {
		return isRtl() ? 0 : getWidth();
	}
	
}
