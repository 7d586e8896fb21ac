/*
 * Lays out the print preview: the screen device in the centre, rulers above and to the left, and
 * scrollbars below and to the right, with a corner spacer beside the horizontal scrollbar. The
 * scrollbars drive the scrollbar target and notify the rulers as scroll listeners. Mouse wheel,
 * mouse button and key events go to the scrollbars, the preview window or the popup menu. The
 * south panel and the spacer follow the visibility of the horizontal and vertical scrollbar
 * components.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.view.ScrollBarTarget;
import de.dorrevia.mtext.editor.view.Scrollbar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.UIManager;

public class SwingPreviewPanel extends JPanel {

	private final PreviewWindow mPreviewWindow;

	private static final long serialVersionUID = -6722265243764898562L;

	private final SwingScreenDevice mDevice;
	private final AbstractScrollBar mHScrollbar;
	private final AbstractScrollBar mVScrollbar;
	private final JScrollBar mHScrollbarComponent;
	private final JScrollBar mVScrollbarComponent;
	private final SwingPreviewRuler mHorzRuler;
	private final SwingPreviewRuler mVertRuler;
	private JPopupMenu mPopupMenu;
	private final JPanel mPanelSouth;

	SwingPreviewPanel(PreviewWindow previewWindow, ScrollBarTarget scrollbarTarget, boolean alternative) {
		mPreviewWindow = previewWindow;
		mDevice = new SwingScreenDevice();
		// Same shift that setRulersVisible(true) sets, since the rulers start out visible.
		mDevice.setTopShift(-1);

		mHScrollbarComponent = new JScrollBar(JScrollBar.HORIZONTAL);
		mHScrollbar = new SwingScrollBar(Scrollbar.Orientation.HORIZONTAL, scrollbarTarget, mHScrollbarComponent, mDevice);
		mVScrollbarComponent = new JScrollBar(JScrollBar.VERTICAL);
		mVScrollbar = new SwingScrollBar(Scrollbar.Orientation.VERTICAL, scrollbarTarget, mVScrollbarComponent, mDevice);

		setLayout(new BorderLayout());
		add(mDevice, BorderLayout.CENTER);
		mPanelSouth = new JPanel();
		mPanelSouth.setLayout(new BorderLayout());
		mPanelSouth.add(mHScrollbarComponent, BorderLayout.CENTER);
		// fills the corner below the vertical scrollbar
		JPanel spacer = new JPanel();
		// getInt returns 0 when the look and feel has no such key, hence the fallback to 17
		// pixels; w sizes the spacer and both rulers.
		int w = UIManager.getInt("ScrollBar.width");
		if (w == 0)
			w = 17;
		spacer.setPreferredSize(new Dimension(w, w));
		mPanelSouth.add(spacer, BorderLayout.EAST);
		// Stays hidden until the vertical scrollbar is shown, through that scrollbar's component
		// listener below.
		spacer.setVisible(false);
		mPanelSouth.setVisible(true);
		add(mPanelSouth, BorderLayout.SOUTH);
		add(mVScrollbarComponent, BorderLayout.EAST);
		
		mHorzRuler = new SwingPreviewRuler(true, mDevice);
		mHorzRuler.setPreferredSize(new Dimension(w, w));
		// The NORTH ruler spans the full width, including the corner above the w-wide WEST ruler,
		// hence an inset of w.
		mHorzRuler.setInset(w);
		add(mHorzRuler, BorderLayout.NORTH);
		mHScrollbar.addScrollListener(mHorzRuler);
		mVertRuler = new SwingPreviewRuler(false, mDevice);
		mVertRuler.setPreferredSize(new Dimension(w, w));
		add(mVertRuler, BorderLayout.WEST);
		mVScrollbar.addScrollListener(mVertRuler);

		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				switch (e.getScrollType()) {
				// With Shift held, each event moves one page in the direction of unitCount.
				// Otherwise the vertical scrollbar steps by the unit count, for example 3 steps
				// down for +3 or 3 steps up for -3, and pages are used when that scrollbar is
				// hidden.
				case MouseWheelEvent.WHEEL_UNIT_SCROLL:
					int unitCount = e.getUnitsToScroll();
					if ((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
						mPreviewWindow.scrollPages(unitCount > 0 ? 1 : -1);
					} else {
						AbstractScrollBar scroll = getVScrollbar();
						if (scroll.isVisible()) {
							if (unitCount > 0) {
								scroll.stepDown(unitCount);
							} else {
								scroll.stepUp(-unitCount);
							}
						} else {
							mPreviewWindow.scrollPages(unitCount > 0 ? 1 : -1);
						}
					}
					break;
				case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
					// Block scroll always moves by one page, in the direction given by the sign of
					// the wheel rotation.
					mPreviewWindow.scrollPages(e.getWheelRotation() > 0 ? 1 : -1);
					break;
				}
			}
		});

		addMouseListener(createMouseListener());
		
		mHScrollbarComponent.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentHidden(ComponentEvent e) {
				// Hiding the whole south panel also frees the space used by the corner spacer.
				mPanelSouth.setVisible(false);
			}

			@Override
			public void componentShown(ComponentEvent e) {
				mPanelSouth.setVisible(true);
			}
			
		});
		
		mVScrollbarComponent.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentHidden(ComponentEvent e) {
				spacer.setVisible(false);
			}

			@Override
			public void componentShown(ComponentEvent e) {
				spacer.setVisible(true);
			}
			
		});

		mDevice.addKeyListener(createKeyListener());

	}
	
	private KeyListener createKeyListener() {

		return new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				int keyCode = e.getKeyCode();

				// Opens the popup for the context menu key, or for a release with an undefined key
				// code and character and no modifiers.
				if (keyCode == KeyEvent.VK_CONTEXT_MENU
					|| e.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyCode == KeyEvent.VK_UNDEFINED
					&& e.getModifiers() == 0x00) {

					showPopupMenu();
				}

				super.keyReleased(e);

			}
		};
	}

	SwingScreenDevice getDevice() {
		return mDevice;
	}
	
	public AbstractScrollBar getHScrollbar() {
		return mHScrollbar;
	}

	public AbstractScrollBar getVScrollbar() {
		return mVScrollbar;
	}

	void updateRulerSizes(int[] widths, int horizontalGap, int[] heights, int verticalGap) {
		mHorzRuler.setRulerSizes(widths);
		mHorzRuler.setInternalGap(horizontalGap);
		mVertRuler.setRulerSizes(heights);
		mVertRuler.setInternalGap(verticalGap);
	}

	public boolean isRulersVisible() {
		// Reads only the horizontal ruler; setRulersVisible keeps both rulers in step.
		return mHorzRuler.isVisible();
	}

	void setRulersVisible(boolean value) {
		mHorzRuler.setVisible(value);
		mVertRuler.setVisible(value);
		// -1 with rulers shown and 1 without, matching the shift set in the constructor.
		mDevice.setTopShift(value ? -1 : 1);
	}

	public void setRulersUnitInch(boolean value) {
		mHorzRuler.setUseInch(value);
		mVertRuler.setUseInch(value);
	}

	public boolean isRulerUnitInch() {
		return mHorzRuler.isUseInch();
	}

	void setPopupMenu(JPopupMenu menu) {
		mPopupMenu = menu;
		mHorzRuler.setPopupMenu(menu);
		mVertRuler.setPopupMenu(menu);
	}

	public JPopupMenu getPopupMenu() {
		return mPopupMenu;
	}

	private MouseListener createMouseListener() {
		return new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				checkShowPopup(e);
			}

			// Called on both press and release, since the popup trigger can arrive with either
			// event depending on the platform.
			private void checkShowPopup(MouseEvent e) {
				if (mPopupMenu != null) {
					if (e.isPopupTrigger()) {
						mPopupMenu.show(SwingPreviewPanel.this, e.getX(), e.getY());
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				checkShowPopup(e);
			}
			
			@Override
			public void mouseClicked(MouseEvent e ) {
				// Any click hands focus to the preview window.
				mPreviewWindow.requestFocus();
			}
		};

	}

	public void showPopupMenu() {
		if (mPopupMenu != null) {
			// Menus opened from the keyboard appear at the panel's top-left corner.
			mPopupMenu.show(SwingPreviewPanel.this, 0, 0);
		}
	}

	public PreviewWindow getPreviewWindow() {
		return mPreviewWindow;
	}

	void setDeviceBackgroundColor(Color color) {
		java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(color);
		mDevice.setBackground(awtColor);
		// The gap color of both rulers follows the device background.
		mHorzRuler.setInternalGapColor(awtColor);
		mVertRuler.setInternalGapColor(awtColor);
	}

}
