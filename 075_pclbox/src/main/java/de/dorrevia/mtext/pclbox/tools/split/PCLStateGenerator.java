/*
 * Emits the PCL raster commands that take a printer from one saved state to another. Both maps
 * hold a nested map under the paint handler's simple class name, which in turn holds the raster
 * manager's state under its own simple class name. For each tracked raster setting whose value
 * differs between the two, one command carrying the new value goes to the consumer, in a fixed
 * order with compression last.
 */
package de.dorrevia.mtext.pclbox.tools.split;

import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLRawHandlerPaintPCL;
import de.dorrevia.mtext.pclbox.paint.raster.PCLCompression;
import de.dorrevia.mtext.pclbox.paint.raster.PCLRasterManager;
import de.dorrevia.mtext.pclbox.raw.recorder.PCLRawItem;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

public class PCLStateGenerator {
  private final Map<String, Object> mNewState;
  private final Map<String, Object> mCurrentState;
  private final RawItemConsumer mConsumer;


  public PCLStateGenerator(
    Map<String, Object> currentState,
    Map<String, Object> newState,
    RawItemConsumer consumer
  ) {

    mNewState = newState;
    mCurrentState = currentState;
    mConsumer = consumer;
  }


  /**
   * If either state lacks the nested maps, the lookups fail with a NullPointerException or a
   * ClassCastException before any command is emitted.
   */
  @SuppressWarnings("unchecked")
  public void generate() throws IOException {
    // obtain the raster states
    var currentPclState = (Map<String, Object>)mCurrentState.get(PCLRawHandlerPaintPCL.class.getSimpleName());
    var currentRasterState = (Map<String, Object>)currentPclState.get(PCLRasterManager.class.getSimpleName());

    var newPclState = (Map<String, Object>)mNewState.get(PCLRawHandlerPaintPCL.class.getSimpleName());
    var newRasterState = (Map<String, Object>)newPclState.get(PCLRasterManager.class.getSimpleName());

    // generate the commands
    pclCommand(currentRasterState, newRasterState, "resolution", "*t", 'R');
    pclCommand(currentRasterState, newRasterState, "sourceTransparency", "*v", 'N');
    pclCommand(currentRasterState, newRasterState, "srcWidth", "*r", 'S');
    pclCommand(currentRasterState, newRasterState, "srcHeight", "*r", 'T');
    pclCommand(currentRasterState, newRasterState, "dstWidthDecipoints", "*t", 'H');
    pclCommand(currentRasterState, newRasterState, "dstHeightDecipoints", "*t", 'V');
    pclCommandCompressionMethod(currentRasterState, newRasterState);
  }


  /**
   * Objects.equals treats two nulls as equal, so no command is sent then. A setting present before
   * but missing now yields a command with a null value. Example: resolution 300 changing to 600
   * sends group "*t", value "600", termination 'R'.
   */
  private void pclCommand(
    Map<String, Object> currentState,
    Map<String, Object> newState,
    String key,
    String group,
    char termination
  ) throws IOException {
    var currentValue = currentState.get(key);
    var newValue = newState.get(key);

    if (!Objects.equals(currentValue, newValue)) {
      String value = newValue != null ? newValue.toString() : null;
      mConsumer.accept(new PCLRawItem.PCLCommand(group, value, termination, null));
    }
  }


  /**
   * The command carries the compression's numeric id rather than the object itself. For example, a
   * new compression with id 2 sends group "*b", value "2", termination 'M'.
   */
  private void pclCommandCompressionMethod(Map<String, Object> currentState, Map<String, Object> newState) throws IOException {
    var currentCompression = (PCLCompression)currentState.get("compression");
    var newCompression =  (PCLCompression)newState.get("compression");

    if (!Objects.equals(currentCompression, newCompression)) {
      String value = newCompression != null ? Integer.toString(newCompression.getId()) : null;
      mConsumer.accept(new PCLRawItem.PCLCommand("*b", value, 'M', null));
    }
  }


  /**
   * accept declares IOException so a consumer can write each item straight to an output stream.
   */
  @FunctionalInterface
  public interface RawItemConsumer {
    void accept(PCLRawItem rawItem) throws IOException;
  }
}
