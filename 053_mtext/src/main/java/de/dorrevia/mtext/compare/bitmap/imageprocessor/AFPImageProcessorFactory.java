/*
 * Maps the "afp" source type to AFPImageProcessor and creates a fresh processor on each request.
 */
package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import java.util.Arrays;
import java.util.List;

/**
 * Factory for {@link AFPImageProcessor}
 */
public class AFPImageProcessorFactory implements ImageProcessorFactory {

    @Override
    public List<String> getSuportedSourceTypes(){
        return Arrays.asList("afp");
    }

    @Override
    public ImageProcessor createImageProcessor(final String type){
        try {
            // The type argument is not checked, and any reflection failure yields null.
            return AFPImageProcessor.class.newInstance();
        }
        catch (Exception e) {
        }
        return null;
    }
}
