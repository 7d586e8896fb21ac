/*
 * Reads IOCA orders from a byte stream and reports each one as a typed call on an IOCAHandler.
 * parseAvailable keeps calling parseOrder, which reads one whole order in one of two forms. The
 * short form is a one-byte code and a one-byte length. When the first byte is 0xfe, it is a
 * two-byte code and a two-byte length. The argument bytes are then dispatched by code to a handle
 * method that checks their length, decodes the fields and forwards the values. If the stream ends
 * partway through an order, the position is rewound to the order's start so a later call can read
 * it from the beginning. Unknown codes and malformed arguments raise AFPDataException.
 */
package de.dorrevia.mtext.afpbox.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance keeps its stream position between calls, so parseAvailable can be called again on
 * the same stream, and checkEOF can be called once all orders have been read.
 */
public final class IOCAParser {
   /**
    * The maximum length of an IOCA order, including header and codes.
    */
   private static final int MAX_ORDER_LENGTH_INCLUDING_CODES = 3 + 2 + 65535;

   /**
    * The input stream to be parsed.
    */
   private final DataInputStream mIn;

   /**
    * The handler to be informed about the parsing results.
    */
   private final IOCAHandler mHandler;

   /**
    * Creates a new instance.
    */
   public IOCAParser(InputStream in, IOCAHandler handler) {
      // parseOrder calls mark and reset on this wrapper, which pass them to the given stream. That
      // stream must therefore support mark with at least MAX_ORDER_LENGTH_INCLUDING_CODES bytes,
      // or reset throws an IOException.
      mIn = new DataInputStream(in);
      mHandler = handler;
   }

   /**
    * Parses all complete orders currently available in the stream.
    *
    * @throws java.io.IOException   If an I/O error occurred.
    * @throws AFPDataException     If the data is corrupt.
    */
   public void parseAvailable() throws IOException {
      while (parseOrder());
   }

   /**
    * Checks if the end of the data has been reached.
    *
    * @throws java.io.IOException  If an I/O error occurred.
    * @throws AFPDataException    If the data is not at EOF.
    */
   public void checkEOF() throws IOException {
      // This reads, and so consumes, one byte if any remains. Call it only once no more orders are
      // expected.
      if (mIn.read() != -1) {
         throw new AFPDataException("Unmatched EOF in IOCA stream.");
      }
   }

   /**
    * Tries to parse an IOCA order.
    *
    * @return  <code>true</code> if an order could be parsed.
    * @throws java.io.IOException   If an I/O error occurred.
    * @throws AFPDataException     If the data stream contains invalid data.
    */
   private boolean parseOrder() throws IOException {
      int orderCode;
      byte[] args = null;
      try {
         // The limit, 3 + 2 + 65535, covers the longest possible order: two code bytes, two length
         // bytes and 65535 argument bytes. The mark therefore stays valid for the reset in the
         // EOFException handler.
         mIn.mark(MAX_ORDER_LENGTH_INCLUDING_CODES);
         orderCode = mIn.read();
         // A clean end before any byte of a new order is not an error. The method returns false so
         // that parseAvailable stops.
         if (orderCode == -1) {
            mIn.reset();
            return false;
         }
         if (orderCode != 0xfe) {
            // In the one-byte form the length is 0 to 255. A zero-length args array is therefore
            // possible, and each handle method checks for it itself.
            int length = mIn.readUnsignedByte();
            args = new byte[length];
            mIn.readFully(args);
         }
         else {
            // Two byte order code
            orderCode = (orderCode << 8) | mIn.readUnsignedByte();
            // For example, the bytes FE 92 00 03 give the code 0xfe92 (IMAGE_DATA) followed by
            // exactly 3 argument bytes.
            int length = mIn.readUnsignedShort();
            args = new byte[length];
            mIn.readFully(args);
         }
      }
      catch (EOFException e) {
         // readUnsignedByte, readUnsignedShort and readFully throw EOFException when an order is
         // cut off. Rewinding to the mark puts back the code and length bytes already read, so the
         // partial order is not lost.
         mIn.reset();
         return false;
      }
      // Dispatch happens outside the try. An EOFException thrown by the handler therefore
      // propagates, instead of being mistaken for a truncated order and triggering a reset.
      handleOrder(orderCode, args);
      return true;
   }

