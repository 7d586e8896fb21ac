package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Views of a navigation request survive a rebuild of the view tree through their positions.
 */
class ModelSelectionParameterTest {

    /** A single-view copy of a request for one page saves and restores that page. */
    @Test
    void singleViewCopyRestoresItsView() {
        ViewFactory factory = new ViewFactory(null, null, null, false, null);
        DocumentView document = factory.createDocument();
        PageView page = factory.appendPage(document, null, null);
        ModelSelectionParameter copy = new ModelSelectionParameter(null, null, null, new ArrayList<>(List.of(page)))
                .getSingleViewCopy(page);

        copy.restoreViews(document, copy.saveViews());

        assertEquals(List.<ParentedView>of(page), copy.getViews());
    }
}
