/*
 * Encodes GOCA drawing orders, received as calls on mHandler, into bytes and hands them to a
 * StructuredFieldConsumer as StructuredField records of type 0xD3EEBB. Each order goes through a
 * DataOutputStream into a byte buffer. The buffer moves into the list mChunks when a chunk is
 * ended or a segment must be measured. A new chunk starts before any order that would push the
 * current one past mMaxChunkLength. Between a begin-segment order and endSegment nothing is
 * emitted, because the segment's two-byte length is patched into the first held chunk only once
 * the segment is complete; callers finish with close().
 */
package de.dorrevia.mtext.afpbox.goca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldConsumer;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Orders are appended strictly in call order, and the chunk and segment state below is shared by
 * the outer methods and the handler.
 */
public final class GOCAWriter implements Closeable {

    /**
     * Receives every emitted chunk; nothing else is written to it.
     */
    private final StructuredFieldConsumer mStructuredFieldConsumer;
    /**
     * Holds the bytes of the current chunk written since the last flushStream.
     */
    private final ByteArrayOutputStream mBAOS;
    /**
     * Writes the two-byte code and length of extended orders big-endian into mBAOS.
     */
    private final DataOutputStream mOut;

    /**
     * Upper bound on the data bytes of one chunk, checked before each order; the default never
     * splits. An order is never divided, so one larger than the bound still lands whole in a
     * single chunk.
     */
    private int mMaxChunkLength = Integer.MAX_VALUE;
    /**
     * Index in mChunks of the chunk being filled; entries below it are complete and wait only for
     * an open segment to end.
     */
    private int mCurrentChunkIndex = 0;
    /**
     * Byte offset, counted from the start of mChunks[0], just past the begin-segment order of the
     * open segment, or -1 when no segment is open.
     */
    private int mSegmentPosition = -1;
    /**
     * Flushed chunk data not yet emitted; if there is an entry at mCurrentChunkIndex it is the
     * last one and is the partly filled current chunk.
     */
    private List<byte[]> mChunks = new ArrayList<>();

    /**
     * Entry point for callers: each handler call appends one GOCA order through addOrder.
     */
    public final GOCAHandler mHandler = new GOCAWriterHandler();


    public GOCAWriter(StructuredFieldConsumer structuredFieldConsumer) {
        mStructuredFieldConsumer = structuredFieldConsumer;
        mBAOS = new ByteArrayOutputStream();
        mOut = new DataOutputStream(mBAOS);
    }

    /**
     * Sets the maximum length of each chunk used by this GOCA writer.
     *
     * @param maxChunkLength the maximum chunk length
     */
    public void setMaxChunkLength(int maxChunkLength) {
        // Only orders added afterwards are checked against the new value; bytes already buffered
        // are not re-split.
        mMaxChunkLength = maxChunkLength;
    }

    @Override
    public void close() throws IOException {
        // Ending the segment first patches its length and releases the held chunks;
        // endStructuredField then flushes the rest and, with no segment open, emits every waiting
        // chunk.
        if (isInSegment()) {
            endSegment();
        }
        endStructuredField();
    }

    /**
     * Completes the current chunk and starts a new one. Outside a segment all completed chunks are
     * emitted at once; inside a segment they stay held in mChunks until endSegment. Called from
     * close and from ensureAvailableSpace.
     */
    public void endStructuredField() throws IOException {
        flushStream();
        mCurrentChunkIndex++;
        produceFinishedChunks();
    }

