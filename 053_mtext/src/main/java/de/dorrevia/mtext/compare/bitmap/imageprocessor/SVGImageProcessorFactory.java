/*
 * Registers the SVG processor for source type svg; createImageProcessor returns a new
 * SVGImageProcessor on each call regardless of type, or null if instantiation fails.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.Arrays;
import java.util.List;

public class SVGImageProcessorFactory implements ImageProcessorFactory{

    public SVGImageProcessorFactory() {
    }

    @Override
    public List<String> getSuportedSourceTypes() {
        return Arrays.asList("svg");
    }

    @Override
    public ImageProcessor createImageProcessor(String type) {
        try {
            return SVGImageProcessor.class.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

}
