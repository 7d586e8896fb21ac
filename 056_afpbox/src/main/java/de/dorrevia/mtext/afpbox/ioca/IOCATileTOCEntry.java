package de.dorrevia.mtext.afpbox.ioca;

import java.util.Objects;

/**
 * Represents an entry in the Tile TOC.
 */
public final class IOCATileTOCEntry {
   /**
    * The horizontal offset of the tile in pels in the uncropped image.
    */
   public int mOffsetX;

   /**
    * The vertical offset of the tile in pels in the uncropped image.
    */
   public int mOffsetY;

   /**
    * The width of the tile in pels.
    */
   public int mWidth;

   /**
    * The height of the tile  in pels.
    */
   public int mHeight;

   /**
    * The resolution of the tile relative to the tile with the highest resolution in the image.
    * If 0, the relative resolution is unknown.
   */
   public int mRelativeResolution;

   /**
    * If other than NONE, the selected compression algorithm for the tile.
    */
   public IOCACompressionAlgorithm mCompressionAlgorithm;

   /**
    * The file position of the IOCA segment that contains the tile.
    */
   public long mDataPos;

   /**
    * Creates an empty TOC entry.
    */
   public IOCATileTOCEntry() {
   }

   /**
    * Creates a new TOC entry with the given values.
    */
   public IOCATileTOCEntry(
         int offsetX,
         int offsetY,
         int width,
         int height,
         int relativeResolution,
         IOCACompressionAlgorithm compressionAlgorithm,
         long dataPos
   ) {
      // Values are stored exactly as given; handleTileTOC fills them straight from one 26-byte
      // Tile TOC group.
      mOffsetX = offsetX;
      mOffsetY = offsetY;
      mWidth = width;
      mHeight = height;
      mRelativeResolution = relativeResolution;
      mCompressionAlgorithm = compressionAlgorithm;
      mDataPos = dataPos;
   }

 @Override
   public int hashCode() {
      // hashCode and equals cover the same seven fields, so change them together. The fields are
      // public and mutable, so an entry must not change while it is stored in a hash-based
      // collection.
      return Objects.hash(mOffsetX, mOffsetY, mWidth, mHeight, mRelativeResolution, mCompressionAlgorithm, mDataPos);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // The class is final, so comparing classes here is equivalent to an instanceof check.
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      IOCATileTOCEntry other = (IOCATileTOCEntry) obj;
      // The compression algorithm is an enum, so it is compared by identity.
      return mOffsetX == other.mOffsetX &&
             mOffsetY == other.mOffsetY &&
             mWidth == other.mWidth &&
             mHeight == other.mHeight &&
             mRelativeResolution == other.mRelativeResolution &&
             mCompressionAlgorithm == other.mCompressionAlgorithm &&
             mDataPos == other.mDataPos;
   }

   @Override
   public String toString() {
      return String.format("Tile TOC Entry [offset = [%s, %s], size = [%s, %s], relativeResolution = %s, compressionAlgorithm = %s, dataPos = %s]",
            mOffsetX, mOffsetY, mWidth, mHeight, mRelativeResolution, mCompressionAlgorithm, mDataPos);
   }
}
