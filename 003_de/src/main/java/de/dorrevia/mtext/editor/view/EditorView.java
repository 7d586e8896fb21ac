/*
 * Lays out a Document into a DocumentView and paints it on a Device, together with the caret and
 * an optional vertical guide line. It also maps between document offsets, twips and device
 * coordinates using the scroll offsets mLeft and mTop. Document change events are run on the AWT
 * event thread. There reformat rebuilds the layout under the write lock, then takes the read lock
 * to move the caret, repaint changed regions and refit the scrollbars. Painting and several
 * queries take the read lock, while reformat and setDocument take the write lock. After each
 * layout the vertical positions of insertion points are recomputed, and listeners are told only
 * when that list changed.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.PaintListener;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.device.ScreenDeviceListener;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Command;
import de.dorrevia.mtext.editor.model.CommandDsc;
import de.dorrevia.mtext.editor.model.CommandPlainText;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentChangeListener;
import de.dorrevia.mtext.editor.model.DocumentProperty;
import de.dorrevia.mtext.editor.model.DocumentTreeIterator;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FormFieldImageData;
import de.dorrevia.mtext.editor.model.IParagraphFormatter;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.InsertionPointStart;
import de.dorrevia.mtext.editor.model.MleMarkEnd;
import de.dorrevia.mtext.editor.model.MleMarkStart;
import de.dorrevia.mtext.editor.model.ModelElement;
import de.dorrevia.mtext.editor.model.ModelIterator;
import de.dorrevia.mtext.editor.model.RWLock;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the scroll target for both scrollbars, which drive moveTo, and as the paragraph
 * formatter that answers layout queries by delegating to the current DocumentView.
 */
public class EditorView implements ScrollBarTarget, IParagraphFormatter {

	/** Horizontal margin in twips that is added to the specified rectangle when calling {@link #scrollToView(Rectangle, boolean)} and the scroll position does not display the position. */
	private static final int HORIZONTAL_SCROLLTOVIEW_MARGIN = Constants.DEFAULT_CHAR_WIDTH_TWIPS;
	/** Vertical margin in twips that is added to the specified rectangle when calling {@link #scrollToView(Rectangle, boolean)} and the scroll position does not display the position. */
	private static final int VERTICAL_SCROLLTOVIEW_MARGIN = Constants.DEFAULT_CHAR_WIDTH_TWIPS;
	/**
	 * Set to null by dispose, so several readers copy it into a local before the null check.
	 */
	private volatile Device mDevice;

	private volatile Document mDocument = null;

	/**
	 * Replaced by setDocument and cleared by dispose; callers that may race copy it into a local
	 * first.
	 */
	private volatile DocumentView mDocumentView;

	/**
	 * May be null; every use in this class checks for null first.
	 */
	private Caret mCaret;

	/**
	 * Assigned only through setScrollbars; scroll, scrollPage, scrollToView and moveTo-driven
	 * paths expect both scrollbars to be set before they are used.
	 */
	private Scrollbar mHorzScrollbar;

	private Scrollbar mVertScrollbar;

	private final Locale mLocale;
	/** X-Position in twips of the vertical indicator line. */
	private Integer mVerticalLine;

	/**
	 * Guards the DocumentView tree: layout changes take the write lock, while painting, repainting
	 * and hit testing take the read lock.
	 */
	private final RWLock mLock = new RWLock();

	/**
	 * One horizontal mtext unit converted to twips; it is used as the horizontal line-scroll step.
	 */
	private static final int MINIMAL_SCROLL_STEP = Constants.mtextToTwipsX(1, false);

	private static final int HORIZONTAL_SCROLL_STEP = MINIMAL_SCROLL_STEP;

	private static final int VERTICAL_SCROLL_STEP = Constants.mtextToTwipsY(1);

	/**
	 * Negated vertical scroll position in twips, so a scrollbar at 1440 gives mTop -1440; adding
	 * it to a document y gives the on-screen y.
	 */
	private int mTop;

	/**
	 * Negated horizontal scroll position in twips, handled the same way as mTop.
	 */
	private int mLeft;

	/**
	 * Start and end of the document range whose spell-check marks still need repainting; an end of
	 * -1 means nothing is pending, and repaintCaret resets the start to Integer.MAX_VALUE after
	 * flushing.
	 */
	private int mToRepaintStart;

	private int mToRepaintEnd = -1;

	/**
	 * Whether MODEL_MARK elements were hidden at the last reformat; documentPartChanged compares
	 * against it to decide on a forced reformat.
	 */
	private boolean mModelsHidden = false;

	private HyphenationEngine mHyphenationEngine;

	private ViewFactoryColors mColors = new ViewFactoryColors();

	private boolean mFormatPagebreaks = true;

	private boolean mHandlePlainMarkers;

	/**
	 * Plain list without synchronization; the fire methods iterate it by index.
	 */
	private final ArrayList<IEditorViewListener> mListeners = new ArrayList<>();

	/**
	 * Position which will be scrolled to after a {@link ScreenDeviceListener#deviceResized(Device)} event.
	 */
	private Rectangle mWaitingScrollPosition;

	/** Screen center scrolling for {@link #mWaitingScrollPosition}. */
	private boolean mWaitingScrollScreenCenter;

	/**
	 * Monitor for mInsertionPointPositions, separate from mLock so reading positions never waits
	 * on layout.
	 */
	private final Object mInsertionPointPositionLock = new Object();

	/**
	 * Vertical positions of {@link InsertionPointStart} elements.
	 * 
	 * <p>Synchronized with {@link #mInsertionPointPositionLock}</p>
	 */
	private ArrayList<InsertionPointPositionInfo> mInsertionPointPositions = new ArrayList<>();

	/**
	 * Routes every device paint request into render with the device's clip rectangle.
	 */
	private final PaintListener mPaintListener = new PaintListener() {
		public void paint(Device device, Rectangle clipRect) {
			EditorView.this.render(device, clipRect);
		}
	};

	/**
	 * Built in the field initializer so the constructor can register it with the device.
	 */
	private final ScreenDeviceListener mScreenDeviceListener = createScreenDeviceListener();

	/** Responsible for editing interactive fields. */
	private SwingInteractiveFieldHandler mInteractiveFieldHandler;

