/*
 * A Section whose title bar colors are taken from its parent AbstractStyleComposite on every
 * paint. It also has helpers that show or hide the text client only when its visibility would
 * actually change. The parent must be an AbstractStyleComposite, or the cast in onPaint fails.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Section;

/**
 * This is a specialized section, which takes the current colors for showing its content from the
 * properties of the StyleView.
 */
public class StyleSection extends Section
{
    public StyleSection(Composite parent, int style)
    {
        super(parent, style);
    }

    @Override
    protected void onPaint(PaintEvent e)
    {
        // The colors are reapplied before each paint, so a change in the parent's section colors
        // takes effect on the next repaint.
        AbstractStyleComposite parent = (AbstractStyleComposite)getParent();
        setTitleBarForeground(parent.getSectionTextColor());
        setTitleBarBorderColor(parent.getSectionColor());
        setTitleBarBackground(parent.getSectionColor());
        setTitleBarGradientBackground(parent.getSectionColor());
        super.onPaint(e);
    }

    public void hideTextClient()
    {
        Control textClient = getTextClient();
        // Nothing happens when there is no text client or when it is already hidden;
        // showTextClient follows the same rule.
        if (textClient != null && textClient.isVisible())
        {
            textClient.setVisible(false);
        }
    }

    public void showTextClient()
    {
        Control textClient = getTextClient();
        if (textClient != null && textClient.isVisible() == false)
        {
            textClient.setVisible(true);
        }
    }
}