   private void handleOrder(int orderCode, byte[] args) throws IOException {
      // Only the codes listed in IOCAOrders are accepted. Any other code goes to the default
      // branch and throws, including two-byte codes with the 0xfe prefix that are not listed.
      switch (orderCode) {
         case IOCAOrders.BEGIN_SEGMENT:
            handleBeginSegment(args);
            break;
         case IOCAOrders.END_SEGMENT:
            handleEndSegment(args);
            break;
         case IOCAOrders.BEGIN_TILE:
            handleBeginTile(args);
            break;
         case IOCAOrders.END_TILE:
            handleEndTile(args);
            break;
         case IOCAOrders.BEGIN_TRANSPARENCY_MASK:
            handleBeginTransparencyMask(args);
            break;
         case IOCAOrders.END_TRANSPARENCY_MASK:
            handleEndTransparencyMask(args);
            break;
         case IOCAOrders.BEGIN_IMAGE_CONTENT:
            handleBeginImageContent(args);
            break;
         case IOCAOrders.END_IMAGE_CONTENT:
            handleEndImageContent(args);
            break;
         case IOCAOrders.IMAGE_SIZE_PARAMETER:
            handleImageSize(args);
            break;
         case IOCAOrders.IMAGE_ENCODING_PARAMETER:
            handleImageEncoding(args);
            break;
         case IOCAOrders.IDE_SIZE_PARAMETER:
            handleIDESize(args);
            break;
         case IOCAOrders.IMAGE_LUT_ID_PARAMETER_RETIRED:
            handleImageLUTIDRetired(args);
            break;
         case IOCAOrders.BAND_IMAGE_PARAMETER:
            handleBandImage(args);
            break;
         case IOCAOrders.IDE_STRUCTURE_PARAMETER:
            handleIDEStructure(args);
            break;
         case IOCAOrders.EXTERNAL_ALGORITHM_SPECIFICATION_PARAMETER:
            handleExternalAlgorithmSpecification(args);
            break;
         case IOCAOrders.TILE_POSITION:
            handleTilePosition(args);
            break;
         case IOCAOrders.TILE_SIZE:
            handleTileSize(args);
            break;
         case IOCAOrders.TILE_SET_COLOR:
            handleTileSetColor(args);
            break;
         case IOCAOrders.SET_EXTENDED_BILEVEL_IMAGE_COLOR:
            handleSetExtendedBilevelImageColor(args);
            break;
         case IOCAOrders.SET_BILEVEL_IMAGE_COLOR:
            handleSetBilevelImageColor(args);
            break;
         case IOCAOrders.FUNCTION_SET_IDENTIFICATION:
            handleFunctionSetIdentification(args);
            break;
         case IOCAOrders.IMAGE_DATA:
            handleImageData(args);
            break;
         case IOCAOrders.BAND_IMAGE_DATA:
            handleBandImageData(args);
            break;
         case IOCAOrders.INCLUDE_TILE:
            handleIncludeTile(args);
            break;
         case IOCAOrders.TILE_TOC:
            handleTileTOC(args);
            break;
         case IOCAOrders.IMAGE_SUBSAMPLING_PARAMETER:
            handleImageSubsampling(args);
            break;
         default:
            throw new AFPDataException("Unknown IOCA order code.");
      }
   }

   private void handleBeginSegment(byte[] args) throws IOException {
      // Begin Segment takes 0 to 4 bytes, which are passed to the handler undecoded.
      if (args.length > 4) {
         throw new AFPDataException("Illegal arguments for Begin Segment.");
      }
      mHandler.beginSegment(args);
   }

   private void handleEndSegment(byte[] args) throws IOException {
      if (args.length != 0) {
         throw new AFPDataException("Illegal arguments for End Segment.");
      }
      mHandler.endSegment();
   }