	/**
	 * Reposted to the event queue when reformat cannot get the write lock at once; it calls
	 * reformat with checkCanLock false, so the repost waits in writeLock instead of reposting
	 * again.
	 */
	class ReformatRunnable implements Runnable {
		private final boolean mForced;

		private ReformatRunnable(boolean forced) {
			mForced = forced;
		}

		public void run() {
			reformat(mForced, false);

		}

	}

	/**
	 * True while a reformat runs; read and written only under mReformattingMonitor.
	 */
	private boolean mReformatting = false;

	private Object mReformattingMonitor = new Object();

	/**
	 * Atomic test-and-set: returns true if a reformat is already running, otherwise marks one as
	 * running and returns false.
	 */
	boolean testSetReformatting() {
		synchronized (mReformattingMonitor) {
			if (mReformatting) {
				return true;
			} else {
				mReformatting = true;
				return false;
			}
		}
	}

	void resetReformatting() {
		synchronized (mReformattingMonitor) {
			mReformatting = false;
		}
	}

	/**
	 * Reformats the view when no reformat is already running. The write lock covers the layout.
	 * Caret update, repaint and scrollbar refit then run under the read lock, because they only
	 * read the view. If a reformat is already running, the body is skipped, but listeners are
	 * still fired and no insertion points are updated. An early return, for example on a missing
	 * document or a repost, skips both.
	 */
	private void reformat(boolean forced, boolean checkCanLock) {
		// Avoid reentrant call of reformat
		FormattedState state = null;
		if (!testSetReformatting()) {
			try {
				if (mDocument == null) {
					return;
				}
				// Recorded before formatting so the next documentPartChanged can detect a toggle
				// of model-mark visibility.
				mModelsHidden = mDocument.getVisibilityFilter().isHidden(ElementType.MODEL_MARK);
				state = createFormattedState();
				state.setForcedReformat(forced);
				// Change-listener calls pass true and must not block the event thread on the write
				// lock.
				if (checkCanLock) {
					if (!attemptWriteLock()) {
						// failed to instantly lock the write lock and this
						// method has been invoked by the document change
						// listener renew task. Repost the task try again
						// until we get the lock.
						ReformatRunnable r = new ReformatRunnable(forced);
						EventQueue.invokeLater(r);
						return;
					}
				} else {
					writeLock();
				}
				try {
					DocumentView documentView = mDocumentView;
					if (documentView != null) {
						documentView.reformat(state);
					}
					// Lets the factory finish a pass; the factory made by getViewFactory clears
					// interactive field components not used by the new layout.
					getViewFactory().formattingEnd();
				} finally {
					writeUnlock();
				}
				readLock();
				try {
					if (mCaret != null) {
						// The caret is recomputed against the new layout and brought into view
						// without centering.
						mCaret.updatePosition(true);
						mCaret.scrollToView(false);
					}
					Device device = mDevice;
					if (device != null) {
						// Only regions recorded as changed in the state are repainted, shifted by
						// the current scroll offsets.
						state.repaintChanged(mLeft, mTop, device);
						updateScrollbars();
					}
				} finally {
					readUnlock();
				}
			} finally {
				resetReformatting();
			}
		}
		fireReformatFinished();
		if (state != null) {
			// Runs outside all locks, using the insertion points gathered by this pass.
			updateInsertionPointPosition(state.getInsertionPointPositions());
		}
	}

	private DocumentChangeListener mChangeListener = new DocumentChangeListener() {
		// Runs the task directly on the event thread, otherwise posts it there, so every view
		// update happens on that thread.
		private void run(Runnable r) {
			if (EventQueue.isDispatchThread()) {
				r.run();
			} else {
				EventQueue.invokeLater(r);
			}
		}

		public void documentPartChanged(final Document document, final AbstractDocumentPart part) {
			Runnable r = new Runnable() {
				public void run() {
					// XOR forces a full reformat only when model-mark visibility differs from the
					// last pass, for example hidden before and visible now.
					boolean forced = mModelsHidden ^ document.getVisibilityFilter().isHidden(ElementType.MODEL_MARK);
					reformat(forced, true);
				}
			};
			run(r);
		}

		public void updateFinished(Document document) {
			Runnable r = new Runnable() {
				public void run() {
					// A finished update drops all layout caches and forces a complete reformat.
					dropCaches();
					reformat(true, true);
				}
			};
			run(r);
		}

		@Override
		public void elementsInserted(Document document, boolean updatePending, AbstractDocumentPart part, int offset,
				final int length) {
			// The caret is shifted only when no update is pending.
			if (!updatePending) {
				Runnable r = new Runnable() {
					public void run() {
						if (mCaret == null) {
							return;
						}
						int caretPos = mCaret.getDocumentPosition();
						// Inserting 3 elements at offset 10 moves a caret at 12 to 15; a caret
						// exactly at 10 also moves, because of the <= test.
						if (offset <= caretPos) {
							mCaret.setDocumentPosition(caretPos + length, Drift.BOTTOM, false, false);
						}
					}
				};
				run(r);
			}
		}

		@Override
		public void elementsRemoved(Document document, boolean updatePending, AbstractDocumentPart part, int offset,
				final int length) {
			if (!updatePending) {
				Runnable r = new Runnable() {
					public void run() {
						if (mCaret == null) {
							return;
						}
						int caretPos = mCaret.getDocumentPosition();
						// Removing 3 elements at offset 10 moves a caret at 15 to 12; a caret
						// exactly at 10 stays, because of the strict < test.
						if (offset < caretPos) {
							mCaret.setDocumentPosition(caretPos - length, Drift.BOTTOM, false, false);
						}
					}
				};
				run(r);
			}
		}

		/**
		 * {@inheritDoc} <p>This does not lock {@link #mLock}; it only records the range to repaint.</p>
		 */
		@Override
		public void spellCheckStateChanged(Document document, int offset, int length) {
			// Same monitor as the synchronized block in repaintCaret, so recording and flushing
			// the pending range cannot interleave.
			synchronized (EditorView.this) {
				// Widens the pending range to cover both ranges; pending 5..9 plus offset 20 with
				// length 4 gives 5..24.
				mToRepaintStart = Math.min(offset, mToRepaintStart);
				mToRepaintEnd = Math.max(offset + length, mToRepaintEnd);
			}
		}

		@Override
		public void documentNameChanged(Document document, DocumentName oldName, DocumentName newName) {
			Runnable r = new Runnable() {
				public void run() {
					reformat(true, true);
				}
			};
			run(r);
		}

	};