    /**
     * Patches the open segment's length and then emits the chunks completed so far; the chunk
     * still being filled stays buffered.
     */
    private void endSegment() throws IOException {

        if (!isInSegment()) {
            throw new AFPDataException("GOCA segment not started.");
        }

        // Flushing first moves buffered bytes into mChunks so the length sum below includes every
        // order written to the segment.
        flushStream();

        // No chunk was emitted while the segment was open, so the sum still starts at the first
        // byte of mChunks[0]. Example: a begin-segment order written into an empty chunk ends at
        // offset 14, so mSegmentPosition is 14; after 20 more bytes of orders the sum is 34 and
        // the segment size is 20.
        int segmentSize = calculateWaitingChunksLength() - mSegmentPosition;
        // The size goes into a two-byte field, so more than 65535 bytes cannot be encoded.
        if (segmentSize > 0xffff) {
            throw new AFPDataException("GOCA segment too long.");
        }

        // The begin-segment order is long format (code, length byte, 12 argument bytes) and its
        // length word sits at argument offset 6, six bytes before the order's end, e.g. offset 8
        // when the order ends at 14. The order lies in mChunks[0] because addOrder requires at
        // most one waiting chunk and index 0 when it begins a segment.
        ByteArrayUtil.setWord(mChunks.get(0), mSegmentPosition - 6, segmentSize);
        mSegmentPosition = -1;

        produceFinishedChunks();
    }

    /**
     * Appends the buffered bytes to the current chunk in mChunks, creating that entry if it does
     * not exist yet, and empties the buffer.
     */
    private void flushStream() throws IOException {

        // Closing the DataOutputStream pushes its bytes into mBAOS; closing a
        // ByteArrayOutputStream has no effect, so mOut stays usable for later orders.
        mOut.close();
        byte[] data = mBAOS.toByteArray();

        // An entry at the current index means this chunk was flushed before without being
        // completed, as endSegment does; that entry is the last one, so the new bytes are appended
        // to it.
        if (mCurrentChunkIndex < mChunks.size()) {
            byte[] storedData = mChunks.remove(mChunks.size() - 1);
            data = ByteArrayUtil.concat(storedData, data);
        }

        // Runs even when the buffer is empty, so after this call the current chunk always has an
        // entry.
        mChunks.add(data);
        mBAOS.reset();
    }

    /**
     * Emits every completed chunk, those below mCurrentChunkIndex, and keeps the current one as
     * the new entry 0.
     */
    private void produceFinishedChunks() throws IOException {

        // While a segment is open the chunks must stay, since endSegment still writes into
        // mChunks[0] and measures from its start.
        if (isInSegment()) {
            return;
        }

        List<byte[]> chunksToProduce = new ArrayList<>(mChunks.subList(0, mCurrentChunkIndex));
        mChunks = new ArrayList<>(mChunks.subList(mCurrentChunkIndex, mChunks.size()));
        // The kept entry, if any, is the current chunk, so it becomes index 0.
        mCurrentChunkIndex = 0;

        for (byte[] chunk : chunksToProduce) {
            // Each chunk becomes the data of one field, in list order.
            StructuredField structuredField = new StructuredField(0xD3EEBB, 0, null, chunk);
            mStructuredFieldConsumer.write(structuredField);
        }
    }

