package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.resource.DocumentName;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The referenced resource names of a document travel as one compressed string and come back
 * unchanged, also where the names share prefixes or contain the characters of the encoding.
 */
class ReferencedResourcesTest {

    @Test
    void namesSurviveTheStringForm() {
        ReferencedResources resources = new ReferencedResources();
        Set<DocumentName> names = new HashSet<>();
        for (String path : new String[] {"\\images\\logo.png", "\\images\\logo,2:1.png", "\\images\\lo.png",
                "\\scripts\\main.js", "\\a.png"}) {
            DocumentName name = DocumentName.fromResourceName(path);
            names.add(name);
            resources.add(name, null);
        }

        assertEquals(names, ReferencedResources.fromString(resources.toString()).getResourceNames());
        assertEquals(new HashSet<>(), ReferencedResources.fromString(new ReferencedResources().toString()).getResourceNames());
    }
}
