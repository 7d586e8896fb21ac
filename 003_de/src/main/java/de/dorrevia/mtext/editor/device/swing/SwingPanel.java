/*
 * Panel control that either wraps a supplied container or creates a SwingImageComponent that can
 * draw an image. Border style is mapped to a Swing border, and background colour and transparency
 * are also applied to the focus component, which is the image component when the panel created it
 * and the supplied container otherwise. The image accessors delegate to that image component, so
 * they need a panel created without a supplied component; with one, mImage stays null.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IPanel;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.resource.FolderName;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemColor;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

public class SwingPanel extends SwingComposite implements IPanel
{
    /**
     * Last style passed to setBorderStyle, returned as given.
     */
    private BorderStyle mBorderStyle;
    /**
     * Set only when the panel creates its own component; it then doubles as the Swing container.
     */
    private SwingImageComponent mImage;

    SwingPanel(IComposite parent)
    {
        this(null, parent);
    }

    SwingPanel(Object createForComponent, IComposite parent)
    {
        super(createForComponent, parent);
    }

    @Override
    protected void initializeControls(Object createForComponent)
    {
        if (createForComponent != null)
        {
            mSwingControl = (Container) createForComponent;
        }
        else
        {
            mImage = new SwingImageComponent();
            mSwingControl = mImage;
            // A newly created panel starts with no border.
            setBorderStyle(BorderStyle.NONE);
        }
    }


    @Override
    public void setBackgroundColor(Color color)
    {
        super.setBackgroundColor(color);
        // The colour, converted by SwingDeviceUtil, is also set on the focus component itself.
        getFocusComponent().setBackground(SwingDeviceUtil.colorToAwtColor(color));
    }


    @Override
    public void setTransparent(boolean value)
    {
        super.setTransparent(value);
        Component focusComponent = getFocusComponent();
        // Only Swing components can be made non-opaque; a transparent panel stops painting its own
        // background.
        if (focusComponent instanceof JComponent)
            ((JComponent)focusComponent).setOpaque(!value);
    }

    @Override
    Component getFocusComponent()
    {
        return mImage == null ? mSwingControl : mImage;
    }

    public BorderStyle getBorderStyle()
    {
        return mBorderStyle;
    }

    public void setBorderStyle(BorderStyle border)
    {
        mBorderStyle = border;

        // Any style other than the four mapped ones, including NONE and null, clears the border;
        // the container must be a JComponent for the border to be set.
        Border swingBorder = null;
        if (BorderStyle.LOWERED.equals(border))
        {
            swingBorder = BorderFactory.createLoweredBevelBorder();
        }
        else if (BorderStyle.RAISED.equals(border))
        {
            swingBorder = BorderFactory.createRaisedBevelBorder();
        }
        else if (BorderStyle.ETCHED.equals(border))
        {
            swingBorder = BorderFactory.createEtchedBorder();
        }
        else if (BorderStyle.SIMPLE.equals(border))
        {
            swingBorder = BorderFactory.createLineBorder(SystemColor.controlText);
        }

        ((JComponent) mSwingControl).setBorder(swingBorder);
    }

    public String getImagePath()
    {
        return mImage.getImagePath();
    }

    public void setImagePath(BitmapImageResolver resolver, FolderName base, String name)
    {
        mImage.setImagePath(resolver, base, name);
    }

    public URL getImageUrl()
    {
        return mImage.getImageUrl();
    }

    public void setImageUrl(BitmapImageResolver resolver, URL url)
    {
        mImage.setImageUrl(resolver, url);
    }

    public ImagePosition getImagePosition()
    {
        return mImage.getImagePosition();
    }

    public void setImagePosition(ImagePosition value)
    {
        mImage.setImagePosition(value);
    }

    public Point getImageSize()
    {
        // Delegates to the image component with a null argument.
        return mImage.getImageSize(null);
    }

}
