/*
 * Shows one Color as an HTML report in a Swing window: a swatch, its components in its own space,
 * in CIE-XYZ and in sRGB, then its color space's class, type label, component count and a swatch
 * per component. toHTML builds the page as one string, and showFrame loads it into a read-only
 * text pane inside a scroll pane.
 */
package de.dorrevia.imagedebugger;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class ViewColorInfo {
    private final Color mColor;

    public ViewColorInfo(Color color) {
        mColor = color;
    }

    /**
     * Each call opens a new 500 by 600 window that disposes only itself on close; resetting the
     * caret to 0 after setText keeps the view at the top of the page.
     */
    public void showFrame() {
        JFrame frame = new JFrame("Color Info");

        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setText(toHTML());
        textPane.setEditable(false);
        textPane.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(textPane);

        frame.add(scrollPane);
        frame.setSize(500, 600);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    public String toHTML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<html>\n");

        // begin head
        sb.append("<head>\n");
        sb.append("<title>Color Info</title>\n");
        sb.append("</head>\n");
        // end head

        // begin body
        sb.append("<body>\n");

        sb.append("<h1>Color Info</h1>\n");
        sb.append("<div style=\"width: 100%; height: 100px; border-style: solid; border-width: 1px; border-color: black; background-color: "
                + ImageUtil.colorToHTML(mColor) + ";\">&nbsp;</div>\n");

        // show components in different color spaces
        float[] components = mColor.getComponents(null);
        // Each getComponents call returns the color components followed by alpha, so every list
        // holds one more value than the space has components.
        sb.append("<ul>\n");
        sb.append("<li>Components: " + Arrays.toString(components) + "</li>\n");
        components = mColor.getComponents(ImageUtil.COLOR_SPACE_CIEXYZ, null);
        sb.append("<li>Converted to CIE-XYZ: " + Arrays.toString(components) + "</li>\n");
        components = mColor.getComponents(ImageUtil.COLOR_SPACE_sRGB, null);
        sb.append("<li>Converted to sRGB: " + Arrays.toString(components) + "</li>\n");
        sb.append("</ul>\n");

        // show details about original color space
        ColorSpace colorSpace = mColor.getColorSpace();
        sb.append("<h2>Color Space</h2>\n");
        sb.append("<ul>\n");
        sb.append("<li>Color space class: " + colorSpace.getClass().getName() + "</li>\n");
        sb.append("<li>Color space type: " + ImageUtil.COLOR_SPACE_TYPES.get(colorSpace.getType()) + "</li>\n");
        sb.append("<li>Number of color components: " + colorSpace.getNumComponents() + "</li>\n");

        sb.append("<li>Color components: \n");
        for (int i = 0; i < colorSpace.getNumComponents(); i++) {
            String componentName = colorSpace.getName(i);

            // Each component's swatch has only that channel at full value, turned into a hex color
            // for the span background.
            Color color = ImageUtil.getChannelRepresentativeColor(colorSpace, i);
            sb.append("<span style=\"background-color: " + ImageUtil.colorToHTML(color) + ";\">&nbsp;&nbsp;&nbsp;&nbsp;</span> "
                    + componentName + ",\n");
        }
        sb.append("</li>\n");

        sb.append("</ul>\n");

        sb.append("</body>\n");
        // end body

        sb.append("</html>\n");

        return sb.toString();
    }
}