   private void handleBeginTile(byte[] args) throws IOException {
      if (args.length != 0) {
         throw new AFPDataException("Illegal arguments for Begin Tile.");
      }
      mHandler.beginTile();
   }

   private void handleEndTile(byte[] args) throws IOException {
      if (args.length != 0) {
         throw new AFPDataException("Illegal arguments for End Tile.");
      }
      mHandler.endTile();
   }

   private void handleBeginTransparencyMask(byte[] args) throws IOException {
      if (args.length != 0) {
         throw new AFPDataException("Illegal arguments for Begin Transparency Mask.");
      }
      mHandler.beginTransparencyMask();
   }

   private void handleEndTransparencyMask(byte[] args) throws IOException {
      if (args.length != 0) {
         throw new AFPDataException("Illegal arguments for End Transparency Mask.");
      }
      mHandler.endTransparencyMask();
   }

   private void handleBeginImageContent(byte[] args) throws IOException {
      if (args.length != 1) {
         throw new AFPDataException("Illegal arguments for Begin Image Content.");
      }
      // The single argument byte is a code converted by IOCAObjectType.fromCode.
      IOCAObjectType objectType = IOCAObjectType.fromCode(ByteArrayUtil.getByte(args, 0));
      mHandler.beginImageContent(objectType);
   }

   private void handleEndImageContent(byte[] args) throws IOException {
      if (args.length != 0) {
         throw new AFPDataException("Illegal arguments for End Image Content.");
      }
      mHandler.endImageContent();
   }

   private void handleImageSize(byte[] args) throws IOException {
      if (args.length != 9) {
         throw new AFPDataException("Illegal arguments for Image Size.");
      }
      // The layout is a unit-base byte at 0, followed by two-byte words at offsets 1, 3, 5 and 7,
      // for 9 bytes in all.
      UnitBase unitBase = UnitBase.fromCodeAllowLogical(ByteArrayUtil.getByte(args, 0));
      int resolutionX = ByteArrayUtil.getWord(args, 1);
      int resolutionY = ByteArrayUtil.getWord(args, 3);
      int rawWidth = ByteArrayUtil.getWord(args, 5);
      // A stored width or height of 0 reaches the handler as null rather than 0.
      Integer width = rawWidth != 0 ? rawWidth : null;
      int rawHeight = ByteArrayUtil.getWord(args, 7);
      Integer height = rawHeight != 0 ? rawHeight : null;
      mHandler.imageSize(unitBase, resolutionX, resolutionY, width, height);
   }

   private void handleImageEncoding(byte[] args) throws IOException {
      // The first two bytes give the compression and recording algorithms. A third byte, the bit
      // order, is optional; when it is absent, bitOrder stays null.
      if (args.length < 2 || args.length > 3) {
         throw new AFPDataException("Illegal arguments for Image Encoding.");
      }
      IOCACompressionAlgorithm compressionAlgorithm = IOCACompressionAlgorithm.fromCode(ByteArrayUtil.getByte(args, 0));
      IOCARecordingAlgorithm recordingAlgorithm = IOCARecordingAlgorithm.fromCode(ByteArrayUtil.getByte(args, 1));
      IOCABitOrder bitOrder = null;
      if (args.length >= 3) {
         bitOrder = IOCABitOrder.fromCode(ByteArrayUtil.getByte(args, 2));
      }
      mHandler.imageEncoding(compressionAlgorithm, recordingAlgorithm, bitOrder);
   }

   private void handleIDESize(byte[] args) throws IOException {
      if (args.length != 1) {
         throw new AFPDataException("Illegal arguments for IDE Size.");
      }
      int numberOfBits = ByteArrayUtil.getByte(args, 0);
      mHandler.ideSize(numberOfBits);
   }

   private void handleImageLUTIDRetired(byte[] args) throws IOException {
      if (args.length != 1) {
         throw new AFPDataException("Illegal arguments for LUT-ID (Retired).");
      }
      int lutID = ByteArrayUtil.getByte(args, 0);
      mHandler.imageLUTID(lutID);
   }

