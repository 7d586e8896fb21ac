/*
 * Names each kind of IOCA command the handler can record, with the readable label the viewer shows
 * for it.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.custom.ioca;

public enum IOCACommand {

    TILE_TOC("Tile TOC"),
    TILE_SIZE("Tile Size"),
    TILE_SET_COLOR("Tile Set Color"),
    TILE_POSITION("Tile Position"),
    SET_EXTENDED_BILEVEL_IMAGE_COLOR("Set Extended Bilevel Image Color"),
    SET_BILEVEL_IMAGE_COLOR("Set Bilevel Image Color"),
    INCLUDE_TILE("Include Tile"),
    IMAGE_SUBSAMPLING("Image Subsampling"),
    IMAGE_SIZE("Image Size"),
    IMAGE_LUTID("Image LUT-ID"),
    IMAGE_ENCODING("Image Encoding"),
    IMAGE_DATA("Image Data"),
    IDE_STRUCTURE("IDE Structure"),
    IDE_SIZE("IDE Size"),
    FUNCTION_SET_IDENTIFICATION("Function Set Identification"),
    EXTERNAL_ALGORITHM_SPECIFICATION("External Algorithm Specification"),
    END_TRANSPARENCY_MASK("End Transparency Mask"),
    END_TILE("End Tile"),
    END_SEGMENT("End Segment"),
    END_IMAGE_CONTENT("End Image Content"),
    BEGIN_TRANSPARENCY_MASK("Begin Transparency Mask"),
    BEGIN_TILE("Begin Tile"),
    BEGIN_SEGMENT("Begin Segment"),
    BEGIN_IMAGE_CONTENT("Begin Image Content"),
    BAND_IMAGE_DATA("Band Image Data"),
    BAND_IMAGE("Band Image");

    /**
     * The label given to the constructor, for example "Tile TOC" for TILE_TOC.
     */
    private final String mDescription;

    private IOCACommand(String description)
    {
        mDescription = description;
    }

    /**
     * Returns the label instead of the constant name, so IMAGE_LUTID prints as "Image LUT-ID".
     */
    @Override
    public String toString()
    {
        return mDescription;
    }
}
