/*
 * Checks that SearchQueryDropDownMenu hands a query's values to show on the Swing event dispatch
 * thread. A stub DynamicQueryParameter answers every query with one facet named a. An overridden
 * show records into a future whether it ran on that thread, and the test waits on that future.
 */
package de.dorrevia.mtext.editor.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.api.DynamicQueryParameter;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.resource.IFacet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SearchQueryDropDownMenuTest {

    @Test
    void aFinishedQueryIsShownOnTheSwingThread() throws Exception {
        DynamicQueryParameter parameter = new DynamicQueryParameter() {
            public String getName() {
                return "name";
            }

            public String getDescription() {
                return "";
            }

            public List<IFacet> getValues(String query) {
                List<IFacet> values = new ArrayList<IFacet>();
                values.add(new Facet("a", "a"));
                return values;
            }
        };
        CompletableFuture<Boolean> onSwingThread = new CompletableFuture<>();
        // show is overridden, so no popup is displayed. It completes the future only when the
        // first value is the stub's facet a.
        SearchQueryDropDownMenu menu = new SearchQueryDropDownMenu(new JTextField(), new JButton(), parameter, null) {
            @Override
            public void show(List<IFacet> values) {
                if (values.get(0).getName().equals("a")) {
                    onSwingThread.complete(SwingUtilities.isEventDispatchThread());
                }
            }
        };

        // The result may arrive on another thread, so the assertion waits on the future rather
        // than checking straight after this call.
        menu.getQueryResult();

        // If show never runs with facet a, get throws TimeoutException after 10 seconds and the
        // test fails.
        assertTrue(onSwingThread.get(10, TimeUnit.SECONDS));
    }
}
