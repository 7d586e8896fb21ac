/*
 * Builds a PrinterInfo holding one printer, with one tray that has one selector and with one
 * property. It writes the object through Java serialization and reads it back. The lookups run on
 * the copy, so they pass only if every nested object survives the round trip.
 */
package de.dorrevia.mtext.format.ext.printerinfo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The printer configuration as a serializable object.
 */
class PrinterInfoTest {

    @Test
    void printerInfoWithAConfiguredPrinterIsSerialized() throws Exception {
        TraySelector selector = new TraySelector();
        selector.setMimeType("application/pdf");
        selector.setSelector("tray2");
        TrayInfo tray = new TrayInfo();
        tray.setKind(TrayInfo.Kind.PAPER_SOURCE);
        tray.setLogicalName("Letterhead");
        // Set.of sets serialize as ordinary immutable sets.
        tray.setSelectors(Set.of(selector));
        PrinterProperty property = new PrinterProperty();
        property.setName("duplex");
        property.setValue("long");
        Printer printer = new Printer();
        printer.setName("P1");
        printer.setTrays(Set.of(tray));
        printer.setProperties(Set.of(property));
        PrinterInfo info = new PrinterInfo();
        // The printer is added to the set that getPrinterSet returns; the lookups on the copy
        // depend on that add reaching info.
        info.getPrinterSet().add(printer);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
        }
        PrinterInfo read = (PrinterInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The selector is found by printer name, tray kind, logical tray name and MIME type; all
        // four match here, giving "tray2".
        assertEquals("tray2", read.findTraySelector("P1", TrayInfo.Kind.PAPER_SOURCE, "Letterhead", "application/pdf"));
        // A property is looked up by printer name and property name.
        assertEquals("long", read.getProperty("P1", "duplex"));
    }
}