    /**
     * Writes one order in the format its code selects and, for a begin-segment code, records where
     * the segment's content starts. Example: code 0x0a with one argument byte takes 2 bytes in
     * short format, while 0x21 with 4 argument bytes takes 6 bytes in long format.
     */
    private void addOrder(int orderCode, byte[] args) throws IOException {

        // Extended codes carry a two-byte code and a two-byte length, so their arguments may
        // exceed 255 bytes.
        if ((orderCode & 0xff00) == 0xfe00) { // extended format
            ensureAvailableSpace(4 + args.length);
            mOut.writeShort(orderCode);
            mOut.writeShort(args.length);
            mOut.write(args);
        }
        else if (orderCode >= 0x100) {
            // Any other code wider than one byte matches no format.
            throw new IllegalArgumentException("Invalid GOCA order code.");
        }
        else if (orderCode == 0x00) { // NOP
            if (args != null) {
                throw new IllegalArgumentException("NOP must have no arguments.");
            }
            ensureAvailableSpace(1);
            mOut.writeByte(orderCode);
        }
        else if ((orderCode & 0x80) == 0 && (orderCode & 0x08) != 0) { // short format
            if (args.length != 1) {
                throw new IllegalArgumentException("Short format order must have arguments of length 1.");
            }
            ensureAvailableSpace(1 + args.length);
            mOut.writeByte(orderCode);
            mOut.write(args);
        }
        else { // long format
            // All remaining codes, e.g. 0x21 or any code from 0x80 up, get a one-byte length, so
            // arguments are limited to 255 bytes.
            if (args.length > 0xff) {
                throw new AFPDataException("Maximum data length for long format is 255.");
            }
            ensureAvailableSpace(2 + args.length);
            mOut.writeByte(orderCode);
            mOut.write(args.length);
            mOut.write(args);
        }

        // The segment position is taken after the order is written, so it points just past the
        // begin-segment order.
        if (orderCode == 0x70) { // begin segment
            if (isInSegment()) {
                throw new AFPDataException("Nested GOCA segments are not allowed.");
            }
            // Outside a segment every completed chunk has already been emitted, so only the
            // current one can be waiting.
            if (mChunks.size() > 1) { // internal use check
                throw new IllegalStateException("This should never happen. There must be at most one chunk waiting to be produced at this moment.");
            }
            if (mCurrentChunkIndex != 0) { // internal use check
                throw new IllegalStateException("This should never happen. Current chunk index should be 0 here.");
            }
            // Buffered bytes belong to chunk 0 here, so adding them to the waiting length gives
            // the offset within mChunks[0].
            mSegmentPosition = calculateWaitingChunksLength() + mBAOS.size();
        }
    }

    /**
     * Starts a new chunk when the order would overflow the current one, so no order is split
     * across chunks. Example: with a maximum of 100 and 98 bytes in the chunk, a 6-byte order
     * needs 104 and goes into a new chunk.
     */
    private void ensureAvailableSpace(int requiredSpace) throws IOException {

        // The current chunk's size is its flushed part, if any, plus the bytes still buffered.
        int position = (mCurrentChunkIndex < mChunks.size() ? mChunks.get(mCurrentChunkIndex).length : 0) + mBAOS.size();
        if (position + requiredSpace > mMaxChunkLength) {
            endStructuredField();
        }
    }

    private boolean isInSegment() {
        if (mSegmentPosition >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts only flushed bytes; callers add mBAOS.size() or flush first.
     */
    private int calculateWaitingChunksLength() {
        int length = 0;
        for (byte[] chunk : mChunks) {
            length += chunk.length;
        }
        return length;
    }

    /**
     * Turns each handler call into the argument bytes of one order and passes them to addOrder; it
     * shares the writer's chunk and segment state, so its calls must come in the order the output
     * should have.
     */
    public class GOCAWriterHandler implements GOCAHandler {

        @Override
        public void beginSegment(byte[] name, int flags) throws IOException {

            // Bytes 0–3 hold the name, 4–5 the flags, 6–7 the length patched by endSegment, and
            // 8–11 stay zero.
            byte[] args = new byte[12]; // length field is filled in later

            if (name.length != 4) {
                throw new AFPDataException(String.format("Invalid GOCA segment name: %s", HexDataUtil.bytesToHex(name, 16)));
            }
            System.arraycopy(name, 0, args, 0, 4);
            ByteArrayUtil.setWord(args, 4, flags);

            addOrder(0x70, args);
        }

        @Override
        public void endSegment() throws IOException {
            GOCAWriter.this.endSegment();
        }

        @Override
        public void noOperation() throws IOException {
            // NOP is the only order written without arguments, so null is passed.
            addOrder(0x0, null);
        }

        @Override
        public void comment(byte[] data) throws IOException {
            addOrder(0x01, data);
        }

        @Override
        public void segmentCharacteristics(byte[] params) throws IOException {
            // A zero byte is put in front of the given parameters.
            byte[] args = new byte[params.length + 1];
            System.arraycopy(params, 0, args, 1, params.length);
            addOrder(0x04, args);
        }

        @Override
        public void setPatternSet(int localID) throws IOException {
            byte[] args = { (byte) localID };
            addOrder(0x08, args);
        }

        @Override
        public void setColor(AFPColor color) throws IOException {
            // Only the low byte of the color value fits this one-byte order; null writes 0.
            int rawColor = color != null ? color.mValue & 0xff : 0;
            byte[] args = { (byte) rawColor };
            addOrder(0x0a, args);
        }

        @Override
        public void setMix(GOCAMixMode mixMode) throws IOException {
            int code = mixMode != null ? mixMode.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x0c, args);
        }

        @Override
        public void setBackgroundMix(GOCAMixMode mixMode) throws IOException {
            int code = mixMode != null ? mixMode.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x0d, args);
        }

        @Override
        public void setFractionalLineWidth(double multiplier) throws IOException {
            byte[] args = new byte[2];
            // Fixed point with 8 fractional bits: 1.5 becomes 384, written as 0x0180.
            ByteArrayUtil.setWord(args, 0, (int) Math.round(multiplier * 256));
            addOrder(0x11, args);
        }

        @Override
        public void setLineType(GOCALineType lineType) throws IOException {
            int code = lineType != null ? lineType.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x18, args);
        }