	private ViewFactory mViewFactory;

	private PageBreakListener mPageBreakListener;

	private NoteInstanceProvider mNoteInstanceProvider;

	private boolean mIgnoreScrollToView;

	/**
	 * Create a new editor view.
	 * 
	 * <p>The paint listener will be registered at a single device only!</p>
	 */
	public EditorView(Device device, Locale locale, InteractiveFieldEditorCallback status) {
		// The device must not be null; both listeners are attached here and detached again in
		// dispose.
		mDevice = device;
		mDevice.addPaintListener(mPaintListener);
		mDevice.addScreenDeviceListener(mScreenDeviceListener);
		mInteractiveFieldHandler = new SwingInteractiveFieldHandler(status);
		mLocale = locale;
	}

	/**
	 * Focus the specified interactive field.
	 * 
	 * <p>Before calling this method you should call {@link #setDocument(Document)}.</p>
	 * @param fieldId Field ID of form field to focus.
	 */
	public void focusInteractiveField(String fieldId) {
		mInteractiveFieldHandler.focusInteractiveField(fieldId);
	}

	public void focusLastInteractiveField() {
		mInteractiveFieldHandler.focusLastInteractiveField();
	}

	public String getFocusedInteractiveField() {
		return mInteractiveFieldHandler.getFocusedField();
	}

	public boolean forwardStandardUIAction(InteractiveFieldHandler.StandardUIAction action) {
		return mInteractiveFieldHandler.forwardStandardUIAction(action);
	}

	/**
	 * Create a ScreenDeviceListener to be registered at the device in the constructor.
	 */
	private ScreenDeviceListener createScreenDeviceListener() {
		// Only resizing needs handling; the other device events are ignored.
		return new ScreenDeviceListener() {

			public void deviceHidden(Device device) {

			}

			public void deviceMoved(Device device) {

			}

			public void deviceResized(Device device) {
				updateScrollbars();
				// Completes a scroll that scrollToView deferred because the device had no visible
				// size yet.
				if (mWaitingScrollPosition != null) {
					Rectangle r = mWaitingScrollPosition;
					// Cleared before the call so scrollToView can store it again if the device is
					// still empty.
					mWaitingScrollPosition = null;
					scrollToView(r, mWaitingScrollScreenCenter);
				}
			}

			public void deviceShown(Device device) {

			}

		};
	}

	/**
	 * Create a {@link FormattedState} instance required for reformat.
	 */
	private FormattedState createFormattedState() {
		Rectangle clipRect = null;
		if (mDevice != null) {
			// The clip rectangle in document twips starts at the negated scroll offsets; with mTop
			// -2000 its top is 2000.
			clipRect = new Rectangle(-mLeft, -mTop, mDevice.getVisibleWidth(), mDevice.getVisibleHeight());
		}
		FormattedState formattedState = new FormattedState(clipRect);
		formattedState.setEditorFormat(true);
		return formattedState;
	}

	/**
	 * Detaches from the device and document; methods that use mDevice directly must not be called
	 * afterwards.
	 */
	public void dispose() {
		mDevice.removePaintListener(mPaintListener);
		mDevice.removeScreenDeviceListener(mScreenDeviceListener);
		mDevice = null;
		mColors = null;
		mHyphenationEngine = null;
		if (mDocument != null) {
			mDocument.removeDocumentChangeListener(mChangeListener);
			mDocumentView.removePageBreakListener(mPageBreakListener);
		}
		mDocumentView = null;
	}

	private void readLock() {
		mLock.readLock();
	}

	private void readUnlock() {
		mLock.readUnlock();
	}

	private void writeLock() {
		mLock.writeLock();
	}

	private boolean attemptWriteLock() {
		return mLock.attemptWriteLock();
	}

	private void writeUnlock() {
		mLock.writeUnlock();
	}

	/**
	 * Render the document, the caret and the vertical line into the given clip rectangle.
	 */
	protected void render(Device device, Rectangle clipRect) {
		// The read lock keeps reformat from changing the tree while painting.
		readLock();
		try {
			if (mDocumentView != null) {
				// Set the document width on the device and shift the clip
				// rectangle if the device origin moved.
				int documentWidth = mDocumentView.getPhysicalWidth();
				// If the origin in twips for device x 0 is 100 before setting the width and 300
				// after, the clip's left edge moves right by 200.
				int ori = device.deviceToTwipsX(0.0);
				device.setDocumentWidth(documentWidth);
				int moved = device.deviceToTwipsX(0.0);
				if (ori != moved) {
					clipRect = new Rectangle(clipRect.getLeft() - ori + moved, clipRect.getTop(), clipRect.getWidth(), clipRect
							.getHeight());
				}
				// Background is drawn first so the document content paints over it.
				mDocumentView.renderBackground(device, clipRect, mLeft, mTop, false, true);
				mDocumentView.render(device, clipRect, mLeft, mTop, false);
			}
			// The caret is drawn after the content so it stays on top.
			if (mCaret != null) {
				mCaret.render(device, mLeft, mTop);
			}
			int x = getVerticalLinePosition();
			if (x > -1) {
				device.drawLine(Color.BLACK, x, clipRect.getTop(), x, clipRect.getBottom());
			}
		} catch (Throwable e) {
			Debug.reportException("Rendering error", e);
		} finally {
			readUnlock();
		}
	}

	public Document getDocument() {
		return mDocument;
	}

	public void setDocument(Document document) {
		setDocument(document, null);
	}

