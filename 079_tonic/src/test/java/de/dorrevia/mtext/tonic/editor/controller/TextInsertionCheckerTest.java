/*
 * Wires a TextInsertionChecker to a FontMetricsManager whose font service is a proxy. The service
 * hands out metrics that answer -1 to every call and records the listeners registered with it.
 * Checking 'a' must return null without calling the recheck callback; once the recorded listeners
 * are told that a metric has loaded, the callback must have run exactly once.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheck;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A character typed while the font metrics are still loading is checked again once they have
 * loaded, not before.
 */
class TextInsertionCheckerTest {

    @Test
    void typedCharacterIsCheckedAgainAfterTheMetricsHaveLoaded() {
        // The metrics are there, but whether they hold the character is not known yet.
        FontMetrics loading = (FontMetrics) Proxy.newProxyInstance(FontMetrics.class.getClassLoader(),
                new Class<?>[] {FontMetrics.class}, (proxy, method, args) -> -1);
        // Listeners added through the service are kept here, so the test can fire the load event
        // itself; removals keep the list in step.
        List<FontServiceListener> listeners = new ArrayList<>();
        FontService service = (FontService) Proxy.newProxyInstance(FontService.class.getClassLoader(),
                new Class<?>[] {FontService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFontMetric")) {
                        return loading;
                    } else if (method.getName().equals("addFontServiceListener")) {
                        listeners.add((FontServiceListener) args[0]);
                    } else if (method.getName().equals("removeFontServiceListener")) {
                        listeners.remove(args[0]);
                    }
                    // The add and remove calls, like any other call, fall through to false for
                    // boolean methods and null otherwise.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        FontMetricsManager metrics = new FontMetricsManager();
        metrics.setFontService(service);
        TextInsertionChecker checker = new TextInsertionChecker(metrics);
        checker.setOptions(new TextInsertionCheckOption(TextInsertionCheck.AUTO, null));
        checker.setActiveFont(new Font(12000, "Arial"));
        int[] checks = {0};

        // The message consumer ignores its input, and the third argument counts the rechecks; the
        // result is null and no recheck has run yet.
        assertNull(checker.validateInput('a', message -> { }, () -> checks[0]++));
        assertEquals(0, checks[0]);

        // The listeners are copied before the event is sent, so a listener that removes itself
        // during the callback does not change the list being iterated.
        new ArrayList<>(listeners).forEach(listener -> listener.fontMetricLoaded(null, null));
        // The load event leads to exactly one recheck.
        assertEquals(1, checks[0]);
    }
}