        @Override
        public void setLineWidth(int multiplier) throws IOException {
            // Only the low 8 bits of the multiplier are kept.
            byte[] args = { (byte) multiplier };
            addOrder(0x19, args);
        }

        @Override
        public void setLineEnd(GOCALineEnd lineEnd) throws IOException {
            int code = lineEnd != null ? lineEnd.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x1a, args);
        }

        @Override
        public void setLineJoin(GOCALineJoin lineJoin) throws IOException {
            int code = lineJoin != null ? lineJoin.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x1b, args);
        }

        @Override
        public void setCurrentPosition(Point position) throws IOException {
            byte[] args = new byte[4];
            // Each coordinate is written as a two-byte word.
            ByteArrayUtil.setWord(args, 0, position.x);
            ByteArrayUtil.setWord(args, 2, position.y);
            addOrder(0x21, args);
        }

        @Override
        public void setArcParameters(int majorX, int minorY, int minorX, int majorY) throws IOException {
            byte[] args = new byte[8];
            ByteArrayUtil.setWord(args, 0, majorX);
            ByteArrayUtil.setWord(args, 2, minorY);
            ByteArrayUtil.setWord(args, 4, minorX);
            ByteArrayUtil.setWord(args, 6, majorY);
            addOrder(0x22, args);
        }

        @Override
        public void setExtendedColor(AFPColor color) throws IOException {
            byte[] args = new byte[2];
            // Without a color both argument bytes stay zero.
            if (color != null) {
                ByteArrayUtil.setWord(args, 0, color.mValue);
            }
            addOrder(0x26, args);
        }

        @Override
        public void setPatternSymbol(int pattern) throws IOException {
            byte[] args = { (byte) pattern };
            addOrder(0x28, args);
        }

        @Override
        public void setMarkerSymbol(int symbol) throws IOException {
            byte[] args = { (byte) symbol };
            addOrder(0x29, args);
        }

        @Override
        public void setCharacterCell(double width, double height) throws IOException {

            // 16.16 fixed point: 10.5 gives 0xA8000, so integer word 0x000A and fraction word
            // 0x8000.
            int rawWidth = (int) Math.round(width * 0x10000);
            int rawHeight = (int) Math.round(height * 0x10000);

            // When neither value has a fraction only the integer words are written, e.g. 10 by 12
            // gives 0x000A 0x000C; otherwise the two fraction words follow, making 8 bytes.
            if ((rawWidth & 0xffff) == 0 && (rawHeight & 0xffff) == 0) {
                byte[] args = new byte[4];
                ByteArrayUtil.setWord(args, 0, (rawWidth >>> 16) & 0xffff);
                ByteArrayUtil.setWord(args, 2, (rawHeight >>> 16) & 0xffff);
                addOrder(0x33, args);
            }
            else {
                byte[] args = new byte[8];
                ByteArrayUtil.setWord(args, 0, (rawWidth >>> 16) & 0xffff);
                ByteArrayUtil.setWord(args, 2, (rawHeight >>> 16) & 0xffff);
                ByteArrayUtil.setWord(args, 4, rawWidth & 0xffff);
                ByteArrayUtil.setWord(args, 6, rawHeight & 0xffff);
                addOrder(0x33, args);
            }
        }

        @Override
        public void setCharacterAngle(int x, int y) throws IOException {
            byte[] args = new byte[4];
            ByteArrayUtil.setWord(args, 0, x);
            ByteArrayUtil.setWord(args, 2, y);
            addOrder(0x34, args);
        }

        @Override
        public void setCharacterShear(int hx, int hy) throws IOException {
            byte[] args = new byte[4];
            ByteArrayUtil.setWord(args, 0, hx);
            ByteArrayUtil.setWord(args, 2, hy);
            addOrder(0x35, args);
        }

        @Override
        public void setMarkerCell(int width, int height) throws IOException {
            byte[] args = new byte[4];
            ByteArrayUtil.setWord(args, 0, width);
            ByteArrayUtil.setWord(args, 2, height);
            addOrder(0x37, args);
        }

        @Override
        public void setCharacterSet(Integer localID) throws IOException {
            // The value passes through AFPSpecialValues.replace with null and 0x00, and only the
            // low byte of the result is written.
            byte[] args = { (byte) AFPSpecialValues.replace(localID, null, 0x00).intValue() };
            addOrder(0x38, args);
        }

        @Override
        public void setCharacterPrecision(GOCAPrecision precision) throws IOException {
            int code = precision != null ? precision.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x39, args);
        }

        @Override
        public void setCharacterDirection(GOCACharacterDirection direction) throws IOException {
            int code = direction != null ? direction.mCode : 0x00;
            byte[] args = { (byte) code };
            addOrder(0x3a, args);
        }

        @Override
        public void setMarkerPrecision(GOCAPrecision precision) throws IOException {
            int code = precision != null ? precision.mCode :  0x00;
            byte[] args = { (byte) code };
            addOrder(0x3b, args);
        }

        @Override
        public void setMarkerSet(int localID) throws IOException {
            byte[] args = { (byte) localID };
            addOrder(0x3c, args);
        }

        @Override
        public void endProlog() throws IOException {
            byte[] args = new byte[1]; // reserved, must be 0
            addOrder(0x3e, args);
        }

        @Override
        public void endArea(byte[] reservedData) throws IOException {
            // The caller's bytes are used unchanged as the argument data.
            addOrder(0x60, reservedData);
        }

        @Override
        public void beginArea(int areaFlags) throws IOException {
            byte[] args = { (byte) areaFlags };
            addOrder(0x68, args);
        }

        @Override
        public void boxAtCurrentPosition(Point diagonal, Integer roundX, Integer roundY) throws IOException {

            // 6 bytes for the diagonal alone, 8 with roundX, 10 with roundY; with roundY but no
            // roundX the array is 10 bytes and bytes 6–7 stay zero.
            byte[] args = new byte[roundY != null ? 10 : (roundX != null ? 8 : 6)];
            // Every box starts with this fixed word ahead of the point data.
            ByteArrayUtil.setWord(args, 0, 0x2000);
            setPointToBytes(args, 2, diagonal);
            if (roundX != null) {
                ByteArrayUtil.setWord(args, 6, roundX);
            }
            if (roundY != null) {
                ByteArrayUtil.setWord(args, 8, roundY);
            }
            addOrder(0x80, args);
        }

        @Override
        public void lineAtCurrentPosition(List<Point> points) throws IOException {
            // Four bytes per point; under the long format's 255-byte limit at most 63 points fit
            // (252 bytes) and 64 raise an AFPDataException. An empty list is written as an order
            // with no arguments.
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0x81, args);
        }

        @Override
        public void markerAtCurrentPosition(List<Point> points) throws IOException {
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0x82, args);
        }

        @Override
        public void characterStringAtCurrentPosition(byte[] string) throws IOException {
            // The string's bytes are sent as is; one longer than 255 bytes fails in addOrder.
            addOrder(0x83, string);
        }

        @Override
        public void filletAtCurrentPosition(List<Point> points) throws IOException {
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0x85, args);
        }

        @Override
        public void fullArcAtCurrentPosition(double multiplier) throws IOException {
            byte[] args = new byte[2];
            // Same 8-bit fraction encoding as the fractional line width.
            ByteArrayUtil.setWord(args, 0, (int) Math.round(multiplier * 256));
            addOrder(0x87, args);
        }

        @Override
        public void beginImageAtCurrentPosition(GOCAImageFormat format, int width, int height) throws IOException {
            byte[] args = new byte[6];
            // Byte 1 stays zero between the format code and the width.
            ByteArrayUtil.setByte(args, 0, format.mCode);
            ByteArrayUtil.setWord(args, 2, width);
            ByteArrayUtil.setWord(args, 4, height);
            addOrder(0x91, args);
        }

        @Override
        public void imageData(byte[] imageData) throws IOException {
            addOrder(0x92, imageData);
        }

        @Override
        public void endImage(byte[] reservedData) throws IOException {
            addOrder(0x93, reservedData);
        }

        @Override
        public void relativeLineAtCurrentPosition(List<Point> offsets) throws IOException {
            // Two bytes per offset: one byte each for x and y.
            byte[] args = new byte[offsets.size() * 2];
            setOffsetsToBytes(args, 0, offsets);
            addOrder(0xa1, args);
        }

        @Override
        public void partialArcAtCurrentPosition(Point center, double multiplier, double startAngle, double sweepAngle) throws IOException {
            // sweep angle may be negative!
            byte[] args = new byte[14];
            setPointToBytes(args, 0, center);
            ByteArrayUtil.setWord(args, 4, (int) Math.round(multiplier * 256));
            // Angles are 16.16 fixed point in four bytes: 90.0 becomes 5898240, 0x005A0000.
            ByteArrayUtil.setDWord(args, 6, (int) Math.round(startAngle * 0x10000));
            ByteArrayUtil.setDWord(args, 10, (int) Math.round(sweepAngle * 0x10000));
            addOrder(0xa3, args);
        }

        @Override
        public void cubicBezierCurveAtCurrentPosition(List<Point> points) throws IOException {
            // Each curve from the current position takes three points, so the count must be a
            // multiple of three; an empty list passes this check.
            if ((points.size() % 3) != 0) {
                throw new AFPDataException("Wrong number of points for bezier curve.");
            }
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0xa5, args);
        }

        @Override
        public void setProcessColor(AFPProcessColor color) throws IOException {
            // The color's own byte form is the argument data.
            byte[] args = color.toByteArray();
            addOrder(0xb2, args);
        }

        @Override
        public void boxAtGivenPosition(Point point0, Point point1, Integer roundX, Integer roundY) throws IOException {

            // Same layout as the current-position box but with two points: 10, 12 or 14 bytes.
            byte[] args = new byte[roundY != null ? 14 : (roundX != null ? 12 : 10)];
            ByteArrayUtil.setWord(args, 0, 0x2000);
            setPointToBytes(args, 2, point0);
            setPointToBytes(args, 6, point1);
            if (roundX != null) {
                ByteArrayUtil.setWord(args, 10, roundX);
            }
            if (roundY != null) {
                ByteArrayUtil.setWord(args, 12, roundY);
            }
            addOrder(0xc0, args);
        }

        @Override
        public void lineAtGivenPosition(List<Point> points) throws IOException {
            // Given-position orders need at least the start point; the current-position variants
            // do not check this.
            checkPointsNotEmpty(points);
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0xc1, args);
        }

        @Override
        public void markerAtGivenPosition(List<Point> points) throws IOException {
            checkPointsNotEmpty(points);
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0xc2, args);
        }

        @Override
        public void characterStringAtGivenPosition(Point position, byte[] string) throws IOException {
            // The position takes 4 bytes, so under the 255-byte limit the string may hold at most
            // 251 bytes.
            byte[] args = new byte[string.length + 4];
            setPointToBytes(args, 0, position);
            System.arraycopy(string, 0, args, 4, string.length);
            addOrder(0xc3, args);
        }

        @Override
        public void filletAtGivenPosition(List<Point> points) throws IOException {
            checkPointsNotEmpty(points);
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0xc5, args);
        }

        @Override
        public void fullArcAtGivenPosition(Point position, double multiplier) throws IOException {
            byte[] args = new byte[6];
            setPointToBytes(args, 0, position);
            ByteArrayUtil.setWord(args, 4, (int) Math.round(multiplier * 256));
            addOrder(0xc7, args);
        }

        @Override
        public void beginImageAtGivenPosition(Point position, GOCAImageFormat format, int width, int height) throws IOException {
            byte[] args = new byte[10];
            setPointToBytes(args, 0, position);
            ByteArrayUtil.setByte(args, 4, format.mCode);
            ByteArrayUtil.setWord(args, 6, width);
            ByteArrayUtil.setWord(args, 8, height);
            addOrder(0xd1, args);
        }

        @Override
        public void relativeLineAtGivenPosition(Point startPoint, List<Point> offsets) throws IOException {
            // The start point takes 4 bytes, followed by 2 per offset.
            byte[] args = new byte[4 + offsets.size() * 2];
            setPointToBytes(args, 0, startPoint);
            setOffsetsToBytes(args, 4, offsets);
            addOrder(0xe1, args);
        }

        @Override
        public void partialArcAtGivenPosition(Point startPoint, Point center, double multiplier, double startAngle, double sweepAngle) throws IOException {
            // Same fields as the current-position arc with the start point in front, shifting each
            // by four bytes.
            byte[] args = new byte[18];
            setPointToBytes(args, 0, startPoint);
            setPointToBytes(args, 4, center);
            ByteArrayUtil.setWord(args, 8, (int) Math.round(multiplier * 256));
            ByteArrayUtil.setDWord(args, 10, (int) Math.round(startAngle * 0x10000));
            ByteArrayUtil.setDWord(args, 14, (int) Math.round(sweepAngle * 0x10000));
            addOrder(0xe3, args);
        }

        @Override
        public void cubicBezierCurveAtGivenPosition(List<Point> points) throws IOException {
            // A start point followed by groups of three, so 1, 4, 7 and so on points are accepted.
            if ((points.size() % 3) != 1) {
                throw new AFPDataException("Wrong number of points for bezier curve.");
            }
            byte[] args = new byte[points.size() * 4];
            setPointsToBytes(args, 0, points);
            addOrder(0xe5, args);
        }

        private void checkPointsNotEmpty(List<Point> points) throws IOException {
            if (points.isEmpty()) {
                throw new AFPDataException("There must be at least one point for this command.");
            }
        }

        /**
         * Point i goes to offset start + 4·i.
         */
        private void setPointsToBytes(byte[] bytes, int start, List<Point> points) {
            int i = 0;
            for (Point point : points) {
                setPointToBytes(bytes, start + i * 4, point);
                i++;
            }
        }

        private void setPointToBytes(byte[] bytes, int offset, Point point) {
            ByteArrayUtil.setWord(bytes, offset, point.x);
            ByteArrayUtil.setWord(bytes, offset + 2, point.y);
        }

        /**
         * Offset i goes to start + 2·i as two single bytes.
         */
        private void setOffsetsToBytes(byte[] bytes, int start, List<Point> points) {
            int i = 0;
            for (Point point : points) {
                setOffsetToBytes(bytes, start + i * 2, point);
                i++;
            }
        }

        private void setOffsetToBytes(byte[] bytes, int offset, Point point) {
            ByteArrayUtil.setByte(bytes, offset, point.x);
            ByteArrayUtil.setByte(bytes, offset + 1, point.y);
        }
    }
}
