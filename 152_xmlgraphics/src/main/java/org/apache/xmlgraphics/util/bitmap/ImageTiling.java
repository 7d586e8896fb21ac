package org.apache.xmlgraphics.util.bitmap;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * Image tile processor.
 *
 */
public class ImageTiling {

    /** The image to tile. */
    public final RenderedImage mImage;

    /** The tile size in pixels (must be square). */
    public final int mTileSize;

    /**
     * Create the image tiling helper.
     *
     * @param image the image
     * @param tileSize size of tile in pixel (must be square).
     */
    public ImageTiling(RenderedImage image, int tileSize) {
        this.mImage = image;
        this.mTileSize = tileSize;
    }

    /**
     * Process the tiling and feed into the visitor for further processings.
     *
     * @param tileVisitor the tile visitor.
     */
    public void process(TileVisitor tileVisitor) {
        // The tile size must be above zero. Counts round up, so a width of 250 with tiles of 100
        // gives three columns, the last one 50 wide.
        int width = mImage.getWidth();
        int height = mImage.getHeight();
        int horizontalTileCount = (width + mTileSize - 1) / mTileSize;
        int verticalTileCount = (height + mTileSize - 1) / mTileSize;
        ColorModel colourModel = mImage.getColorModel();
        boolean alphaPremultiplied = colourModel.isAlphaPremultiplied();
        // The property table is built once and shared by every tile image.
        Hashtable properties = new Hashtable();
        String [] keys = mImage.getPropertyNames();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                properties.put(keys[i], mImage.getProperty(keys[i]));
            }
        }
        // Tiles are visited row by row, top to bottom, and left to right within a row.
        for (int y = 0; y < verticalTileCount; y++) {
            int yOffset = y * mTileSize;
            int tileHeight = Math.min(mTileSize, height - yOffset);
            for (int x = 0; x < horizontalTileCount; x++) {
                int xOffset = x * mTileSize;
                int tileWidth = Math.min(mTileSize, width - xOffset);
                Rectangle tiling = new Rectangle(xOffset, yOffset, tileWidth, tileHeight);
                Raster raster = mImage.getData(tiling);
                WritableRaster wr = colourModel.createCompatibleWritableRaster(tileWidth, tileHeight);
                // The new raster starts at (0,0) while the fetched one sits at the tile offset, so
                // it is shifted back by that offset.
                wr.setRect(-xOffset, -yOffset, raster);
                BufferedImage tiledImage = new BufferedImage(colourModel, wr, alphaPremultiplied, properties);
                tileVisitor.onTile(xOffset, yOffset, tiledImage);
            }
        }
    }

    /**
     * Tile visitor interface.
     *
     */
    public interface TileVisitor {
        /**
         * Callback to visit each tile.
         *
         * @param xOffset x offset.
         * @param yOffset y offset.
         * @param tiledImage buffered tile image.
         */
        void onTile(int xOffset, int yOffset, BufferedImage tiledImage);
    }

}
