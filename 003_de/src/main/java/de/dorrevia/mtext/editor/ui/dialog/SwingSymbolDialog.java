/*
 * Shows a grid of the characters of one code-point range in the current font, lets the user pick
 * one and previews it enlarged. Choosing an entry in the subset combo box calls setUnicodeSubset,
 * which sets the inclusive range mStartCharacter..mEndCharacter and resets mPosition. FontPanel
 * draws the grid with the cursor on mPosition, and turns mouse clicks and arrow keys into
 * changePosition calls, which check the bounds and repaint both panels. PreviewPanel reads the
 * same outer fields to draw the chosen glyph at double size. getSelected returns mStartCharacter
 * plus mPosition.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Dialog zur Auswahl eines Sonderzeichens aus einem Unicode-Bereich einer Schriftart. */
public class SwingSymbolDialog extends SwingUIDialog {
	private static final long serialVersionUID = -2540810064563907223L;
	private JPanel mainPanel;

	private JPanel symbolPanel;

	private JPanel fontPanel;

	private FontPanel symbolTablePanel;

	private PreviewPanel previewPanel;

	SwingOkCancelPanel panelButtons;

	JLabel fontLabel;

	JComboBox fontCB;

	JLabel subsetLabel;

	JComboBox subsetCB;

	/**
	 * Read by both panels for measuring and drawing; it is replaced only through setFont.
	 */
	Font mFont = new Font("Default", Font.PLAIN, 12);

	/**
	 * Offset of the selected cell from mStartCharacter; changePosition keeps it between 0 and
	 * mEndCharacter - mStartCharacter inclusive.
	 */
	int mPosition = 0;

	/**
	 * Inclusive first and last code points of the grid, already trimmed to characters the font can
	 * display.
	 */
	private int mStartCharacter;

	private int mEndCharacter;

	public SwingSymbolDialog(Dialog owner, DialogConfiguration configuration, IHelpSystemProvider helpSystem) throws HeadlessException {
		super(owner, configuration);
		initialize(helpSystem);
		setLocationRelativeTo(owner);
	}

	public SwingSymbolDialog(Frame owner, DialogConfiguration configuration, IHelpSystemProvider helpSystem) throws HeadlessException {
		super(owner, configuration);
		initialize(helpSystem);
		setLocationRelativeTo(owner);
	}