   private void handleBandImage(byte[] args) throws IOException {
      if (args.length < 2) {
         throw new AFPDataException("Illegal arguments for Band Image.");
      }
      // Byte 0 declares the band count, and each following byte is the bit count of one band. For
      // example, 03 08 08 08 gives three bands of 8, while 02 08 08 08 throws because 2 differs
      // from 3.
      int numBands = ByteArrayUtil.getByte(args, 0);
      byte[] bitCountsForBands = Arrays.copyOfRange(args, 1, args.length);
      if (numBands != bitCountsForBands.length) {
         throw new AFPDataException("Illegal arguments for Band Image: " +
                                          "Declared number of bands differs from the actual one.");
      }
      mHandler.bandImage(numBands, bitCountsForBands);
   }

   private void handleIDEStructure(byte[] args) throws IOException {
      // Six to nine bytes are accepted: flags, a color space code, three bytes that must be zero,
      // and then one to four component bit counts starting at offset 5.
      if (args.length < 6 || args.length > 9 || args[2] != 0 || args[3] != 0 || args[4] != 0) {
         throw new AFPDataException("Illegal arguments for IDE Structure.");
      }
      int flags = ByteArrayUtil.getByte(args, 0);
      AFPColorSpace colorSpace = AFPColorSpace.fromCode(ByteArrayUtil.getByte(args, 1));
      byte[] bitsInComponents = Arrays.copyOfRange(args, 5, args.length);
      mHandler.ideStructure(flags, colorSpace, bitsInComponents);
   }

   private void handleExternalAlgorithmSpecification(byte[] args) throws IOException {
      // Byte 1 must be zero. Everything from offset 2 onward, at least one byte, is passed on as
      // the algorithm code.
      if (args.length < 3 || args[1] != 0) {
         throw new AFPDataException("Illegal arguments for External Algorithm Specification.");
      }
      IOCAAlgorithmType algorithmType = IOCAAlgorithmType.fromCode(ByteArrayUtil.getByte(args, 0));
      byte[] code = Arrays.copyOfRange(args, 2, args.length);
      mHandler.externalAlgorithmSpecification(algorithmType, code);
   }

   private void handleTilePosition(byte[] args) throws IOException {
      if (args.length != 8) {
         throw new AFPDataException("Illegal arguments for Tile Position.");
      }
      // Exactly eight bytes hold two values read by getInt at offsets 0 and 4.
      int offsetX = ByteArrayUtil.getInt(args, 0);
      int offsetY = ByteArrayUtil.getInt(args, 4);
      mHandler.tilePosition(offsetX, offsetY);
   }

   private void handleTileSize(byte[] args) throws IOException {
      if (args.length < 8 || args.length > 9) {
         throw new AFPDataException("Illegal arguments for Tile Size.");
      }
      int width = ByteArrayUtil.getInt(args, 0);
      int height = ByteArrayUtil.getInt(args, 4);
      // The optional ninth byte is the relative resolution; if it is absent, the handler receives
      // null.
      Integer relativeResolution = args.length >= 9 ? ByteArrayUtil.getByte(args, 8) : null;
      mHandler.tileSize(width, height, relativeResolution);
   }

   private void handleTileSetColor(byte[] args) throws IOException {
      if (args.length < 10 || args.length > 12) {
         throw new AFPDataException("Illegal arguments for Tile Set Color.");
      }
      // The new array is two bytes longer than args and zero-filled. Bytes 0 to 3 of args go to
      // positions 1 to 4, and the rest goes from position 6 onward, so positions 0 and 5 stay
      // zero. A 10-byte argument thus becomes 12 bytes, the same 12 to 14 byte layout that
      // handleSetExtendedBilevelImageColor passes straight to AFPProcessColor.fromByteArray.
      byte[] colorBytes = new byte[args.length + 2];
      System.arraycopy(args, 0, colorBytes, 1, 4);
      System.arraycopy(args, 4, colorBytes, 6, args.length - 4);
      AFPProcessColor color = AFPProcessColor.fromByteArray(colorBytes);
      mHandler.tileSetColor(color);
   }

