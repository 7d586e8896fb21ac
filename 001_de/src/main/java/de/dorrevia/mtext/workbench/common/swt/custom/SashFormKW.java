package de.dorrevia.mtext.workbench.common.swt.custom;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;

/**
 * A sash form that keeps a minimum size (width for a horizontal form, height for a vertical one)
 * for the controls that it is told of: when the form is resized, the weights are shifted so that
 * such a control is not made smaller than its minimum while the form has room for it.
 */
public class SashFormKW extends SashForm {

    private final Map<Control, Integer> mMinimumSizes = new HashMap<>();

    public SashFormKW(Composite parent, int style) {
        super(parent, style);
        addListener(SWT.Resize, event -> keepMinimumSizes());
    }

    /** Sets the size below which the given child is not made by a resize of this form. */
    public void setMinimumControlSize(Control control, int size) {
        mMinimumSizes.put(control, Integer.valueOf(size));
        keepMinimumSizes();
    }

    private void keepMinimumSizes() {
        if (isDisposed() || mMinimumSizes.isEmpty()) {
            return;
        }
        Control[] children = getChildren();
        int[] weights = getWeights();
        boolean horizontal = (getOrientation() & SWT.HORIZONTAL) != 0;
        Rectangle area = getClientArea();
        int extent = horizontal ? area.width : area.height;
        int controls = 0;
        for (Control child : children) {
            if (child instanceof Sash) {
                extent -= horizontal ? child.getSize().x : child.getSize().y;
            } else if (child.isVisible()) {
                controls++;
            }
        }
        if (extent <= 0 || controls != weights.length) {
            return;
        }
        long total = 0;
        for (int weight : weights) {
            total += weight;
        }
        if (total <= 0) {
            return;
        }
        int index = 0;
        boolean changed = false;
        for (Control child : children) {
            if (child instanceof Sash || !child.isVisible()) {
                continue;
            }
            Integer minimum = mMinimumSizes.get(child);
            if (minimum != null && minimum.intValue() < extent && extent * weights[index] / total < minimum.intValue()) {
                int wanted = (int) Math.ceil((double) minimum.intValue() * total / extent);
                int missing = wanted - weights[index];
                weights[index] = wanted;
                // take the missing weight from the other controls, in proportion to theirs
                long others = total - (wanted - missing);
                for (int i = 0; i < weights.length && others > 0; i++) {
                    if (i != index) {
                        weights[i] = Math.max(1, weights[i] - (int) (missing * (long) weights[i] / others));
                    }
                }
                changed = true;
            }
            index++;
        }
        if (changed) {
            setWeights(weights);
        }
    }
}
