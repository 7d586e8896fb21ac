/*
 * Registers the TIFF processor for source type tif; createImageProcessor returns a new
 * TIFFImageProcessor on each call regardless of type, or null if instantiation fails.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.Arrays;
import java.util.List;

public class TIFFImageProcessorFactory implements ImageProcessorFactory{

    public TIFFImageProcessorFactory() {
    }

    @Override
    public List<String> getSuportedSourceTypes() {
        return Arrays.asList("tif");
    }

    @Override
    public ImageProcessor createImageProcessor(String type) {
        try {
            return TIFFImageProcessor.class.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

}
