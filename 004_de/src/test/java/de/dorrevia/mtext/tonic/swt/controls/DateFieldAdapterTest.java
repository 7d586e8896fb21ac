/*
 * Starts the Xvfb display, opens an SWT Display, and builds a DateFieldAdapter for a DATETIME node
 * that holds the epoch date. A proxy ValueChangeHandler records the second argument of each
 * onValueChanged call. Emptying the control's text must report exactly one change, to null. The
 * display is disposed in finally, so a failing assertion still releases it.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.swt.XvfbDisplay;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A date field in the document: what the user types is passed on as the field's new value. SWT
 * runs on the Xvfb display that the surefire configuration names; skipped where Xvfb is missing.
 */
class DateFieldAdapterTest {

    @Test
    void clearingTheFieldClearsTheDate() throws Exception {
        // This skips the test through an assumption when there is no DISPLAY or no Xvfb, and it
        // must run before the Display is created.
        XvfbDisplay.start();
        Display swt = new Display();
        try {
            DataNodeDef def = new DataNodeDef.Builder().setName("Date").setDataType(DataType.DATETIME).build();
            // Date(0) gives the field a non-null starting value, so clearing it is a real change.
            DataNode node = new DataNode.Builder(null).setDefinition(def).setValue(new Date(0)).build();
            DateFieldAdapter adapter = new DateFieldAdapter(node, new Shell(swt), "dd.MM.yyyy");
            List<Object> newValues = new ArrayList<>();
            adapter.setValueChangeHandler((AbstractFieldAdapter.ValueChangeHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { AbstractFieldAdapter.ValueChangeHandler.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("onValueChanged")) {
                        // The second argument of onValueChanged is taken as the new value.
                        newValues.add(args[1]);
                    }
                    return null;
                }));

            // Setting the text from code triggers the handler; the expected list holds a single
            // null element.
            adapter.getControl().setText("");

            assertEquals(Arrays.asList((Object) null), newValues);
        } finally {
            swt.dispose();
        }
    }
}
