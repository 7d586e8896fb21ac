/*
 * Checks that a substitution rule with an alternation pattern replaces only the last match in a
 * resource name.
 */
package de.dorrevia.mtext.format.render.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.junit.jupiter.api.Test;

class SubstituteImageResourceMapperTest {

    @Test
    void onlyTheLastMatchOfAnAlternationIsSubstituted() throws Exception {
        DefaultConfiguration item = new DefaultConfiguration("image");
        item.setAttribute("match-regular", "gif|png");
        item.setAttribute("substitute", "tif");
        SubstituteImageResourceMapper mapper = new SubstituteImageResourceMapper();

        // Both gif occurrences in images/gif/logo.gif match gif|png, yet only the final one
        // becomes tif; the directory name stays gif.
        assertEquals("images/gif/logo.tif",
                mapper.createResourceSetup(item, "tif").createMappedName("images/gif/logo.gif", 1));
    }
}
