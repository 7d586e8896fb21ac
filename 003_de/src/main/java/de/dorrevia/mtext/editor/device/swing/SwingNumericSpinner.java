/*
 * Spinner restricted to numbers: after the base setup it replaces the spinner's model with a
 * SpinnerNumberModel and exposes that model's lower and upper bounds. The default
 * SpinnerNumberModel starts at 0 with a step of 1 and no bounds. Each accessor works only while
 * the model is a SpinnerNumberModel; otherwise getters return null and setters do nothing, so a
 * model replaced elsewhere silently disables them.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.INumericSpinner;

import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

public class SwingNumericSpinner extends SwingSpinner implements INumericSpinner
{
    public SwingNumericSpinner(IComposite parent)
    {
        super(parent);
    }

    public SwingNumericSpinner(Object createForComponent, IComposite parent)
    {
        super(createForComponent, parent);
    }

    @Override
    void initializeControls(Object createForComponent)
    {
        super.initializeControls(createForComponent);

        // The number model is set only when the base class produced a spinner.
        if (mSpinner != null)
            mSpinner.setModel(new SpinnerNumberModel());
    }


    public Comparable getMaximum()
    {
        SpinnerModel model = mSpinner.getModel();
        // A null result means either no upper bound or a model that is not a SpinnerNumberModel.
        if (model != null && model instanceof SpinnerNumberModel)
        {
            SpinnerNumberModel numberModel = (SpinnerNumberModel) model;
            return numberModel.getMaximum();
        }
        return null;
    }

    public Comparable getMinimum()
    {
        SpinnerModel model = mSpinner.getModel();
        if (model != null && model instanceof SpinnerNumberModel)
        {
            SpinnerNumberModel numberModel = (SpinnerNumberModel) model;
            return numberModel.getMinimum();
        }
        return null;
    }

    public void setMaximum(Comparable maximum)
    {
        SpinnerModel model = mSpinner.getModel();
        if (model != null && model instanceof SpinnerNumberModel)
        {
            SpinnerNumberModel numberModel = (SpinnerNumberModel) model;
            // Passing null removes the upper bound of the number model.
            numberModel.setMaximum(maximum);
        }
    }

    public void setMinimum(Comparable minimum)
    {
        SpinnerModel model = mSpinner.getModel();
        if (model != null && model instanceof SpinnerNumberModel)
        {
            SpinnerNumberModel numberModel = (SpinnerNumberModel) model;
            // Passing null removes the lower bound of the number model.
            numberModel.setMinimum(minimum);
        }
    }

}