	/**
	 * Set the current document of the editor.
	 * 
	 */
	public void setDocument(Document document, Locale explainLocale) {
		// Swaps the document under the write lock. It reuses a formatted view stored on the
		// document or builds and formats a new one. Scrollbar and insertion-point updates follow
		// after the write lock is released.
		boolean needUpdateScrollbars = false;
		FormattedState state = null;
		writeLock();
		try {
			// The old document loses the change listener and its view loses the page-break
			// listener before the field is replaced.
			if (mDocument != null) {
				mDocument.removeDocumentChangeListener(mChangeListener);
				mDocumentView.removePageBreakListener(mPageBreakListener);
			}
			mDocument = document;
			if (mDocument != null) {
				if (mInteractiveFieldHandler != null) {
					mInteractiveFieldHandler.setDocument(mDocument, explainLocale);
				}
				// A formatted view cached on the document is reused; only a new view is formatted
				// here.
				DocumentView documentView = (DocumentView) mDocument.getPropertyValue(DocumentProperty.FORMATTED_VIEW, null);
				if (documentView == null) {
					ViewFactory factory = getViewFactory();
					documentView = new DocumentView(document, factory, new Hyphenation(mHyphenationEngine));
					state = createFormattedState();
					documentView.reformat(state);
				} else {
					if (mInteractiveFieldHandler != null) {
						// A reused view gets this editor's view factory, and its form field
						// content views are bound to this editor's field handler.
						documentView.setViewFactory(getViewFactory());
						setInteractiveFieldHandler(documentView);
					}
				}
				mDocumentView = documentView;
				mDocument.addDocumentChangeListener(mChangeListener);
				mPageBreakListener = new EditorViewPageBreakListener(mDocument);
				mDocumentView.addPageBreakListener(mPageBreakListener);
				mNoteInstanceProvider = new EditorViewNoteInstanceProvider(mDocument);
				mDocumentView.setNoteInstanceProvider(mNoteInstanceProvider);
				needUpdateScrollbars = true;
			} else {
				// With no document, the caret is detached from the old view before the view is
				// dropped.
				if (mDocumentView != null) {
					mDocumentView.setCaret(null);
				}
				mDocumentView = null;
			}
		} finally {
			writeUnlock();
		}
		if (needUpdateScrollbars) {
			// Scrollbars are refit under the read lock, once the write lock is gone.
			readLock();
			try {
				updateScrollbars();
			} finally {
				readUnlock();
			}
		}
		// A fresh format already collected the insertion points; for a reused view they are
		// gathered by visiting every line.
		if (state != null) {
			updateInsertionPointPosition(state.getInsertionPointPositions());
		} else if (mDocumentView != null) {
			final ArrayList<FormattedState.InsertionPointInfo> ipPositions = new ArrayList<FormattedState.InsertionPointInfo>();
			ViewVisitor visitor = new GenericViewVisitor() {
				public ViewVisitorResult handleLineStart(LineView element) throws ViewVisitorException {
					for (int i = 0; i < element.getChildCount(); i++) {
						View child = element.getChild(i);
						// Records each InsertionPointStart together with the line that holds it.
						if (child instanceof InlineStartView && child.getElement() instanceof InsertionPointStart) {
							ipPositions.add(new FormattedState.InsertionPointInfo((InsertionPointStart) child.getElement(), element));
						}
					}
					return super.handleLineStart(element);
				}

			};
			readLock();
			try {
				ViewVisitorUtil.visit(mDocumentView, visitor);
			} catch (ViewVisitorException e) {
				// ignore
			} finally {
				readUnlock();
			}
			updateInsertionPointPosition(ipPositions);
		}
	}

