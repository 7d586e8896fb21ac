/*
 * Stand-in for the doc hover of JSDT UI's script editor (org.eclipse.wst.jsdt.ui, which no registry
 * serves): its two creators of information controls, one for the hover, which hands over to the
 * other for the enriched, resizable presenter.
 */
package org.eclipse.wst.jsdt.internal.ui.text.java.hover;

import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

public class JavadocHover
{
    /**
     * Creates the resizable control that presents the information.
     */
    public static final class PresenterControlCreator extends AbstractReusableInformationControlCreator
    {
        @Override
        protected IInformationControl doCreateInformationControl(Shell parent)
        {
            return new DefaultInformationControl(parent, true);
        }
    }

    /**
     * Creates the hover control, whose presenter the given creator makes.
     */
    public static final class HoverControlCreator extends AbstractReusableInformationControlCreator
    {
        private final IInformationControlCreator fInformationPresenterControlCreator;

        public HoverControlCreator(IInformationControlCreator informationPresenterControlCreator)
        {
            fInformationPresenterControlCreator = informationPresenterControlCreator;
        }

        @Override
        protected IInformationControl doCreateInformationControl(Shell parent)
        {
            return new DefaultInformationControl(parent, EditorsUI.getTooltipAffordanceString())
            {
                @Override
                public IInformationControlCreator getInformationPresenterControlCreator()
                {
                    return fInformationPresenterControlCreator;
                }
            };
        }
    }
}