   private void handleSetExtendedBilevelImageColor(byte[] args) throws IOException {
      if (args.length < 12 || args.length > 14) {
         throw new AFPDataException("Illegal arguments for Set Extended Bilevel Image Color.");
      }
      AFPProcessColor color = AFPProcessColor.fromByteArray(args);
      mHandler.setExtendedBilevelImageColor(color);
   }

   private void handleSetBilevelImageColor(byte[] args) throws IOException {
      if (args.length != 4) {
         throw new AFPDataException("Illegal arguments for Set Bilevel Image Color.");
      }
      // Byte 0 is the applicability area code, byte 1 is skipped, and the two-byte word at offset
      // 2 becomes the color.
      IOCAApplicabilityArea area = IOCAApplicabilityArea.fromCode(ByteArrayUtil.getByte(args, 0));
      AFPColor color = new AFPColor(ByteArrayUtil.getWord(args, 2));
      mHandler.setBilevelImageColor(area, color);
   }

   private void handleFunctionSetIdentification(byte[] args) throws IOException {
      if (args.length != 2) {
         throw new AFPDataException("Illegal arguments for Function Set Identification.");
      }
      // Each of the two bytes is a separate code, converted by its own fromCode method.
      IOCAFunctionSetCategory category = IOCAFunctionSetCategory.fromCode(ByteArrayUtil.getByte(args, 0));
      IOCAFunctionSetIdentifier identifier = IOCAFunctionSetIdentifier.fromCode(ByteArrayUtil.getByte(args, 1));
      mHandler.functionSetIdentification(category, identifier);
   }

   private void handleImageData(byte[] args) throws IOException {
      if (args.length < 1) {
         throw new AFPDataException("Illegal arguments for Image Data.");
      }
      // The array is passed without copying. parseOrder allocates a fresh args array for each
      // order, so the parser never writes to it again.
      mHandler.imageData(args);
   }

   private void handleBandImageData(byte[] args) throws IOException {
      if (args.length < 3) {
         throw new AFPDataException("Illegal arguments for Band Image Data.");
      }
      // Byte 0 is the band number and bytes 1 and 2 are skipped. The data starts at offset 3, so a
      // 3-byte argument gives an empty data array.
      int bandNumber = ByteArrayUtil.getByte(args, 0);
      byte[] data = Arrays.copyOfRange(args, 3, args.length);
      mHandler.bandImageData(bandNumber, data);
   }

   private void handleIncludeTile(byte[] args) throws IOException {
      // Only the four bytes at offset 0 are read; any further bytes are ignored.
      if (args.length < 4) {
         throw new AFPDataException("Illegal arguments for Include Tile.");
      }
      int tileResourceLocalID = ByteArrayUtil.getInt(args, 0);
      mHandler.includeTile(tileResourceLocalID);
   }

   private void handleTileTOC(byte[] args) throws IOException {
      // The arguments are a 2-byte header followed by 26-byte groups. A length of 2 yields no
      // entries and 54 yields two. Lengths 0 and 1 give a negative remainder and throw.
      if ((args.length - 2) % 26 != 0) {
         throw new AFPDataException("Illegal arguments for Tile TOC.");
      }
      int numRepeatingGroups = (args.length - 2) / 26;
      List<IOCATileTOCEntry> tocEntries = new ArrayList<>(numRepeatingGroups);
      int repeatingGroupOffset;
      for (int i = 0; i < numRepeatingGroups; i++) {
         // Each group holds four-byte values at offsets 0, 4, 8 and 12, a byte at 16, a byte at
         // 17, and a long at 18 that ends at 25. For example, group 1 starts at 2 + 26 = 28.
         repeatingGroupOffset = 2 + i * 26;
         int offsetX = ByteArrayUtil.getInt(args, repeatingGroupOffset);
         int offsetY = ByteArrayUtil.getInt(args, repeatingGroupOffset + 4);
         int width = ByteArrayUtil.getInt(args, repeatingGroupOffset + 8);
         int height = ByteArrayUtil.getInt(args, repeatingGroupOffset + 12);
         int relativeResolution = ByteArrayUtil.getByte(args, repeatingGroupOffset + 16);
         IOCACompressionAlgorithm compressionAlgorithm = IOCACompressionAlgorithm.fromCode(
               ByteArrayUtil.getByte(args, repeatingGroupOffset + 17));
         // getLong reads the last eight bytes of the group, which fills out the 26-byte width.
         long dataPos = ByteArrayUtil.getLong(args, repeatingGroupOffset + 18);
         tocEntries.add(new IOCATileTOCEntry(
               offsetX, offsetY, width, height, relativeResolution, compressionAlgorithm, dataPos
         ));
      }
      mHandler.tileTOC(tocEntries);
   }

