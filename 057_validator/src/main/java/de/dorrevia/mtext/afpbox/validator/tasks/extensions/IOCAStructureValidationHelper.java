/*
 * Checks the order IDs of one IOCA image against the fixed layout required by its function set and
 * reports mismatches on the context node. process picks the layout for the function set given at
 * construction and builds it as a nested tree of ordered groups, unordered groups, optional
 * entries and one-or-more entries. It hands that tree, with the order list, to an
 * IOCAHierarchyValidator that reports into a wrapping context. For function sets 11, 42 and 45 a
 * second pass checks that Band Image Data appears wherever a Band Image parameter does within the
 * same bracket. When the wrapping context holds an error, the full order list is logged as info so
 * the failing sequence can be read next to the message.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPWrappingValidationContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Each instance is bound to one node, one context and one function set, all final; process only
 * reads them, so one instance can check several order lists.
 */
public class IOCAStructureValidationHelper {

  /**
   * May be null, and process then returns without any check.
   */
  private final IOCAFunctionSetIdentifier mFunctionSet;
  /**
   * Receives the band-image error and the info dump of the order list directly; the hierarchy
   * validator only gets a wrapper around it.
   */
  private final AFPValidationContext mContext;
  private final AFPObjectNode mContextNode;

  public IOCAStructureValidationHelper(AFPObjectNode contextNode, AFPValidationContext context,
      IOCAFunctionSetIdentifier functionSet) {
    this.mContextNode = contextNode;
    this.mContext = context;
    this.mFunctionSet = functionSet;
  }

  /**
   * orderIdList must not be null when a function set is set, because it is both streamed and
   * iterated. Each call creates a new wrapper, and the error test below looks only at that
   * wrapper. The band-image checks log straight to mContext, so they never trigger the order dump.
   */
  void process(List<Integer> orderIdList) {
    // Null means the function set is unknown or absent: nothing is validated and nothing is
    // logged.
    if (mFunctionSet == null) {
      // Function set unknown or not specified - cannot continue
      return;
    }

    AFPWrappingValidationContext wrappingContext = new AFPWrappingValidationContext(mContext);
    IOCAHierarchyValidator hierarchyValidator = new IOCAHierarchyValidator(mContextNode, wrappingContext);
    switch (mFunctionSet) {
      case FUNCTION_SET_10: {
        validateWithIocaFs10(hierarchyValidator, orderIdList);
        break;
      }
      case FUNCTION_SET_11: {
        validateWithIocaFs11(hierarchyValidator, orderIdList);
        break;
      }
      case FUNCTION_SET_40: {
        validateWithIocaFs40(hierarchyValidator, orderIdList);
        break;
      }
      case FUNCTION_SET_42: {
        validateWithIocaFs42(hierarchyValidator, orderIdList);
        break;
      }
      case FUNCTION_SET_45: {
        validateWithIocaFs45(hierarchyValidator, orderIdList);
        break;
      }
      default:
        // Reached for any function set constant that has no layout below. It is thrown as an
        // Error, so handlers that catch only Exception do not stop it.
        throw new AssertionError("Validation not implemented yet: " + mFunctionSet); //$NON-NLS-1$
    }

    // On structural errors, additionally log the complete order sequence
    if (wrappingContext.getMessages().stream().anyMatch(e -> e.getKey() == AFPValidationMessage.Severity.ERROR)) {
      // Each order becomes one indented line. For example, 112 gives "  70 " followed by the name
      // from IOCAParser.IOCAOrders.
      String list = orderIdList.stream().map(orderId -> "  " + typeAsString(orderId)) //$NON-NLS-1$
          .collect(Collectors.joining("\n")); //$NON-NLS-1$
      // Logged as info on the same node, after the hierarchy errors, with the function set first
      // and one order per line.
      mContext.logInfo(mContextNode, "IOCA Function set: %s\nIOCA commands:\n%s", mFunctionSet, list); //$NON-NLS-1$
    }
  }

