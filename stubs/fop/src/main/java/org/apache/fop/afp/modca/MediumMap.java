package org.apache.fop.afp.modca;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.fop.afp.util.BinaryUtils;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"),
 * written from its callers: the MO:DCA Medium Map (Begin/End Medium Map) of a form map, with its
 * Medium Descriptor (orientation, media eject control), Medium Finishing Controls, Medium Copy
 * Count and Medium Modification Control (duplex, media source and destination).
 */
public class MediumMap extends AbstractNamedAFPObject {

    /** the ID of the one Medium Modification Control of this medium map */
    private static final int MMC_ID = 1;

    private byte mediumOrientation = 0;

    private byte duplexMode = 0;

    private byte mediaEjectControl = 0;

    private byte pageSide = 0;

    private byte copyCount = 1;

    private int mediaSource = -1;

    private int mediaDestination = -1;

    private List<AbstractStructuredObject> finishingControls = null;

    /**
     * Main constructor
     *
     * @param name the name of this medium map
     */
    public MediumMap(String name) {
        super(name);
    }

    /**
     * @param orientation the medium orientation (Medium Orientation triplet: 0 portrait,
     *        1 landscape, 2 reverse portrait, 3 reverse landscape, 4 portrait 90, 5 landscape 90)
     */
    public void setMediumOrientation(byte orientation) {
        this.mediumOrientation = orientation;
    }

    /**
     * @param duplexMode the duplex control (1 simplex, 2 normal duplex, 3 tumble duplex), 0 for
     *        none
     */
    public void setDuplexMode(byte duplexMode) {
        this.duplexMode = duplexMode;
    }

    /**
     * @param mediaEjectControl non-zero to write a Media Eject Control triplet with the page side
     *        of {@link #setPageSide(byte)}
     */
    public void setMediaEjectControl(byte mediaEjectControl) {
        this.mediaEjectControl = mediaEjectControl;
    }

    /**
     * @param pageSide the eject control of the Media Eject Control triplet (1 new sheet, 2 next
     *        partition, 3 next front side, 4 next back side)
     */
    public void setPageSide(byte pageSide) {
        this.pageSide = pageSide;
    }

    /**
     * @param copyCount the number of copies of each medium (1 to 255)
     */
    public void setCopyCount(byte copyCount) {
        this.copyCount = copyCount;
    }

    /**
     * @param mediaSource the media source (input bin) ID
     */
    public void setMediaSource(byte mediaSource) {
        this.mediaSource = mediaSource & 0xFF;
    }

    /**
     * @param mediaDestination the media destination (output bin) ID
     */
    public void setMediaDestination(byte mediaDestination) {
        this.mediaDestination = mediaDestination & 0xFF;
    }

    /**
     * Adds a Medium Finishing Control (written as it is) to this medium map.
     *
     * @param finishingControl the Medium Finishing Control structured field
     */
    public void addMediumFinishingControl(AbstractStructuredObject finishingControl) {
        if (finishingControls == null) {
            finishingControls = new java.util.ArrayList<AbstractStructuredObject>();
        }
        finishingControls.add(finishingControl);
    }

    /** {@inheritDoc} */
    protected void writeStart(OutputStream os) throws IOException {
        byte[] data = new byte[17];
        copySF(data, Type.BEGIN, Category.MEDIUM_MAP);
        os.write(data);
    }

    /** {@inheritDoc} */
    protected void writeContent(OutputStream os) throws IOException {
        super.writeContent(os);
        writePagePosition(os);
        writeMediumDescriptor(os);
        writeObjects(finishingControls, os);
        writeMediumCopyCount(os);
        writeMediumModificationControl(os);
    }

    /** Page Position (format 2): the page at the origin of the front side (and of the back). */
    private void writePagePosition(OutputStream os) throws IOException {
        int groups = duplexMode == 2 || duplexMode == 3 ? 2 : 1;
        byte[] data = new byte[9 + 1 + groups * 10];
        copySF(data, SF_CLASS, Type.MIGRATION, Category.PAGE);
        data[9] = 0x01;
        for (int i = 0; i < groups; i++) {
            int pos = 10 + i * 10;
            data[pos] = 10; // repeating group length; offsets and orientation 0
            data[pos + 9] = (byte) i; // sheet side: 0 front, 1 back
        }
        setLength(data);
        os.write(data);
    }

    private void writeMediumDescriptor(OutputStream os) throws IOException {
        boolean eject = mediaEjectControl != 0 && pageSide != 0;
        byte[] data = new byte[9 + 13 + 3 + (eject ? 4 : 0)];
        copySF(data, SF_CLASS, Type.DESCRIPTOR, Category.MEDIUM);
        int pos = 9;
        data[pos++] = 0x00; // X units base: 10 inches
        data[pos++] = 0x00; // Y units base: 10 inches
        data[pos++] = 0x09; // 2400 units per 10 inches
        data[pos++] = 0x60;
        data[pos++] = 0x09;
        data[pos++] = 0x60;
        pos += 6; // medium size: not given (the printer's)
        data[pos++] = 0x00; // flags
        data[pos++] = 0x03; // Medium Orientation triplet
        data[pos++] = 0x68;
        data[pos++] = mediumOrientation;
        if (eject) {
            data[pos++] = 0x04; // Media Eject Control triplet
            data[pos++] = 0x45;
            data[pos++] = 0x00;
            data[pos++] = pageSide;
        }
        setLength(data);
        os.write(data);
    }

    private void writeMediumCopyCount(OutputStream os) throws IOException {
        byte[] data = new byte[9 + 6];
        copySF(data, SF_CLASS, Type.COPY_COUNT, Category.MEDIUM);
        data[9] = 0x00; // first copy
        data[10] = 0x01;
        data[11] = 0x00; // last copy
        data[12] = copyCount;
        data[13] = 0x00;
        data[14] = MMC_ID;
        setLength(data);
        os.write(data);
    }

    private void writeMediumModificationControl(OutputStream os) throws IOException {
        java.io.ByteArrayOutputStream keywords = new java.io.ByteArrayOutputStream();
        // the keywords in rising order of their IDs
        if (mediaDestination >= 0) {
            keywords.write(0x90); // media destination selector, high and low byte
            keywords.write(mediaDestination >> 8);
            keywords.write(0x91);
            keywords.write(mediaDestination);
        }
        if (mediaSource >= 0) {
            keywords.write(0xE0); // media source selection format: by media source ID
            keywords.write(0x01);
            keywords.write(0xE1);
            keywords.write(mediaSource);
        }
        if (duplexMode != 0) {
            keywords.write(0xF4); // duplex control
            keywords.write(duplexMode);
        }
        byte[] keywordData = keywords.toByteArray();
        byte[] data = new byte[9 + 2 + keywordData.length];
        copySF(data, SF_CLASS, Type.CONTROL, Category.MEDIUM);
        data[9] = MMC_ID;
        data[10] = (byte) 0xFF;
        System.arraycopy(keywordData, 0, data, 11, keywordData.length);
        setLength(data);
        os.write(data);
    }

    private static void setLength(byte[] data) {
        byte[] len = BinaryUtils.convert(data.length - 1, 2);
        data[1] = len[0];
        data[2] = len[1];
    }

    /** {@inheritDoc} */
    protected void writeEnd(OutputStream os) throws IOException {
        byte[] data = new byte[17];
        copySF(data, Type.END, Category.MEDIUM_MAP);
        os.write(data);
    }
}