   private void handleImageSubsampling(byte[] args) throws IOException {
      // The arguments are a sequence of fields, each a type byte, a length byte and that many
      // value bytes. Empty arguments produce an empty field list.
      List<IOCAImageSubsamplingField> fields = new ArrayList<>();
      int fieldOffset = 0;
      int fieldType;
      while (fieldOffset < args.length) {
         // At least the two header bytes of the next field must remain.
         if (fieldOffset + 2 > args.length) {
            throw new AFPDataException("Illegal arguments for Image Subsampling: EOF.");
         }
         fieldType = ByteArrayUtil.getByte(args, fieldOffset); // TYPE field, 1 byte
         int fieldLength = ByteArrayUtil.getByte(args, fieldOffset + 1); // LEN field, 1 byte
         // The value bytes declared by LEN must also fit inside args.
         if (fieldOffset + 2 + fieldLength > args.length) {
            throw new AFPDataException("Illegal arguments for Image Subsampling: EOF.");
         }
         // Only type 0x01 with an even length is accepted, because its value is read as pairs of
         // bytes.
         if (fieldType != 0x01 || fieldLength % 2 != 0) {
            throw new AFPDataException("Illegal arguments for Image Subsampling: Invalid Field.");
         }
         int numRatios = fieldLength / 2;
         List<Dimension> ratios = new ArrayList<>();
         for (int i = 0; i < numRatios; i++) {
            int ratioOffset = fieldOffset + 2 + i * 2;
            int ratioX = ByteArrayUtil.getByte(args, ratioOffset);
            int ratioY = ByteArrayUtil.getByte(args, ratioOffset + 1);
            // For example, the args 01 04 02 02 01 01 give one field with the ratios (2,2) and
            // (1,1). fieldOffset then moves to 6, the array length, and the loop ends.
            ratios.add(new Dimension(ratioX, ratioY));
         }
         fields.add(new IOCAImageSubsamplingField.SamplingRatios(ratios));
         fieldOffset += 2 + fieldLength;
      }
      mHandler.imageSubsampling(fields);
   }

   /**
    * Provides IOCA order constants.
    */
   public static class IOCAOrders {
      /**
       * The private constructor means IOCAOrders serves only as a holder for constants and cannot
       * be instantiated.
       */
      private IOCAOrders() {}

      // IOCA order codes
      public static final int BEGIN_SEGMENT = 0x70;
      /**
       * These values are compared against the code that parseOrder builds, so a short-form order
       * must use exactly one of these single-byte values.
       */
      public static final int END_SEGMENT = 0x71;
      public static final int BEGIN_TILE = 0x8c;
      public static final int END_TILE = 0x8d;
      public static final int BEGIN_TRANSPARENCY_MASK = 0x8e;
      public static final int END_TRANSPARENCY_MASK = 0x8f;
      public static final int BEGIN_IMAGE_CONTENT = 0x91;
      public static final int END_IMAGE_CONTENT = 0x93;
      public static final int IMAGE_SIZE_PARAMETER = 0x94;
      public static final int IMAGE_ENCODING_PARAMETER = 0x95;
      public static final int IDE_SIZE_PARAMETER = 0x96;
      public static final int IMAGE_LUT_ID_PARAMETER_RETIRED = 0x97;
      public static final int BAND_IMAGE_PARAMETER = 0x98;
      public static final int IDE_STRUCTURE_PARAMETER = 0x9b;
      public static final int EXTERNAL_ALGORITHM_SPECIFICATION_PARAMETER = 0x9f;
      public static final int TILE_POSITION = 0xb5;
      public static final int TILE_SIZE = 0xb6;
      public static final int TILE_SET_COLOR = 0xb7;
      public static final int SET_EXTENDED_BILEVEL_IMAGE_COLOR = 0xf4;
      public static final int SET_BILEVEL_IMAGE_COLOR = 0xf6;
      public static final int FUNCTION_SET_IDENTIFICATION = 0xf7;
      /**
       * Codes above 0xff have 0xfe as their high byte. They match the (orderCode << 8) | nextByte
       * value that parseOrder builds for the two-byte form.
       */
      public static final int IMAGE_DATA = 0xfe92;
      public static final int BAND_IMAGE_DATA = 0xfe9c;
      public static final int INCLUDE_TILE = 0xfeb8;
      public static final int TILE_TOC = 0xfebb;
      public static final int IMAGE_SUBSAMPLING_PARAMETER = 0xfece;

