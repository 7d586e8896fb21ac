// Written from its callers (the data model node details' deprecation combo).
package de.dorrevia.mtext.workbench.common.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A CCombo that calls {@link #beforeDropDown()} before its list drops down, so subclasses can fill
 * the items lazily. The list opens from the arrow button or from Alt+Up/Down in the text; display
 * filters see those events before the combo's own listeners do.
 */
public class LazyCCombo extends CCombo {

    private final Listener mFilter = new Listener() {
        @Override
        public void handleEvent(Event event) {
            if (isDisposed() || getListVisible() || !(event.widget instanceof Control)
                    || ((Control) event.widget).getParent() != LazyCCombo.this)
                return;
            if (event.type == SWT.MouseDown
                    || ((event.stateMask & SWT.ALT) != 0 && (event.keyCode == SWT.ARROW_DOWN || event.keyCode == SWT.ARROW_UP)))
                beforeDropDown();
        }
    };

    public LazyCCombo(Composite parent, int style) {
        super(parent, style);
        getDisplay().addFilter(SWT.MouseDown, mFilter);
        getDisplay().addFilter(SWT.KeyDown, mFilter);
        addListener(SWT.Dispose, e -> {
            getDisplay().removeFilter(SWT.MouseDown, mFilter);
            getDisplay().removeFilter(SWT.KeyDown, mFilter);
        });
    }

    /**
     * CCombo allows no subclasses unless this is overridden.
     */
    @Override
    protected void checkSubclass() {
    }

    @Override
    public void setListVisible(boolean visible) {
        if (visible && !getListVisible())
            beforeDropDown();
        super.setListVisible(visible);
    }

    /**
     * Called before the list drops down. Does nothing here.
     */
    protected void beforeDropDown() {
    }
}