  /**
   * The outermost pair is 112 … 113 around a 145 … 147 bracket. Inside it, 148 must appear
   * together with optional 149 and 150 in any order. At least one 65170 must follow before 147.
   */
  private void validateWithIocaFs10(IOCAHierarchyValidator hierarchyValidator, List<Integer> orderIdList) {
    // Expected order structure for IOCA function set 10
    hierarchyValidator.validate(orderIdList, //
        IOCAHierarchyValidator.orderedGroup( //
            IOCAHierarchyValidator.node(112), IOCAHierarchyValidator.orderedGroup( //
                IOCAHierarchyValidator.node(145), IOCAHierarchyValidator.unorderedGroup( //
                    IOCAHierarchyValidator.node(148), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150))), //
                IOCAHierarchyValidator.requiredOneOrMore(IOCAHierarchyValidator.node(65170)), //
                IOCAHierarchyValidator.node(147)), //
            IOCAHierarchyValidator.node(113)) //
    );
  }

  /**
   * Same brackets as set 10, but the unordered parameter group adds optional 152, 155, 159 and
   * 65230. 65170 becomes optional and may be followed by repeated 65180. After the structure
   * check, the band-image rule runs on the 145 … 147 bracket.
   */
  private void validateWithIocaFs11(IOCAHierarchyValidator hierarchyValidator, List<Integer> orderIdList) {
    // Expected order structure for IOCA function set 11
    hierarchyValidator.validate(orderIdList, //
        IOCAHierarchyValidator.orderedGroup( //
            IOCAHierarchyValidator.node(112), IOCAHierarchyValidator.orderedGroup( //
                IOCAHierarchyValidator.node(145), IOCAHierarchyValidator.unorderedGroup( //
                    IOCAHierarchyValidator.node(148), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(152)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(159)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(65230))), //
                IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65170)), //
                IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65180)), //
                IOCAHierarchyValidator.node(147)), //
            IOCAHierarchyValidator.node(113)) //
    );

    // Check for errors in context
    checkBandImageDataPresentIfBandImageParameterIsSetFs1X(orderIdList);
  }

  /**
   * There is no unordered group here. 145 must be followed directly by 65211, then optional 149,
   * 150 and 155 in that order. Zero or more tile groups follow, each made of 140, 181, 182,
   * optional parameters, optional 65170 repeats and 141, all before 147. No band-image check
   * follows; 152 and 65180 do not occur in this layout.
   */
  private void validateWithIocaFs40(IOCAHierarchyValidator hierarchyValidator, List<Integer> orderIdList) {
    // Expected order structure for IOCA function set 40
    hierarchyValidator.validate(orderIdList, //
        IOCAHierarchyValidator.orderedGroup( //
            IOCAHierarchyValidator.node(112), IOCAHierarchyValidator.orderedGroup( //
                IOCAHierarchyValidator.node(145), //
                IOCAHierarchyValidator.node(65211), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                // Tiles
                IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.orderedGroup( //
                    IOCAHierarchyValidator.node(140), //
                    IOCAHierarchyValidator.node(181), //
                    IOCAHierarchyValidator.node(182), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                    IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65170)), //
                    IOCAHierarchyValidator.node(141))), //
                IOCAHierarchyValidator.node(147)), //
            IOCAHierarchyValidator.node(113)) //
    );
  }

  /**
   * Like set 40, but with optional 152 at both image and tile level, plus optional 183 and
   * repeated 65180 in each tile. The band-image rule then runs per tile on the bracket 140 … 141.
   */
  private void validateWithIocaFs42(IOCAHierarchyValidator hierarchyValidator, List<Integer> orderIdList) {
    // Expected order structure for IOCA function set 42
    hierarchyValidator.validate(orderIdList, //
        IOCAHierarchyValidator.orderedGroup( //
            IOCAHierarchyValidator.node(112), IOCAHierarchyValidator.orderedGroup( //
                IOCAHierarchyValidator.node(145), //
                IOCAHierarchyValidator.node(65211), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(152)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                // Tiles
                IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.orderedGroup( //
                    IOCAHierarchyValidator.node(140), //
                    IOCAHierarchyValidator.node(181), //
                    IOCAHierarchyValidator.node(182), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(152)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(183)), //
                    IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65170)), //
                    IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65180)), //
                    IOCAHierarchyValidator.node(141))), //
                IOCAHierarchyValidator.node(147)), //
            IOCAHierarchyValidator.node(113)) //
    );

    // Check for errors in context
    checkBandImageDataPresentIfBandImageParameterIsSetFs4X(orderIdList);
  }

  /**
   * Like set 42, except that in each tile 181 and 182 become optional and 65208 and 159 may
   * appear. An optional nested 142 … 143 group may also come before the tile's own data repeats;
   * it carries 148, optional 149 and at least one 65170.
   */
  private void validateWithIocaFs45(IOCAHierarchyValidator hierarchyValidator, List<Integer> orderIdList) {
    // Expected order structure for IOCA function set 45
    hierarchyValidator.validate(orderIdList, //
        IOCAHierarchyValidator.orderedGroup( //
            IOCAHierarchyValidator.node(112), IOCAHierarchyValidator.orderedGroup( //
                IOCAHierarchyValidator.node(145), //
                IOCAHierarchyValidator.node(65211), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(152)), //
                IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                // Tiles
                IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.orderedGroup( //
                    IOCAHierarchyValidator.node(140), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(181)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(65208)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(182)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(150)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(152)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(155)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(159)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(183)), //
                    IOCAHierarchyValidator.optional(IOCAHierarchyValidator.orderedGroup( //
                        IOCAHierarchyValidator.node(142), //
                        IOCAHierarchyValidator.node(148), //
                        IOCAHierarchyValidator.optional(IOCAHierarchyValidator.node(149)), //
                        IOCAHierarchyValidator.requiredOneOrMore(IOCAHierarchyValidator.node(65170)), //
                        IOCAHierarchyValidator.node(143))), //
                    IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65170)), //
                    IOCAHierarchyValidator.optionalOneOrMore(IOCAHierarchyValidator.node(65180)), //
                    IOCAHierarchyValidator.node(141))), //
                IOCAHierarchyValidator.node(147)), //
            IOCAHierarchyValidator.node(113)) //
    );

    // Check for errors in context
    checkBandImageDataPresentIfBandImageParameterIsSetFs4X(orderIdList);
  }

  /**
   * "If the Band Image parameter is present, then the image data is carried by Band Image Data
   * structured fields".
   *
   * <p>
   * Violation logs an error.
   */
  void checkBandImageDataPresentIfBandImageParameterIsSetFs1X(List<Integer> orderIdList) {
    // Uses the 145 … 147 bracket, the one that encloses the image data in the set 10 and set 11
    // layouts.
    checkBandImageDataPresentIfBandImageParameterIsSet(orderIdList, 145, 147);
  }

  /**
   * "If the Band Image parameter is present, then the image data is carried by Band Image Data
   * structured fields".
   *
   * <p>
   * Violation logs an error.
   */
  void checkBandImageDataPresentIfBandImageParameterIsSetFs4X(List<Integer> orderIdList) {
    // Uses the tile bracket 140 … 141, so each tile is judged on its own.
    checkBandImageDataPresentIfBandImageParameterIsSet(orderIdList, 140, 141);
  }

  /**
   * Scans the list once as a small state machine. A begin order opens a bracket and clears both
   * flags; 152 and 65180 set their flags; an end order checks the bracket and then clears
   * everything. Example: 140, 152, 141 logs the error; 140, 152, 65180, 141 does not; 140, 152
   * with no closing 141 logs nothing. Only the first failing bracket is reported, because the
   * method returns right after logging.
   */
  private void checkBandImageDataPresentIfBandImageParameterIsSet(List<Integer> orderIdList, int parentBegin,
      int parentEnd) {
    boolean inTile = false;
    boolean bandImageParameterSet = false;
    boolean bandImageDataSet = false;
    for (int orderId : orderIdList) {
      if (orderId == parentBegin) {
        inTile = true;
        // Clearing on begin also discards flags set by orders that stood outside any bracket.
        bandImageParameterSet = false;
        bandImageDataSet = false;
      } else if (orderId == parentEnd) {
        // inTile keeps an end order without a matching begin from raising the error.
        if (inTile && bandImageParameterSet && !bandImageDataSet) {
          mContext.logError(mContextNode,
              "IOCA: If the Band Image parameter is present, then the image data must be carried by the Band Image Data"); //$NON-NLS-1$
          return;
        }
        inTile = false;
        bandImageParameterSet = false;
        bandImageDataSet = false;
      } else if (orderId == 152) {
        // Band Image parameter
        bandImageParameterSet = true;
      } else if (orderId == 65180) {
        // Band Image Data
        bandImageDataSet = true;
      }
    }
  }

  /**
   * Formats an order ID for logs as uppercase hex followed by its name. For example, 65170 gives
   * "FE92 " followed by the name IOCAParser.IOCAOrders returns.
   */
  public static String typeAsString(int orderId) {
    return Integer.toHexString(orderId).toUpperCase() + " " + IOCAParser.IOCAOrders.toString(orderId); //$NON-NLS-1$
  }
}
