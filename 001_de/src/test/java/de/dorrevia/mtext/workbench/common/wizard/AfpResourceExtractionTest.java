/*
 * Builds small AFP print files in memory and runs AFPExtractResourcesWorker over them with a rule
 * that keeps resources counted at least twice. makeAFP and the second test both start with
 * writePageSegmentGroup, then add a document whose pages include the resources. extract collects
 * each stream the worker asks for in a map keyed by resource name. The tests parse the written
 * streams back with AFPBoxDOMLayer to check names and include references. Within one file, every
 * field is converted with the same TripletContext.
 */
package de.dorrevia.mtext.workbench.common.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.io.temp.MemoryTempStorage;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginDocument;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPage;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginPageSegment;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResource;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginResourceGroup;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageOverlay;
import de.dorrevia.mtext.afpbox.sf.parsed.IncludePageSegment;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldWriter;
import de.dorrevia.mtext.afpbox.tools.extractresources.AFPExtractResourcesWorker;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

/**
 * Import of AFP resources: the worker that AfpResourceExtractionWizard runs for each input
 * file writes out the resources of the print file's resource group that the wizard's rule lets
 * through (here: used on at least two pages), one stream a resource, under its name.
 */
class AfpResourceExtractionTest {

    /** Begins the resource group and writes the page segments S1LOGO01 and S1SIGN01, both with the same content. */
    private static void writePageSegmentGroup(StructuredFieldWriter writer, TripletContext context) throws IOException {
        writer.write(new BeginResourceGroup("RG000001").toRawStructuredField(context));
        // Each name gets the same sequence of fields, so the two segments differ only in their
        // names. The second test relies on this to make one of them a duplicate.
        for (String name : new String[] { "S1LOGO01", "S1SIGN01" }) {
            writer.write(new BeginResource(name, new ResourceObjectTypeTriplet(
                ResourceObjectTypeTriplet.ResourceObjectType.PAGE_SEGMENT), null).toRawStructuredField(context));
            writer.write(new BeginPageSegment(name).toRawStructuredField(context));
            writer.write(new StructuredField(0xD3A95F));
            writer.write(new StructuredField(0xD3A9CE));
        }
    }

    /** Runs the worker with the rule "used on at least two pages"; the written resources by name. */
    private static Map<String, ByteArrayOutputStream> extract(byte[] afp) throws IOException {
        Map<String, ByteArrayOutputStream> outputs = new LinkedHashMap<>();
        // The first lambda is called for each resource to be written and returns the stream to
        // write it to. Because put replaces an existing entry, a second call for the same name
        // would keep only the later stream.
        new AFPExtractResourcesWorker(new ByteArrayInputStream(afp), null,
            info -> {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                outputs.put(info.mName, output);
                return output;
            },
            info -> info.mFrequency >= 2, null, 0, new MemoryTempStorage()).run();
        return outputs;
    }

    private static byte[] makeAFP() throws IOException {
        TripletContext context = new TripletContext();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the writer before toByteArray runs, so anything the writer
        // still holds reaches out first.
        try (StructuredFieldWriter writer = new StructuredFieldWriter(out)) {
            writePageSegmentGroup(writer, context);
            writer.write(new StructuredField(0xD3A9C6));
            writer.write(new BeginDocument("DOC00001").toRawStructuredField(context));
            // S1LOGO01 is included on both pages, giving a count of 2, and S1SIGN01 only on page
            // 2, giving a count of 1. So only S1LOGO01 passes the rule. The pages are named
            // PAGE0001 and PAGE0002.
            for (int page = 1; page <= 2; page++) {
                writer.write(new BeginPage("PAGE000" + page).toRawStructuredField(context));
                writer.write(new IncludePageSegment("S1LOGO01", 0, 0).toRawStructuredField(context));
                if (page == 2) {
                    writer.write(new IncludePageSegment("S1SIGN01", 0, 0).toRawStructuredField(context));
                }
                writer.write(new StructuredField(0xD3A9AF));
            }
            writer.write(new StructuredField(0xD3A9A8));
        }
        return out.toByteArray();
    }

    @Test
    void extractsTheResourcesThatPassTheRule() throws IOException {
        Map<String, ByteArrayOutputStream> outputs = extract(makeAFP());

        // S1SIGN01 must not be written. If the assertion fails, the supplier message lists the
        // names that were written.
        assertEquals(1, outputs.size(), outputs.keySet()::toString);
        // Parsing the stream back and finding S1LOGO01 as its first child shows that the stream
        // holds the resource itself, stored under its own name.
        AFPObjectNode written = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(outputs.get("S1LOGO01").toByteArray()));
        assertEquals("S1LOGO01", ((AFPObjectNode) written.getChildren().get(0)).getName());
    }

    @Test
    void pointsReferencesToADuplicateAtTheExtractedCopy() throws IOException {
        TripletContext context = new TripletContext();
        ByteArrayOutputStream afp = new ByteArrayOutputStream();
        try (StructuredFieldWriter writer = new StructuredFieldWriter(afp)) {
            // Two page segments with the same content: one is kept, the other is its duplicate.
            writePageSegmentGroup(writer, context);
            // The overlay includes each of the two segments once. The pages then include only the
            // overlay, so the segments are reached only through it.
            writer.write(new BeginResource("O1FORM01", new ResourceObjectTypeTriplet(
                ResourceObjectTypeTriplet.ResourceObjectType.OVERLAY), null).toRawStructuredField(context));
            writer.write(new BeginOverlay("O1FORM01").toRawStructuredField(context));
            writer.write(new IncludePageSegment("S1LOGO01", 0, 0).toRawStructuredField(context));
            writer.write(new IncludePageSegment("S1SIGN01", 0, 0).toRawStructuredField(context));
            writer.write(new StructuredField(0xD3A9DF));
            writer.write(new StructuredField(0xD3A9CE));
            writer.write(new StructuredField(0xD3A9C6));
            writer.write(new BeginDocument("DOC00001").toRawStructuredField(context));
            for (int page = 1; page <= 2; page++) {
                writer.write(new BeginPage("PAGE000" + page).toRawStructuredField(context));
                // Both pages include the overlay, giving it a count of 2.
                writer.write(new IncludePageOverlay("O1FORM01", 0, 0, AFPRotation.ROTATION_0).toRawStructuredField(context));
                writer.write(new StructuredField(0xD3A9AF));
            }
            writer.write(new StructuredField(0xD3A9A8));
        }
        Map<String, ByteArrayOutputStream> outputs = extract(afp.toByteArray());

        // The overlay and the kept page segment are written, and both includes name the kept one.
        assertEquals(2, outputs.size(), outputs.keySet()::toString);
        // findDeepAll searches the whole parsed overlay for IncludePageSegment fields, not just
        // its direct children.
        AFPObjectNode overlay = AFPBoxDOMLayer.buildDOM(new ByteArrayInputStream(outputs.get("O1FORM01").toByteArray()));
        List<AFPNode> includes = AFPBoxDOMSearch.findDeepAll(overlay, IncludePageSegment.SF_TYPE_ID);
        // Both includes are still present, so the reference to the duplicate was redirected, not
        // removed.
        assertEquals(2, includes.size());
        for (AFPNode include : includes) {
            // Each include is decoded to the segment name it points at. A name without an output
            // of its own would refer to a resource that was never written.
            String name = new IncludePageSegment(((AFPLeafNode) include).accessor()).mPageSegmentName;
            assertTrue(outputs.containsKey(name), name + " not in " + outputs.keySet());
        }
    }
}