	/**
	 * Walks the view tree depth first and points every form field content view inside an image
	 * view at this editor's handler.
	 */
	private void setInteractiveFieldHandler(FormattedView root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View kid = root.getChild(i);
			if (kid instanceof FormattedView) {
				setInteractiveFieldHandler((FormattedView) kid);
			}
			if (kid instanceof ImageView) {
				Renderable contentView = ((ImageView) kid).getContentView();
				if (contentView instanceof FormFieldContentView) {
					((FormFieldContentView) contentView).setHandler(mInteractiveFieldHandler);
				}
			}
		}
	}

	public Device getDevice() {
		return mDevice;
	}

	/**
	 * Sets each scrollbar's maximum to the document size minus half the visible size. A 20000-twip
	 * tall document with 6000 visible gives a maximum of 17000, so the last part can scroll up to
	 * mid-screen. Positions above the maximum are clamped, and the page step is a third of the
	 * visible size.
	 */
	private void updateScrollbars() {
		DocumentView documentView = mDocumentView;
		if (documentView != null) {
			Device device = getDevice();
			if (device != null) {
				if (mHorzScrollbar != null) {
					int to = documentView.getWidth() - device.getVisibleWidth() / 2;
					int position = mHorzScrollbar.getPosition();
					if (to <= 0) {
						mHorzScrollbar.setPosition(0);
					} else if (position > to) {
						mHorzScrollbar.setPosition(to);
					}
					mHorzScrollbar.setRange(0, to, device.getVisibleWidth() / 3);
				}
				if (mVertScrollbar != null) {
					int to = documentView.getHeight() - device.getVisibleHeight() / 2;
					int position = mVertScrollbar.getPosition();

					if (to <= 0) {
						mVertScrollbar.setPosition(0);
					} else if (position > to) {
						mVertScrollbar.setPosition(to);
					}
					mVertScrollbar.setRange(0, to, device.getVisibleHeight() / 3);
				}
			}
		}
	}

	DocumentView getDocumentView() {
		return mDocumentView;
	}

	/**
	 * The caret is also handed to the current document view, if there is one.
	 */
	public void setCaret(Caret caret) {
		mCaret = caret;
		if (mDocumentView != null) {
			mDocumentView.setCaret(caret);
		}
	}

	public void repaint() {
		mDevice.repaint();
	}

	/**
	 * Repaints the document range under the read lock, shifted by the scroll offsets.
	 */
	public void repaint(int startPosition, int endPosition) {
		readLock();
		try {
			DocumentView documentView = mDocumentView;
			Device device = mDevice;
			if (documentView != null && device != null) {
				documentView.repaint(startPosition, endPosition, device, mLeft, mTop);
			}
		} finally {
			readUnlock();
		}

	}

	/**
	 * Signal the device that given rectangle must be repainted. The call to this method won't lock {@link #mLock}.
	 * 
	 * @param rect Rectangle to repaint of the view or null.
	 */
	public void repaintCaret(Rectangle rect) {
		// Converts the view rectangle to device space by adding the scroll offsets. It then
		// flushes the pending spell-check range, copying and resetting it inside the monitor and
		// repainting outside it. Nothing happens when the rectangle or the device is null.
		Device device = mDevice;
		if (rect != null && device != null) {
			device.repaintCaret(rect.getLeft() + mLeft, rect.getTop() + mTop, rect.getWidth(), rect.getHeight());
			// Also repaint the range left pending by spell check changes
			int toRepaintStart;
			int toRepaintEnd;
			synchronized (this) {
				toRepaintStart = mToRepaintStart;
				toRepaintEnd = mToRepaintEnd;
				mToRepaintStart = Integer.MAX_VALUE;
				mToRepaintEnd = -1;
			}
			if (toRepaintEnd > -1) {
				repaint(toRepaintStart, toRepaintEnd);
			}
			return;
		}
	}

	/**
	 * @see DocumentView#modelToViewPosition(int, Drift, int, int)
	 */
	public ColorRectangle modelToViewPosition(int documentPosition, Drift drift) {
		// Offsets past the document end are clamped, so asking for 500 in a view ending at 480
		// gives the rectangle for 480; the rectangle is not shifted by scroll offsets.
		if (mDocumentView == null) {
			return null;
		}
		if (documentPosition > mDocumentView.getDocumentEndOffset()) {
			documentPosition = mDocumentView.getDocumentEndOffset();
		}
		return mDocumentView.modelToViewPosition(documentPosition, drift, 0, 0);
	}

	/**
	 * @see DocumentView#viewPositionToModel(int, int, int, Distance, boolean)
	 */
	public DocumentPosition viewPositionToModel(int x, int y) {
		if (mDocumentView == null) {
			return null;
		}
		VerticalPriorityDistance minDistance = new VerticalPriorityDistance();
		// Hit testing searches up to twice the visible height from the point for the nearest
		// position.
		return mDocumentView.viewPositionToModel(x, y, 2 * getPageSize(Scrollbar.Orientation.VERTICAL), minDistance, true);
	}

	/**
	 * @see DocumentView#getViewAtPosition(int, int, Distance, int)
	 */
	public ViewPosition viewPositionToView(int x, int y) {
		if (mDocumentView == null) {
			return null;
		}
		Distance minDistance = new VerticalPriorityDistance();
		readLock();
		try {
			Device device = getDevice();
			if (device == null) {
				return null;
			}
			// A tolerance of 3 device pixels, converted to twips, so the result follows the zoom.
			int range = device.deviceToTwipsXDif(3.0);
			return mDocumentView.getViewAtPosition(x, y, minDistance, range);
		} finally {
			readUnlock();
		}
	}

	/**
	 * @see DocumentView#modelToView(int, Drift)
	 */
	public ViewPosition modelToView(int documentPosition, Drift drift) {
		if (mDocumentView == null) {
			return null;
		}
		return mDocumentView.modelToView(documentPosition, drift);
	}

	/**
	 * @see DocumentSectionView#getLeftPageInset()
	 */
	public int getPagePosLeft(int documentPosition) {
		// Scans sections in order and returns the left page inset of the first section whose end
		// lies beyond the position. It returns 0 once a section starts after the position, and
		// also when there is no view.
		if (mDocumentView == null) {
			return 0;
		}
		int cnt = mDocumentView.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = mDocumentView.getChild(i);
			if (child instanceof DocumentSectionView) {
				DocumentSectionView documentSectionView = (DocumentSectionView) child;
				if (documentSectionView.getDocumentStartOffset() > documentPosition) {
					return 0;
				}
				if (documentSectionView.getDocumentEndOffset() > documentPosition) {
					return documentSectionView.getLeftPageInset();
				}
			}
		}
		return 0;
	}

	/**
	 * @see DocumentView#getColumnAt(int)
	 */
	@Override
	public int getColumnAt(int documentPosition) {
		if (mDocumentView == null) {
			return 0;
		}
		return mDocumentView.getColumnAt(documentPosition);
	}

	public int twipsToDeviceX(int x) {
		// Document twips become device units by adding the horizontal scroll offset first.
		return mDevice.twipsToDeviceXInt(x + mLeft);
	}

	public int twipsToDeviceY(int y) {
		return mDevice.twipsToDeviceYInt(y + mTop);
	}

	public int deviceToTwipsX(int x) {
		// Inverse of twipsToDeviceX: the scroll offset is subtracted after converting.
		return mDevice.deviceToTwipsX(x) - mLeft;
	}

	public int deviceToTwipsXDif(int x) {
		return mDevice.deviceToTwipsXDif(x);
	}

	public int deviceToTwipsY(int y) {
		return mDevice.deviceToTwipsY(y) - mTop;
	}

	public int deviceToTwipsYDif(int y) {
		return mDevice.deviceToTwipsYDif(y);
	}

	/**
	 * Returns the end of the line holding the position, or -1 when there is none. With
	 * searchForMle it walks the line's children backwards, past the trailing ones beyond the line
	 * end. It counts children that occupy a document position and are not a pilcrow, and on
	 * reaching an MleMarkEnd it returns the line's end offset minus that count.
	 */
	public int getLineEnd(int documentPosition, Drift currentDrift, boolean searchForMle) {
		FormattedView fv = modelToFormattedView(documentPosition, currentDrift, false);
		if (fv != null) {
			int result = fv.getLineEnd();
			if (searchForMle && fv instanceof LineView) {
				BitSet documentPositions = ((LineView) fv).getDocumentPosition();
				int skip = fv.getDocumentEndOffset() - result;
				for (int i = fv.getChildCount() - 1 - skip; i >= 0; i--) {
					View child = fv.getChild(i);
					Element element = child.getElement();
					if (element.getCharacter() != '\u00b6' && documentPositions.get(i)) {
						skip++;
					}
					if (element instanceof MleMarkEnd) {
						return fv.getDocumentEndOffset() - skip;
					}
				}
			}
			return result;
		}
		return -1;
	}

	/**
	 * With TOP drift it prefers the line holding position - 1, the end of the previous line,
	 * unless that is not a LineView or starts after the position. Otherwise it uses the position
	 * itself and falls back to position - 1 when no LineView is found. It needs a current document
	 * view.
	 */
	private FormattedView modelToFormattedView(int documentPosition, Drift currentDrift, boolean phantomView) {
		FormattedView fv;
		if (Drift.TOP.equals(currentDrift)) {
			fv = mDocumentView.modelToFormattedView(documentPosition - 1, currentDrift, phantomView);
			if (!(fv instanceof LineView) || fv.getDocumentStartOffset() > documentPosition) {
				fv = mDocumentView.modelToFormattedView(documentPosition, currentDrift, phantomView);
			}
		} else {
			fv = mDocumentView.modelToFormattedView(documentPosition, currentDrift, phantomView);
			if (!(fv instanceof LineView)) {
				fv = mDocumentView.modelToFormattedView(documentPosition - 1, currentDrift, phantomView);
			}
		}
		return fv;
	}

	/**
	 * Iterates in the given direction until an element of exactly this class is found, then
	 * returns the offset of the next unprotected model element. Going backwards it adds 1, giving
	 * the position after that element. It returns -1 when the class is absent or no such element
	 * follows, and subclasses do not match.
	 */
	private int findElementByClass(Document document, Class clazz, boolean forward) {
		ModelIterator it = new DocumentTreeIterator(document, forward);
		boolean found = false;
		while (it.hasNext()) {
			Object element = it.next();
			if (found && element instanceof ModelElement && !((ModelElement) element).getFont().isProtected()) {
				return forward ? it.getDocumentOffset() : it.getDocumentOffset() + 1;
			}
			if (element.getClass().equals(clazz)) {
				found = true;
			}
		}
		return -1;
	}

	/**
	 * Same search as findElementByClass, but the marker is a command of exactly this class whose
	 * text from toMTextString("") equals the given text.
	 */
	private int findCommandByText(Document document, Class commandClass, String text, boolean forward) {
		ModelIterator it = new DocumentTreeIterator(document, forward);
		boolean found = false;
		while (it.hasNext()) {
			Object element = it.next();
			if (found && element instanceof ModelElement && !((ModelElement) element).getFont().isProtected()) {
				return forward ? it.getDocumentOffset() : it.getDocumentOffset() + 1;
			}
			if (element instanceof Command && element.getClass().equals(commandClass)) {
				Command cmd = (Command) element;
				String line = cmd.toMTextString("");
				if (line != null && line.equals(text)) {
					found = true;
				}
			}
		}
		return -1;
	}

	private int findPlainTextStart() {
		return findElementByClass(mDocument, CommandPlainText.class, true);
	}

	private int findPlainTextEnd() {
		return findElementByClass(mDocument, CommandPlainText.class, false);
	}

	private int findTextFrameStart() {
		return findCommandByText(mDocument, CommandDsc.class, ".DSC ==== Text Frame Contents ===", true);
	}

	private int findTextFrameEnd() {
		return findCommandByText(mDocument, CommandDsc.class, ".DSC ==== Text Frame Contents ===", false);
	}

	private int findMLEStart() {
		return findElementByClass(mDocument, MleMarkStart.class, true);
	}

	private int findMLEEnd() {
		return findElementByClass(mDocument, MleMarkEnd.class, false);
	}

	private boolean isTextFrameEditing(CaretExtension extension) {
		if (extension != null) {
			return extension.isTextFrameEditing();
		}
		return false;
	}

	private boolean isInplaceEditing(CaretExtension extension) {
		if (extension != null) {
			return extension.isInplaceEditing();
		}
		return false;
	}

	/**
	 * Tries an MLE start mark first, then a text-frame marker when editing a text frame, then
	 * plain text when editing in place; it returns -1 when none is found.
	 */
	public int getEditableBlockStart(int documentPosition, Drift currentDrift, boolean searchForMle,
			CaretExtension extension) {
		int position = -1;
		if (searchForMle) {
			position = findMLEStart();
		}
		if (position < 0 && isTextFrameEditing(extension)) {
			position = findTextFrameStart();
		}
		if (position < 0 && isInplaceEditing(extension)) {
			position = findPlainTextStart();
		}
		return position;
	}

	public int getEditableBlockEnd(int documentPosition, Drift currentDrift, boolean searchForMle,
			CaretExtension extension) {
		int position = -1;
		if (searchForMle) {
			position = findMLEEnd();
		}
		if (position < 0 && isTextFrameEditing(extension)) {
			position = findTextFrameEnd();
		}
		if (position < 0 && isInplaceEditing(extension)) {
			position = findPlainTextEnd();
		}

		if (position >= 0) {
			return position;
		}
		// Without any marker, the block ends at the last document position, length - 1.
		return mDocument.getLength() - 1;
	}

	/**
	 * @see DocumentView#modelToFormattedView(int, Drift, boolean)
	 * @see FormattedView#getDocumentStartOffset()
	 */
	public int getLineStart(int documentPosition, Drift currentDrift, boolean searchForMle) {
		// Returns the start of the line holding the position, or -1. With searchForMle it counts
		// the children that occupy a position up to and including an MleMarkStart and adds that
		// count. A line starting at 100 whose mark is the third of three position-holding children
		// gives 103.
		FormattedView fv = modelToFormattedView(documentPosition, currentDrift, false);
		if (fv != null) {
			int result = fv.getDocumentStartOffset();
			if (searchForMle && fv instanceof LineView) {
				int ofs = 0;
				BitSet documentPositions = ((LineView) fv).getDocumentPosition();
				for (int i = 0; i < fv.getChildCount(); i++) {
					if (documentPositions.get(i)) {
						ofs++;
					}
					if (fv.getChild(i).getElement() instanceof MleMarkStart) {
						return result + ofs;
					}
				}
			}
			return result;
		}
		return -1;
	}

	@Override
	public void moveTo(Scrollbar.Orientation direction, int position) {
		// The scrollbar position is stored negated, the view is told about the new offsets, and
		// the whole device is repainted. The caret is then moved without scrolling it into view.
		if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
			mLeft = -position;
		} else {
			mTop = -position;
		}
		mDocumentView.positionChanged(mDevice, mLeft, mTop);
		repaint();
		if (mCaret != null) {
			mCaret.updatePosition(false);
		}
	}

	/**
	 * Set the scrollbars for the instance.
	 * 
	 * @param horizontal Horizontal scrollbar.
	 * @param vertical Vertical scrollbar.
	 */
	public void setScrollbars(Scrollbar horizontal, Scrollbar vertical) {
		mHorzScrollbar = horizontal;
		mVertScrollbar = vertical;
	}

	@Override
	public int getPageSize(Scrollbar.Orientation direction) {
		// A page is the visible size of the device, or 0 without a device.
		if (mDevice == null) {
			return 0;
		} else if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
			return mDevice.getVisibleWidth();
		} else {
			return mDevice.getVisibleHeight();
		}
	}

	@Override
	public int getLineSize(Scrollbar.Orientation direction) {
		if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
			return HORIZONTAL_SCROLL_STEP;
		} else {
			return VERTICAL_SCROLL_STEP;
		}
	}

	public double getZoom() {
		return mDevice.getZoom();
	}

	/**
	 * Scrollbars are refit for the new zoom before the view is told about the unchanged scroll
	 * offsets; a document view is required.
	 */
	public void setZoom(double value) {
		mDevice.setZoom(value);
		updateScrollbars();
		mDocumentView.positionChanged(mDevice, mLeft, mTop);
	}

	public void scroll(Scrollbar.Orientation direction, int count) {
		Scrollbar scrollbar;
		if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
			scrollbar = mHorzScrollbar;
		} else {
			scrollbar = mVertScrollbar;
		}
		// A positive count steps down or right, while zero and negative counts step up or left by
		// the absolute count.
		if (count > 0) {
			scrollbar.stepDown(count);
		} else {
			scrollbar.stepUp(-count);
		}
	}

	public void scrollPage(Scrollbar.Orientation direction, int count) {
		Scrollbar scrollbar;
		if (Scrollbar.Orientation.HORIZONTAL.equals(direction)) {
			scrollbar = mHorzScrollbar;
		} else {
			scrollbar = mVertScrollbar;
		}
		// Same sign rule as scroll, but in whole pages.
		if (count > 0) {
			scrollbar.pageDown(count);
		} else {
			scrollbar.pageUp(-count);
		}
	}

	public void scrollToView(FormComponent c) {
		Rectangle bounds = mDocumentView.getFormFieldBounds(c);
		scrollToView(bounds, false);
	}

	/**
	 * Scroll the view to the given rectangle. The minimal scrolling that displays the position will be used.
	 * @param r The rectangle. May be null.
	 */
	public boolean scrollToView(Rectangle r, boolean screenCenter) {
		// Scrolls only as far as needed. With a visible height of 8000 and mTop -4000, the view
		// shows 4000 to 12000. A target at 13000 with height 500 then ends at 13500 and sets the
		// position to 13500 + margin - 8000. With screenCenter, a quarter of the height is kept
		// clear at each edge, so the target must fall in the middle half. It returns true if any
		// scrollbar moved.
		if (r == null || mIgnoreScrollToView) {
			return false;
		}
		int visibleHeight = mDevice.getVisibleHeight();
		int visibleWidth = mDevice.getVisibleWidth();
		if (visibleHeight <= 0 || visibleWidth <= 0) {
			// Device not yet initialized for scrolling
			mWaitingScrollPosition = r;
			mWaitingScrollScreenCenter = screenCenter;
			return false;
		}
		mWaitingScrollPosition = null;
		int top = mTop;
		int vertmargin = 0;
		if (screenCenter) {
			vertmargin = (int) (0.25 * visibleHeight);
		}
		boolean result = false;
		int y = r.getTop();
		if (y < -top + vertmargin) {
			mVertScrollbar.setPosition(Math.max(0, y - vertmargin));
			result = true;
		} else {
			// A target taller than the screen is clamped to the visible height, so its top stays
			// visible.
			int height = Math.min(r.getHeight(), visibleHeight);
			y += height;
			if (y > -top + visibleHeight - vertmargin) {
				mVertScrollbar.setPosition(y + VERTICAL_SCROLLTOVIEW_MARGIN - visibleHeight + vertmargin);
				result = true;
			}
		}
		int x = r.getLeft();
		// The horizontal check uses no screen-center margin, only the fixed margin.
		int width = Math.min(r.getWidth(), visibleWidth);
		if (x < -mLeft) {
			// When the target lies left of the view, its left edge is placed a small margin
			// inside the left border, never before position 0.
			mHorzScrollbar.setPosition(Math.max(0, x - HORIZONTAL_SCROLLTOVIEW_MARGIN));
			result = true;
		} else {
			x += width;
			if (x > -mLeft + visibleWidth) {
				mHorzScrollbar.setPosition(x + HORIZONTAL_SCROLLTOVIEW_MARGIN - visibleWidth);
				result = true;
			}
		}
		return result;
	}

	/**
	 * @see DocumentView#getLineBreaks(int)
	 */
	@Override
	public int[] getLineBreaks(int documentPosition) {
		return mDocumentView.getLineBreaks(documentPosition);
	}

	/**
	 * @see DocumentView#getTableRowHeight(int)
	 */
	@Override
	public int getTableRowHeight(int documentPosition) {
		return mDocumentView.getTableRowHeight(documentPosition);
	}

	public HyphenationEngine getHyphenationEngine() {
		return mHyphenationEngine;
	}

	/**
	 * The current view gets a new Hyphenation wrapper, but nothing is reformatted here.
	 */
	public void setHyphenationEngine(HyphenationEngine hyphenationEngine) {
		mHyphenationEngine = hyphenationEngine;
		if (mDocumentView != null) {
			mDocumentView.setHyphenation(new Hyphenation(mHyphenationEngine));
		}
	}

	public void setColors(ViewFactoryColors colors) {
		// Stores a clone, so later changes to the caller's object have no effect; it is pushed to
		// the editor's factory and to the current view's factory.
		mColors = (ViewFactoryColors) colors.clone();
		if (mViewFactory != null) {
			mViewFactory.setColors(mColors);
		}
		if (mDocumentView != null) {
			mDocumentView.getViewFactory().setColors(mColors);
		}
	}

	public ViewFactoryColors getColors() {
		// Callers get a clone; intGetColors hands the shared instance to the factory.
		return (ViewFactoryColors) mColors.clone();
	}

	ViewFactoryColors intGetColors() {
		return mColors;
	}

	public void setHandlePlainMarkers(boolean value) {
		// Pushed to both the lazily built factory and the current view's factory, which may be a
		// different one when the view came from the document.
		mHandlePlainMarkers = value;
		if (mViewFactory != null) {
			mViewFactory.setHandlePlainMarkers(value);
		}
		if (mDocumentView != null) {
			mDocumentView.getViewFactory().setHandlePlainMarkers(value);
		}
	}

	public boolean isHandlePlainMarkers() {
		return mHandlePlainMarkers;
	}

	public void setFormatPagebreaks(boolean formatPagebreaks) {
		// Only the current view's factory is updated; mViewFactory reads this flag when it is
		// created.
		mFormatPagebreaks = formatPagebreaks;
		if (mDocumentView != null) {
			mDocumentView.getViewFactory().setFormatPagebreaks(formatPagebreaks);
		}
	}

	public boolean isFormatPagebreaks() {
		return mFormatPagebreaks;
	}

	/**
	 * @see DocumentView#getUsedTabstops(int, Collection)
	 */
	@Override
	public void getUsedTabstops(int documentPosition, Collection result) {
		mDocumentView.getUsedTabstops(documentPosition, result);
	}

	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * Shifted by the horizontal scroll, so a line scrolled to a negative x also yields a negative
	 * value and is not drawn.
	 */
	public int getVerticalLinePosition() {
		if (mVerticalLine == null) {
			return -1;
		}
		return mVerticalLine.intValue() + mLeft;
	}

	private void repaintVerticalLine() {
		int x = getVerticalLinePosition();
		if (x > -1) {
			// Repaints a narrow strip 3 units either side of the line, down the visible height.
			mDevice.repaint(x - 3, mDevice.deviceToTwipsY(0.0), x + 3, mDevice.getVisibleHeight());
		}
	}

	public void setVerticalLine(Integer verticalLine) {
		// The old position is repainted before the value changes and the new one after, so the
		// line is erased and drawn again.
		repaintVerticalLine();
		mVerticalLine = verticalLine;
		repaintVerticalLine();
	}

	public void addEditorViewListener(IEditorViewListener listener) {
		mListeners.add(listener);
	}

	public void removeEditorViewListener(IEditorViewListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The count is read once, and the list is neither copied nor locked while listeners run.
	 */
	private void fireReformatFinished() {
		int cnt = mListeners.size();
		for (int i = 0; i < cnt; i++) {
			IEditorViewListener l = mListeners.get(i);
			l.reformatFinished(this);
		}
	}

	public void writePrintLst(OutputStream output, String encoding) throws ViewVisitorException, IOException {
		PrintLstWriter writer = new PrintLstWriter(encoding);
		writer.write(mDocumentView, output);
	}

	/**
	 * Built lazily with the current colors, page-break and plain-marker flags. Images whose data
	 * is FormFieldImageData get a FormFieldContentView bound to the field handler. formattingEnd
	 * clears field components left unused by a pass.
	 */
	public ViewFactory getViewFactory() {
		if (mViewFactory == null) {
			mViewFactory = new ViewFactory(intGetColors(), isFormatPagebreaks(), isHandlePlainMarkers(), mLocale) {
				protected FormattedView createImageView(FormattedView parent, Element model) {
					return new ImageView(parent, (Image) model) {
						protected ImageContentView createImageContentView(Image image) {
							ImageData data = image.getImageData();
							if (data instanceof FormFieldImageData) {
								return new FormFieldContentView(image, mInteractiveFieldHandler);
							}
							return super.createImageContentView(image);
						}
					};
				}

				public void formattingEnd() {
					if (mInteractiveFieldHandler != null) {
						mInteractiveFieldHandler.clearUnusedComponents();
					}
				}

			};
		}
		return mViewFactory;
	}

	/**
	 * @return the result of saving with the interactive field handler, false if there is none.
	 */
	public boolean saveInteractiveForm() throws OperationFailedException {
		if (mInteractiveFieldHandler != null) {
			return mInteractiveFieldHandler.save(getDocument());
		}
		return false;
	}

	/**
	 * Drop all caches, forcing a total reformat.
	 * 
	 * <p>Calls {@link DocumentView#dropCaches()} and updates the interactive field handler.</p>
	 */
	public void dropCaches() {
		if (mDocumentView != null) {
			// Only the read lock is taken while the view drops its caches; the handler is marked
			// to revalidate its fields.
			readLock();
			try {
				mDocumentView.dropCaches();
				if (mInteractiveFieldHandler != null) {
					mInteractiveFieldHandler.setNeedRevalidate(true);
				}
			} finally {
				readUnlock();
			}
		}
	}

	public boolean isIgnoreScrollToView() {
		return mIgnoreScrollToView;
	}

	public void setIgnoreScrollToView(boolean ignoreScrollToView) {
		mIgnoreScrollToView = ignoreScrollToView;
	}

	/**
	 * Each insertion point is placed at the vertical middle of its line, so a line at 1000 with
	 * height 240 gives 1120. The list is replaced, and listeners are fired, only when it differs
	 * by equals from the stored one. Firing happens inside the monitor.
	 */
	private void updateInsertionPointPosition(List<FormattedState.InsertionPointInfo> lines) {
		ArrayList<InsertionPointPositionInfo> positions = new ArrayList<InsertionPointPositionInfo>();
		for (FormattedState.InsertionPointInfo line : lines) {
			LineView lv = line.getLine();
			positions.add(new InsertionPointPositionInfo(lv.getAbsTop() + lv.getHeight() / 2, line.getElement()
					.getDocumentOffset()));
		}
		synchronized (mInsertionPointPositionLock) {
			if (!mInsertionPointPositions.equals(positions)) {
				mInsertionPointPositions = positions;
				fireInsertionPointPositionsChanged(getInsertionPointPositions());
			}
		}
	}

	private void fireInsertionPointPositionsChanged(InsertionPointPositionInfo[] positions) {
		int cnt = mListeners.size();
		for (int i = 0; i < cnt; i++) {
			IEditorViewListener l = mListeners.get(i);
			l.insertionPointPositionsChanged(this, positions);
		}
	}

	/**
	 * Returns a fresh array copied under the monitor, so callers cannot change the stored list.
	 */
	public InsertionPointPositionInfo[] getInsertionPointPositions() {
		synchronized (mInsertionPointPositionLock) {
			return mInsertionPointPositions.toArray(new InsertionPointPositionInfo[mInsertionPointPositions.size()]);
		}
	}

}