	/**
	 * getMainPanel must run before setupDefaultButton, because it creates panelButtons through
	 * getPanelButtons; pack follows the dialog configuration so the final size includes it.
	 */
	private void initialize(IHelpSystemProvider helpSystem) {
		setContentPane(getMainPanel());
		panelButtons.setupDefaultButton(getRootPane());
		applyDialogConfiguration();
		pack();

		helpSystem.enableHelpKey(getRootPane(), "sonderzeichen.htm");
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getSymbolPanel(), BorderLayout.CENTER);
			mainPanel.add(getPanelButtons(), BorderLayout.SOUTH);
		}
		return mainPanel;
	}

	private JPanel getSymbolPanel() {
		if (symbolPanel == null) {
			symbolPanel = new JPanel();
			symbolPanel.setLayout(new BorderLayout());
			symbolPanel.add(getFontPanel(), BorderLayout.NORTH);
			symbolPanel.add(getSymbolTablePanel(), BorderLayout.CENTER);
			symbolPanel.add(getPreviewPanel(), BorderLayout.EAST);
		}
		return symbolPanel;
	}

	JPanel getFontPanel() {
		if (fontPanel == null) {
			FlowLayout layout = new FlowLayout();
			layout.setAlignment(FlowLayout.LEFT);
			layout.setHgap(6);
			fontPanel = new JPanel(layout);

			fontLabel = new JLabel("--Font");
			fontCB = new JComboBox();
			fontPanel.add(fontLabel);
			fontPanel.add(fontCB);
			fontLabel.setLabelFor(fontCB);

			subsetLabel = new JLabel("--Unicode Subset");
			subsetCB = new JComboBox();
			fontPanel.add(subsetLabel);
			fontPanel.add(subsetCB);
			subsetLabel.setLabelFor(subsetCB);

			// The listener reads the combo box's current selection rather than the event item, so
			// a deselect and a select event both apply the same subset. A null selection, as after
			// removeAllItems, is ignored by setUnicodeSubset.
			subsetCB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					setUnicodeSubset((UnicodeSubset) subsetCB.getSelectedItem());
				}
			});
		}
		return fontPanel;
	}

	/**
	 * Combo box entry whose toString supplies the shown label; setUnicodeSubset treats to as
	 * exclusive.
	 */
	private static class UnicodeSubset {
		private final int mFrom;

		private final int mTo;

		private final String mLabel;

		public UnicodeSubset(int from, int to, String label) {
			mFrom = from;
			mTo = to;
			mLabel = label;
		}

		public int getFrom() {
			return mFrom;
		}

		public int getTo() {
			return mTo;
		}

		public String toString() {
			return mLabel;
		}
	}

	void addUnicodeSubset(int from, int to, String label) {
		subsetCB.addItem(new UnicodeSubset(from, to, label));
	}

	void clearUnicodeSubsetList() {
		subsetCB.removeAllItems();
	}

	private JPanel getSymbolTablePanel() {
		if (symbolTablePanel == null) {
			symbolTablePanel = new FontPanel();
			symbolTablePanel.setPreferredSize(new Dimension(340, 300));
		}
		return symbolTablePanel;
	}

	private JPanel getPreviewPanel() {
		if (previewPanel == null) {
			previewPanel = new PreviewPanel();
			previewPanel.setPreferredSize(new Dimension(80, 300));
		}
		return previewPanel;
	}

	SwingOkCancelPanel getPanelButtons() {
		if (panelButtons == null) {
			panelButtons = new SwingOkCancelPanel();
		}
		return panelButtons;
	}

	/**
	 * Rejects out-of-range moves instead of clamping them: -1 from a click outside the grid, an Up
	 * press on the first row, or a position past the last character all leave the selection
	 * unchanged.
	 */
	void changePosition(int newPosition) {
		if (newPosition < 0)
			return;
		if (newPosition > mEndCharacter - mStartCharacter)
			return;
		mPosition = newPosition;
		symbolTablePanel.repaint();
		previewPanel.repaint();
	}

	/**
	 * Clears the metrics flag so the next paint recomputes cell size and column count for the new
	 * font; the range is not trimmed again here.
	 */
	public void setFont(Font font) {
		mFont = font;
		symbolTablePanel.mFontMetricsUpdated = false;
		previewPanel.revalidate();
		symbolTablePanel.revalidate();
		symbolTablePanel.repaint();
		previewPanel.repaint();
	}

	public Font getDefaultFont() {
		return fontLabel == null ? getMainPanel().getFont() : fontLabel.getFont();
	}

	/**
	 * Returns true as soon as one code point in [from, to) is displayable; an empty range or a
	 * null font gives false.
	 */
	boolean canDisplay(int fromCharacter, int toCharacter) {
		if (mFont == null)
			return false;
		for (int i = fromCharacter; i < toCharacter; i++)
			if (mFont.canDisplay(i))
				return true;
		return false;
	}

	private void setUnicodeSubset(UnicodeSubset subset) {
		if (subset != null) {
			mPosition = 0;
			mStartCharacter = subset.getFrom();
			mEndCharacter = subset.getTo() - 1;
			// Example: subset 0x20..0x80 starts as 0x20..0x7F; if 0x20 cannot be displayed the
			// start moves to 0x21. Both loops stop when start meets end, so at least one cell
			// remains even if nothing is displayable.
			while (!mFont.canDisplay(mStartCharacter) && (mStartCharacter < mEndCharacter)) {
				mStartCharacter++;
			}
			// Shrinks the end while the end character cannot be displayed, again
			// stopping once start and end meet.
			while (!mFont.canDisplay(mEndCharacter) && (mStartCharacter < mEndCharacter)) {
				mEndCharacter--;
			}
			// The character count may have changed, so the row count must be recomputed.
			symbolTablePanel.mFontMetricsUpdated = false;
			symbolTablePanel.repaint();
			previewPanel.repaint();
		}
	}

	private class FontPanel extends JPanel {
		private static final long serialVersionUID = 5694847462570888213L;

		private static final int MIN_COLS = 15;

		private int numCharAcross;

		private int numCharDown;

		private int maxAscent;

		private int maxDescent;

		private int gridWidth = 0;

		private int gridHeight = 0;

		/**
		 * Cache flag for the grid geometry; cleared by setFont, setUnicodeSubset, resizing and
		 * getPreferredSize.
		 */
		private boolean mFontMetricsUpdated = false;

		/**
		 * Guards against re-entry, because pack asks for preferred sizes, and getPreferredSize can
		 * call calcFontMetrics again.
		 */
		private boolean mPacking;

		private int canvasInset_X = 5;

		private int canvasInset_Y = 5;

		public FontPanel() {
			addMouseListener(new MouseHandler());
			addKeyListener(new KeyboardHandler());
			addComponentListener(new ComponentHandler());
			setFocusable(true);
		}

		/**
		 * Example: max advance 14, max ascent 11, max descent 3 and width 340 give cells 20 wide
		 * and 14+6=20 high, and (340-10)/20 = 16 columns. The flag is set before any pack so that
		 * a nested call returns at once; pack runs only when the rows would not fit the current
		 * height.
		 */
		private void calcFontMetrics(Graphics2D g2d, int w, int h) {
			Graphics2D g2 = g2d;
			if (!mFontMetricsUpdated && (mFont != null)) {
				mFontMetricsUpdated = true;
				g2.setFont(mFont);
				FontMetrics fm = g2.getFontMetrics();
				maxAscent = fm.getMaxAscent();
				maxDescent = fm.getMaxDescent();
				// Mindestabstand um Zeichen herum setzen
				maxAscent += 3;
				maxDescent += 3;
				// Vergroesserung der Kastengroesse um ein Zeichen herum (Mindestabstand zu den
				// Kaesten)
				gridWidth = fm.getMaxAdvance() + 6;
				gridHeight = maxAscent + maxDescent;

				numCharAcross = (w - 2 * canvasInset_X) / gridWidth;

				numCharDown = calcRowCount(numCharAcross);

				if (!mPacking) {
					// Die vorgeschlagene Bildschirmgroesse darf nicht verkleinert werden
					if (gridHeight * numCharDown > h) {
						mPacking = true;
						try {
							pack();
						} finally {
							mPacking = false;
						}
					}
				}
			}
		}

		/**
		 * Ceiling division of the character count by the column count: 95 characters across 16
		 * columns give 5 full rows plus a remainder, so 6. Zero columns yield 1 to avoid dividing
		 * by zero.
		 */
		private int calcRowCount(int charAcross) {
			if (charAcross == 0)
				return 1;
			int result;
			result = (mEndCharacter - mStartCharacter + 1) / charAcross;
			if ((charAcross * result) < (mEndCharacter - mStartCharacter + 1))
				result++;
			return result;
		}

		/**
		 * Fills cells row by row, where cell i*across+j shows mStartCharacter plus that index, and
		 * stops after mEndCharacter, so the last row may be partial.
		 */
		private void drawText(Graphics g, int w, int h) throws java.io.UnsupportedEncodingException {
			Graphics2D g2 = (Graphics2D) g;
			g2.setFont(mFont);
			calcFontMetrics((Graphics2D) g, w, h);
			int charToDraw = mStartCharacter;

			drawGrid(g2);
			boolean highlight = false;

			for (byte i = 0; i < numCharDown && charToDraw <= mEndCharacter; i++) {
				for (byte j = 0; j < numCharAcross && charToDraw <= mEndCharacter; j++, charToDraw++) {
					int gridLocX = j * gridWidth + canvasInset_X;
					int gridLocY = i * gridHeight + canvasInset_Y;
					if (i * numCharAcross + j == mPosition) {
						highlight = true;
					}
					// Passes the cell's horizontal centre and a baseline maxAscent below the
					// cell's top edge.
					modeSpecificDrawChar(g2, charToDraw, gridLocX + gridWidth / 2, gridLocY + maxAscent, highlight);
					highlight = false;
				}
			}
		}

		/**
		 * Draws one more line than there are rows or columns to close the grid, then fills the
		 * cursor cell, before any glyphs are painted, so the selected glyph lies on top of the
		 * highlight.
		 */
		private void drawGrid(Graphics2D g2) {
			int totalGridWidth = numCharAcross * gridWidth;
			int totalGridHeight = numCharDown * gridHeight;

			g2.setColor(SystemColor.textText);
			for (int i = 0; i < numCharDown + 1; i++) {
				g2.drawLine(canvasInset_X, i * gridHeight + canvasInset_Y, canvasInset_X + totalGridWidth, i * gridHeight + canvasInset_Y);
			}
			for (int i = 0; i < numCharAcross + 1; i++) {
				g2.drawLine(i * gridWidth + canvasInset_X, canvasInset_Y, i * gridWidth + canvasInset_X, canvasInset_Y + totalGridHeight);
			}
			drawCursor(g2, mPosition);
		}

		/**
		 * Makes room for at least MIN_COLS columns. Example: cells 30 wide and a width of 340 fit
		 * only 11 columns, so the width becomes 15*30+10 = 460. The flag is cleared so the next
		 * paint recomputes the columns from the real width.
		 */
		public Dimension getPreferredSize() {
			Dimension result = super.getPreferredSize();
			if (!mFontMetricsUpdated) {
				Graphics2D g2 = (Graphics2D) getGraphics();
				calcFontMetrics(g2, result.width, result.height);
				if (g2 != null)
					g2.dispose();
			}
			int cols = numCharAcross;
			int rows = numCharDown;
			if (cols < MIN_COLS) {
				cols = MIN_COLS;
				rows = calcRowCount(cols);
				mFontMetricsUpdated = false;
			}
			int w = cols * gridWidth + 2 * canvasInset_X;
			int h = rows * gridHeight + 2 * canvasInset_Y;
			return new Dimension(Math.max(w, result.width), Math.max(h, result.height));
		}

		/**
		 * Skips glyphs the font cannot draw. The glyph's pixel bounds are in device space, so the
		 * clip origin is added and the two corners are mapped back through the inverse transform
		 * to get the width in user space. The glyph is then shifted left by half that width to
		 * centre it on baseX. If the transform cannot be inverted, the glyph starts at the centre
		 * instead.
		 */
		public void modeSpecificDrawChar(Graphics2D g2, int charCode, int baseX, int baseY, boolean highlight) throws java.io.UnsupportedEncodingException {

			if (!mFont.canDisplay(charCode))
				return;

			char ch = (char) charCode;

			GlyphVector gv = mFont.createGlyphVector(g2.getFontRenderContext(), new char[] { ch });
			Rectangle2D r2d2 = gv.getPixelBounds(g2.getFontRenderContext(), 0, 0);

			int shiftedX = baseX;
			AffineTransform oldTx = g2.getTransform();

			// Damit die Koordinaten berechnet werden koennen,
			// muessen sie bezueglich des Origins stimmen
			Rectangle clip = g2.getClipBounds();
			g2.translate(clip.x, clip.y);
			try {
				double[] pt = new double[4];
				pt[0] = r2d2.getX();
				pt[1] = r2d2.getY();
				pt[2] = r2d2.getX() + r2d2.getWidth();
				pt[3] = r2d2.getY() + r2d2.getHeight();
				g2.getTransform().inverseTransform(pt, 0, pt, 0, 2);
				shiftedX = baseX - ((int) (pt[2] - pt[0])) / 2;
			} catch (NoninvertibleTransformException e) {
			}

			g2.translate(-clip.x, -clip.y);

			if (highlight)
				g2.setColor(SystemColor.textHighlightText);
			else
				g2.setColor(SystemColor.textText);

			g2.drawString(Character.toString(ch), shiftedX, baseY);
			g2.setTransform(oldTx);
		}

		private int getPositionByCoordinates(Point p) {
			// The extra 1 skips the grid line: with insets of 5 and cells 20 wide, x=26 gives
			// (26-6)/20 = column 1. Points before the insets or right of the last column return
			// -1; rows past the end are left to changePosition to reject.
			int x = (p.x - canvasInset_X - 1) / gridWidth;
			int y = (p.y - canvasInset_Y - 1) / gridHeight;
			if (p.x < canvasInset_X + 1 || p.y < canvasInset_Y + 1 || x >= numCharAcross)
				return -1;

			int pos = numCharAcross * y + x;
			return pos;
		}

		private void drawCursor(Graphics2D g2, int pos) {
			if (numCharAcross == 0)
				return;
			// Turns the linear position into row and column: position 17 with 16 columns is row 1,
			// column 1.
			int y = pos / numCharAcross;
			int x = pos - y * numCharAcross;
			drawCursor(g2, x, y);
		}

		private void drawCursor(Graphics2D g2, int x, int y) {
			g2.setColor(SystemColor.textHighlight);
			// Starts one pixel inside the grid lines and is one pixel smaller than the cell, so
			// the lines stay visible.
			g2.fill(new Rectangle(x * gridWidth + (canvasInset_X + 1), y * gridHeight + (canvasInset_Y + 1), gridWidth - 1, gridHeight - 1));
		}

		public void paint(Graphics g) {
			super.paint(g);
			Dimension d = getSize();
			try {
				drawText(g, d.width, d.height);
			} catch (java.io.UnsupportedEncodingException e) {
			}
		}

		private class MouseHandler extends MouseAdapter {
			public void mouseClicked(MouseEvent e) {
				changePosition(getPositionByCoordinates(e.getPoint()));
			}

			/**
			 * Taking focus on press lets the arrow keys reach KeyboardHandler.
			 */
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow();
			}
		}

		private class KeyboardHandler extends KeyAdapter {
			public void keyPressed(KeyEvent e) {
				// Only unmodified arrow keys move; Up and Down step by one full row.
				if (e.getModifiers() == 0) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_LEFT:
						changePosition(mPosition - 1);
						break;
					case KeyEvent.VK_RIGHT:
						changePosition(mPosition + 1);
						break;
					case KeyEvent.VK_UP:
						changePosition(mPosition - numCharAcross);
						break;
					case KeyEvent.VK_DOWN:
						changePosition(mPosition + numCharAcross);
						break;
					}
				}
			}
		};

		private class ComponentHandler extends ComponentAdapter {
			public void componentResized(ComponentEvent e) {
				// A new width can change the column count, so the geometry must be recomputed.
				mFontMetricsUpdated = false;
				super.componentResized(e);
				repaint();
			}
		}
	}

	/**
	 * Draws the selected character at double scale inside a square frame beside the grid.
	 */
	private class PreviewPanel extends JPanel {
		private static final long serialVersionUID = 3335331356431397036L;

		private int boxSize = 0;

		private static final int canvasInset_X = 5;

		private static final int canvasInset_Y = 5;

		/**
		 * The box side is the larger of the max advance and the full line height, each plus 6. It
		 * only grows, and growing triggers revalidate so the layout can enlarge the panel.
		 * Measuring uses a copy of the graphics, leaving the caller's state untouched.
		 */
		private void calcFontMetrics(Graphics2D g2d) {
			Graphics2D g2 = (Graphics2D) g2d.create();
			g2.setFont(mFont);
			FontMetrics fm = g2.getFontMetrics();
			int maxAscent = fm.getMaxAscent();
			int maxDescent = fm.getMaxDescent();
			int w = fm.getMaxAdvance() + 6;
			w = Math.max(w, maxAscent + maxDescent + 6);
			g2.dispose();

			if (w > boxSize) {
				boxSize = w;
				revalidate();
			}
		}

		private void drawGrid(Graphics2D g2) {
			// The frame is twice boxSize on each side because the glyph is drawn at scale 2.
			g2.drawRect(canvasInset_X, canvasInset_Y, boxSize * 2, boxSize * 2);
			g2.setColor(getBackground());
			g2.fillRect(canvasInset_X + 1, canvasInset_Y + 1, boxSize * 2 - 1, boxSize * 2 - 1);
		}

		private void drawText(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setFont(mFont);
			calcFontMetrics(g2);
			drawGrid(g2);

			// Uses the same offset from mStartCharacter as getSelected.
			if (!mFont.canDisplay(mStartCharacter + mPosition))
				return;

			g2.setColor(Color.black);

			AffineTransform at = new AffineTransform();
			at.scale(2.0, 2.0);
			// From here on, coordinates are halved in user space, so the draw position below is
			// divided by 2.
			g2.transform(at);
			char[] chars = new char[] { (char) (mStartCharacter + mPosition) };
			FontMetrics fm = g2.getFontMetrics();
			int charWidth = fm.charWidth(chars[0]);
			int charHeight = fm.getAscent() - fm.getDescent();

			// Example: inset 5 and boxSize 20 give x=(25/2)-charWidth/2, which places the glyph
			// roughly at device x 24 less its full scaled width, near the frame's centre.
			g2.drawChars(chars, 0, 1, (canvasInset_X + boxSize) / 2 - charWidth / 2, (canvasInset_Y + boxSize) / 2 + charHeight / 2);

		}

		public Dimension getPreferredSize() {
			Dimension result = super.getPreferredSize();
			// Wide and tall enough for the doubled frame plus insets.
			int w = 2 * (canvasInset_X + boxSize) + 6;
			int h = 2 * (canvasInset_Y + boxSize);
			if ((result.width >= w) && (result.height >= h)) {
				return result;
			}
			return new Dimension(Math.max(result.width, w), Math.max(result.height, h));
		}

		public void paint(Graphics g) {
			super.paint(g);
			drawText(g);
		}
	}

	/** @return Liefert das ausgewählte Zeichen. */
	public char getSelected() {
		// Adds the cell offset to the first code point of the trimmed range.
		return (char) (mPosition + mStartCharacter);
	}
}
