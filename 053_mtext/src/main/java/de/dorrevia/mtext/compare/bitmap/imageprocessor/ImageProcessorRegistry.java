package de.dorrevia.mtext.compare.bitmap.imageprocessor;

import de.dorrevia.mtext.compare.api.ByteArrayComparisonSource;
import de.dorrevia.mtext.compare.api.CompareException;
import de.dorrevia.mtext.compare.api.ComparisonSource;
import de.dorrevia.mtext.compare.bitmap.PageWrapper;
import de.dorrevia.mtext.compare.util.ComparatorUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;

/**
 * This class manages the available image processors that initialize the source document and writes image data to the queue. 
 *
 */
public class ImageProcessorRegistry {
  /**
   * The list is static but is filled by the private constructor of the single instance, in
   * ServiceLoader discovery order.
   */
  private static List<ImageProcessorFactory> mRegistry = new ArrayList<ImageProcessorFactory>();
  private static final ImageProcessorRegistry INSTANCE = new ImageProcessorRegistry();
  private List<String> mSupportedTypes = new ArrayList<String>();
  private static int mDefaultDpi;

  public static ImageProcessorRegistry getInstance() {
    return INSTANCE;
  }

  private ImageProcessorRegistry() {
    // Every construction resets the static default to 300. setDefaultDpi later changes it for all
    // callers.
    mDefaultDpi = 300;
    discoverProcessors();
  }

  /*
   * Registers all image processor factories found by the ServiceLoader and collects their supported types.
   */
  private void discoverProcessors() {
    ServiceLoader<ImageProcessorFactory> serviceLoader = ServiceLoader.load(ImageProcessorFactory.class);
    for (ImageProcessorFactory processorFactory : serviceLoader) {
      // ArrayList.add always returns true, so every discovered factory is registered. The
      // supported-types list can hold duplicates when factories share a type.
      if(mRegistry.add(processorFactory)) {
        List<String> suportedSourceTypes = processorFactory.getSuportedSourceTypes();
        mSupportedTypes.addAll(suportedSourceTypes);
      }
    }
  }

  /**
   * Selects the {@link ImageProcessor} suited to process the provided source data.
   * 
   * @param source The source data.
   * @param queue The queue the processor writes the pages into.
   * @param imageProcProperties The properties of the image processor.
   * @return The configured image processor or null if no processor supports the source type.
   * @throws CompareException 
   */
  public ImageProcessor getImageProcessor(ComparisonSource source, BlockingQueue<PageWrapper> queue, Properties imageProcProperties) throws CompareException {
    // The first factory in discovery order whose list contains the type wins. Matching uses String
    // equality, so "PDF" does not match "pdf".
    for (ImageProcessorFactory imageProcessorFactory : mRegistry) {
      if (imageProcessorFactory.getSuportedSourceTypes().contains(source.getType())) {
        ImageProcessor imageProcessor = imageProcessorFactory.createImageProcessor(source.getType());
        imageProcessor.setFilename(source.getName());
        // Byte-array sources always receive their data as a stream, even when the processor
        // reports that it does not use one.
        if(imageProcessor.usesInputStream() || source instanceof ByteArrayComparisonSource) {
          InputStream sourceStream = ComparatorUtils.getSourceData(source);
          imageProcessor.setInput(sourceStream);
        }
        imageProcessor.setQueue(queue);
        // Properties are applied last, after the input and the queue have been set.
        imageProcessor.setProperties(imageProcProperties);
        return imageProcessor;
      }
    }
    
    return null;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<String> getSupportedTypes() {
    return mSupportedTypes;
  }

  public void setDefaultDpi(int dpi) {
    ImageProcessorRegistry.mDefaultDpi = dpi;
  }

  public static int getDefaultDpi() {
    return mDefaultDpi;
  }
}
