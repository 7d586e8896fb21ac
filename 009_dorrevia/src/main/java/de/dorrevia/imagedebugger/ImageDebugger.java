package de.dorrevia.imagedebugger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * Utility class for debugging image operations on the fly. For more details see the "debug"
 * operations.
 */
public final class ImageDebugger {
	private final JFrame frame;
	private final ImagePanel imagePanel;
	private final JToolBar toolBar;

	private void updateUI() {
		// Clearing first means repeated calls rebuild the toolbar rather than appending duplicate
		// controls.
		toolBar.removeAll();
		toolBar.add(new JLabel("Channel: "));
		final JComboBox comboBox = new JComboBox();
		comboBox.addItem("All channels");
		BufferedImage image = imagePanel.getImage();
		ColorModel imageColorModel = image.getColorModel();
		ColorSpace imageColorSpace = imageColorModel.getColorSpace();
		// getNumComponents includes alpha. Indices at or beyond getNumColorComponents are the
		// alpha channel.
		for(int component = 0; component < imageColorModel.getNumComponents(); component++) {
			String componentName;
			if(component < imageColorModel.getNumColorComponents()) {
				componentName = imageColorSpace.getName(component);
			}
			else {
				// Alpha channel
				componentName = "Alpha";
			}
			Color color = ImageUtil.getChannelRepresentativeColor(imageColorSpace, component);
			comboBox.addItem("<html>" +
					"<span style=\"background-color: " + ImageUtil.colorToHTML(color) + ";\">&nbsp;&nbsp;&nbsp;&nbsp;</span> " +
					componentName + "</html>");
		}
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Item 0 is "All channels", so the offset turns it into -1. That is the panel's
				// value for showing the full RGB image.
				imagePanel.setChannel(comboBox.getSelectedIndex() - 1);
			}
		});
		toolBar.add(comboBox);
		toolBar.addSeparator();
		JButton resetScaleButton = new JButton("100%");
		resetScaleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				imagePanel.resetScale();
			}
		});
		toolBar.add(resetScaleButton);
		toolBar.addSeparator();
		JButton infoButton = new JButton("Info");
		infoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ViewImageInfo(imagePanel.getImage()).showFrame();
			}
		});
		toolBar.add(infoButton);
	}

	private ImageDebugger(String title, BufferedImage image, boolean debug) {
		// Create frame and components
		frame = new JFrame(title);
		imagePanel = new ImagePanel(image, debug);
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setRollover(true);

		// Add components to frame
		Container pane = frame.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(imagePanel, BorderLayout.CENTER);
		pane.add(toolBar, BorderLayout.SOUTH);
		// Needs imagePanel already built, because it reads the image's color model.
		updateUI();

		// Configure (and finally display) frame
		if(!debug) {
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		else {
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		frame.setSize(600, 500);
		frame.setVisible(true);
	}

	/**
	 * Opens a new debugger frame and shows the given image in it. This
	 * frame does not need to be closed explicitely, but closing it has
	 * no impact on the running application (e.g. no exit or anyhing).
	 * 
	 * @param image image to show.
	 */
	static public ImageDebugger debug(BufferedImage image) throws IOException {
		return new ImageDebugger(image.toString(), image, true);
	}
}
