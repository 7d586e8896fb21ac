/*
 * Checks that inserting a target into a document's output settings, done by executing the returned
 * operation against the document, places the new target after the two already present.
 */
package de.dorrevia.mtext.tonic.dom.oms;

import de.dorrevia.mtext.tonic.dom.Document;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Editing the targets of a document's output settings.
 */
class OutputSettingsEditingTest {

    @Test
    void insertedTargetFollowsTheExistingTargets() throws Exception {
        Document document = Document.builder(null).build();
        OutputSettings settings = OutputSettings.builder(document).build();
        settings.addTarget(Target.builder().setMedium("print").build());
        settings.addTarget(Target.builder().setMedium("archive").build());
        // The settings are attached to the document before the insertion, since the operation is
        // executed with the document as its element.
        document.setOutputSettingsInline(settings);

        // insertTarget returns an operation and execute applies it, giving print, archive, mail.
        settings.insertTarget(Target.builder().setMedium("mail").build()).execute(document);

        List<String> media = new ArrayList<>();
        for (Target target : settings.getTargets()) {
            media.add(target.getMedium());
        }
        assertEquals(List.of("print", "archive", "mail"), media);
    }
}
