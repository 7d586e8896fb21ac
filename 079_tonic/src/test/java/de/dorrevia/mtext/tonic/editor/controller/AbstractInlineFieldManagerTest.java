/*
 * Checks that the value change handler of an InlineFieldManager passes a change of a grouped
 * boolean field on to its delegate while no radio buttons exist. The delegate is a dynamic proxy
 * that records the name of every method called on it, so the assertion sees exactly which delegate
 * methods were reached and how often.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.swt.controls.InlineFieldManager;
import de.dorrevia.mtext.tonic.ui.common.AbstractFieldAdapter;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Value changes of inline fields reach the manager's handler.
 */
class AbstractInlineFieldManagerTest {

    /** A grouped field is switched on while no boolean radio button has been created yet. */
    @Test
    void groupedFieldChangeIsForwardedWithoutRadioButtons() {
        // Method names land here in call order; the assertion at the end expects exactly one
        // entry.
        List<String> calls = new ArrayList<>();
        AbstractFieldAdapter.ValueChangeHandler delegate = (AbstractFieldAdapter.ValueChangeHandler) Proxy.newProxyInstance(
                AbstractFieldAdapter.ValueChangeHandler.class.getClassLoader(), new Class<?>[] {AbstractFieldAdapter.ValueChangeHandler.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // Only the handler field of the manager is used, so its remaining three constructor
        // arguments are null.
        AbstractFieldAdapter.ValueChangeHandler handler = new InlineFieldManager(delegate, null, null, null).mValueChangeHandler;
        AbstractFieldAdapter<Boolean> field = new AbstractFieldAdapter<>(null) {
            // The non-empty group makes this a grouped field; every other override does nothing,
            // so the forwarding is the only effect left to observe.
            @Override public String getGroup() { return "choice"; }
            @Override public void applyValue(Object value) { }
            @Override protected void applyDescription(String description) { }
            @Override public void applyEnabled(boolean enabled) { }
            @Override public void focus() { }
            @Override public void focusSilent() { }
        };

        handler.onValueChanged(field, Boolean.TRUE, Boolean.FALSE);

        // One onValueChanged call and nothing else shows that the change was forwarded once, with
        // no radio button to update.
        assertEquals(List.of("onValueChanged"), calls);
    }
}
