/*
 * Builds an HTML report on a BufferedImage and shows it in a Swing window: layout figures, color
 * model and color space details with a swatch per component, and for ICC-based spaces the profile
 * class and a hex dump of its leading bytes. Labels for image type, transparency, color space type
 * and transfer type come from the ImageUtil maps, which give null for constants they lack.
 * showFrame puts the page from toHTML into a read-only, scrollable text pane.
 */
package de.dorrevia.imagedebugger;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public final class ViewImageInfo {
    private final BufferedImage mImage;

    public ViewImageInfo(BufferedImage image) {
        mImage = image;
    }

    /**
     * Each call opens a new 800 by 600 window that disposes itself on close; the caret reset keeps
     * the page scrolled to the top.
     */
    public void showFrame() {
        JFrame frame = new JFrame("Image Info");

        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setText(toHTML());
        textPane.setEditable(false);
        textPane.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(textPane);

        frame.add(scrollPane);
        frame.setSize(800, 600);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setVisible(true);
    }

    public String toHTML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<html>\n");

        // begin head
        sb.append("<head>\n");
        sb.append("<title>Image Info</title>\n");
        sb.append("</head>\n");
        // end head

        // begin body
        sb.append("<body>\n");

        sb.append("<h1>Image Info</h1>\n");

        // begin general image info
        sb.append("<h2>General</h2>\n");
        sb.append("<li>Type: " + ImageUtil.IMAGE_TYPES.get(mImage.getType()) + "</li>\n");
        sb.append("<li>Transparency: " + ImageUtil.TRANSPARENCY_VALUES.get(mImage.getTransparency()) + "</li>\n");
        sb.append("<li>Width: " + mImage.getWidth() + " px" + "</li>\n");
        sb.append("<li>Height: " + mImage.getHeight() + " px" + "</li>\n");
        sb.append("<li>Tile width: " + mImage.getTileWidth() + " px" + "</li>\n");
        sb.append("<li>Tile height: " + mImage.getTileHeight() + " px" + "</li>\n");
        sb.append("<li>Number of tiles X: " + mImage.getNumXTiles() + "</li>\n");
        sb.append("<li>Number of tiles Y: " + mImage.getNumYTiles() + "</li>\n");
        DataBuffer dataBuffer = mImage.getData().getDataBuffer();
        // Raw size is the buffer's element count times the bits per element of its data type,
        // divided by 8; the long cast keeps the product from overflowing int. Example: a 1000 by
        // 1000 INT_RGB image holds 1,000,000 int elements, so 1,000,000 * 32 / 8 = 4,000,000
        // bytes.
        sb.append("<li>Raw size: " + (long) dataBuffer.getSize() * DataBuffer.getDataTypeSize(dataBuffer.getDataType()) / 8 + " bytes" + "</li>\n");
        // end general image info

        // begin color model / color space info
        ColorModel colorModel = mImage.getColorModel();
        ColorSpace colorSpace = colorModel.getColorSpace();

        sb.append("<h2>Color Model / Color Space</h2>\n");
        sb.append("<ul>\n");
        sb.append("<li>Color model class: " + colorModel.getClass().getName() + "</li>\n");
        sb.append("<li>Color space class: " + colorSpace.getClass().getName() + "</li>\n");
        sb.append("<li>Color space type: " + ImageUtil.COLOR_SPACE_TYPES.get(colorSpace.getType()) + "</li>\n");
        sb.append("<li>Number of color components: " + colorSpace.getNumComponents() + "</li>\n");
        sb.append("<li>Alpha: " + Boolean.toString(colorModel.hasAlpha()) + "</li>\n");
        sb.append("<li>Transfer type: " + ImageUtil.TRANSFER_TYPES.get(colorModel.getTransferType()) + "</li>\n");

        sb.append("<li>Color components: \n");
        for (int i = 0; i < colorSpace.getNumComponents(); i++) {
            String componentName = colorSpace.getName(i);
            // The swatch comes from the image's own color space, the same one whose component
            // names are listed.
            Color color = ImageUtil.getChannelRepresentativeColor(mImage, i);
            sb.append("<span style=\"background-color: " + ImageUtil.colorToHTML(color) + "\">&nbsp;&nbsp;&nbsp;&nbsp;</span> "
                    + componentName + ",\n");
        }
        sb.append("</li>\n");
        sb.append("</ul>\n");
        // end color model / color space info

        // details about ICC profile (if available)
        if (colorSpace instanceof ICC_ColorSpace) {
            sb.append("<h2>ICC Profile</h2>\n");

            ICC_ColorSpace iccColorSpace = (ICC_ColorSpace) colorSpace;
            ICC_Profile iccProfile = iccColorSpace.getProfile();

            sb.append("<ul>\n");
            sb.append("<li>Color profile class: " + iccProfile.getClass().getName() + "</li>\n");
            sb.append("</ul>\n");

            // dump of ICC profile
            sb.append("<h3>Dump (first " + ImageUtil.PROFILE_DUMP_LENGTH + " bytes)</h3>\n");
            sb.append("<pre>\n");
            // The whole profile byte array is fetched, and HexDumpUtil.format receives
            // PROFILE_DUMP_LENGTH, the same limit the heading names.
            sb.append(HexDumpUtil.format(iccProfile.getData(), ImageUtil.PROFILE_DUMP_LENGTH));
            sb.append("\n");
            sb.append("</pre>\n");
        }

        sb.append("</body>\n");
        // end body

        sb.append("</html>\n");

        return sb.toString();
    }
}
