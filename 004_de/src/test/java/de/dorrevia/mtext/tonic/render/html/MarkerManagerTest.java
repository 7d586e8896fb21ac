/*
 * Records the href attributes that MarkerManager writes through a proxy HTMLBuilder. The test adds
 * two marker values with different names to a document scope, then a LAST-occurrence ref to fig.
 * Closing the scope resolves the ref, and the only href must point at fig0, the fig marker, even
 * though the tab marker was added after it.
 */
package de.dorrevia.mtext.tonic.render.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrence;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScope;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A numbering ref links to the marker it takes its number from.
 */
class MarkerManagerTest {

    @Test
    void numberingRefLinksToMatchingMarkerNotLaterMarkerOfOtherName() {
        List<String> hrefs = new ArrayList<>();
        HTMLBuilder builder = (HTMLBuilder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HTMLBuilder.class}, (proxy, method, args) -> {
                    // Only appendAttribute calls whose second argument is href are recorded; the
                    // third argument holds the link target.
                    if (method.getName().equals("appendAttribute") && "href".equals(args[1])) {
                        hrefs.add((String) args[2]);
                    }
                    return null;
                });
        HTMLBuilder.Tag span = (HTMLBuilder.Tag) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HTMLBuilder.Tag.class}, (proxy, method, args) -> null);
        // The ref asks for the LAST fig marker within DOCUMENT scope, with a hyperlink.
        MarkerNumberingRef ref = MarkerNumberingRef.builder(null).setName("fig").setScope(MarkerScope.DOCUMENT)
                .setOccurrence(MarkerOccurrence.LAST).setProduceHyperlink(true).build();
        MarkerManager manager = new MarkerManager();
        manager.openScope(MarkerScope.DOCUMENT);
        manager.addMarkerValue(builder, null, null, Marker.builder(null).setName("fig").build(), "a", null, "fig0", "1");
        manager.addMarkerValue(builder, null, null, Marker.builder(null).setName("tab").build(), "b", null, "tab0", "2");
        manager.addMarkerRef(builder, ref, span);

        // The ref is resolved here, once every marker of the scope is known; without this call no
        // href would be recorded.
        manager.closeScope(builder, MarkerScope.DOCUMENT);

        assertEquals(List.of("#fig0"), hrefs);
    }
}