      /**
       * Returns the constant's name in angle brackets. Any value not listed above, including a
       * two-byte code with an unknown low byte, gives "<UNKNOWN>".
       */
      public static String toString(int orderId) {
         switch (orderId) {
            case BEGIN_SEGMENT:
               return "<BEGIN_SEGMENT>";
            case END_SEGMENT:
               return "<END_SEGMENT>";
            case BEGIN_TILE:
               return "<BEGIN_TILE>";
            case END_TILE:
               return "<END_TILE>";
            case BEGIN_TRANSPARENCY_MASK:
               return "<BEGIN_TRANSPARENCY_MASK>";
            case END_TRANSPARENCY_MASK:
               return "<END_TRANSPARENCY_MASK>";
            case BEGIN_IMAGE_CONTENT:
               return "<BEGIN_IMAGE_CONTENT>";
            case END_IMAGE_CONTENT:
               return "<END_IMAGE_CONTENT>";
            case IMAGE_SIZE_PARAMETER:
               return "<IMAGE_SIZE_PARAMETER>";
            case IMAGE_ENCODING_PARAMETER:
               return "<IMAGE_ENCODING_PARAMETER>";
            case IDE_SIZE_PARAMETER:
               return "<IDE_SIZE_PARAMETER>";
            case IMAGE_LUT_ID_PARAMETER_RETIRED:
               return "<IMAGE_LUT_ID_PARAMETER_RETIRED>";
            case BAND_IMAGE_PARAMETER:
               return "<BAND_IMAGE_PARAMETER>";
            case IDE_STRUCTURE_PARAMETER:
               return "<IDE_STRUCTURE_PARAMETER>";
            case EXTERNAL_ALGORITHM_SPECIFICATION_PARAMETER:
               return "<EXTERNAL_ALGORITHM_SPECIFICATION_PARAMETER>";
            case TILE_POSITION:
               return "<TILE_POSITION>";
            case TILE_SIZE:
               return "<TILE_SIZE>";
            case TILE_SET_COLOR:
               return "<TILE_SET_COLOR>";
            case SET_EXTENDED_BILEVEL_IMAGE_COLOR:
               return "<SET_EXTENDED_BILEVEL_IMAGE_COLOR>";
            case SET_BILEVEL_IMAGE_COLOR:
               return "<SET_BILEVEL_IMAGE_COLOR>";
            case FUNCTION_SET_IDENTIFICATION:
               return "<FUNCTION_SET_IDENTIFICATION>";
            case IMAGE_DATA:
               return "<IMAGE_DATA>";
            case BAND_IMAGE_DATA:
               return "<BAND_IMAGE_DATA>";
            case INCLUDE_TILE:
               return "<INCLUDE_TILE>";
            case TILE_TOC:
               return "<TILE_TOC>";
            case IMAGE_SUBSAMPLING_PARAMETER:
               return "<IMAGE_SUBSAMPLING_PARAMETER>";
            default:
               return "<UNKNOWN>";
         }
      }
   }
}
