package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import static de.dorrevia.mtext.afpbox.validator.tasks.extensions.IOCAHierarchyValidator.node;
import static de.dorrevia.mtext.afpbox.validator.tasks.extensions.IOCAHierarchyValidator.optional;
import static de.dorrevia.mtext.afpbox.validator.tasks.extensions.IOCAHierarchyValidator.optionalOneOrMore;
import static de.dorrevia.mtext.afpbox.validator.tasks.extensions.IOCAHierarchyValidator.orderedGroup;
import static de.dorrevia.mtext.afpbox.validator.tasks.extensions.IOCAHierarchyValidator.requiredOneOrMore;
import static de.dorrevia.mtext.afpbox.validator.tasks.extensions.IOCAHierarchyValidator.unorderedGroup;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCAParser;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPWrappingValidationContext;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks the sequence of IOCA order ids of one image against the structure its function set
 * allows, and logs findings against the context node.
 */
public class IOCAStructureValidationHelper
{
private final AFPObjectNode mContextNode;
private final AFPValidationContext mContext;
private final IOCAFunctionSetIdentifier mFunctionSet;

public IOCAStructureValidationHelper(AFPObjectNode contextNode, AFPValidationContext context,
		IOCAFunctionSetIdentifier functionSet)
	{
	mContextNode = contextNode;
	mContext = context;
	mFunctionSet = functionSet;
	}

/**
 * parameterIds holds the order ids in stream order. A null function set skips all checks without a
 * message. Hierarchy findings go to a wrapping context, while the Band Image checks log straight
 * to mContext, so only hierarchy errors trigger the command listing below.
 */
void process(List<Integer> parameterIds)
	{
	if (mFunctionSet == null)
		return;

	AFPWrappingValidationContext wrappingContext = new AFPWrappingValidationContext(mContext);
	IOCAHierarchyValidator hierarchyValidator = new IOCAHierarchyValidator(mContextNode, wrappingContext);
	switch (mFunctionSet)
		{
		case FUNCTION_SET_10:
			validateWithIocaFs10(hierarchyValidator, parameterIds);
			break;

		case FUNCTION_SET_11:
			validateWithIocaFs11(hierarchyValidator, parameterIds);
			break;

		case FUNCTION_SET_40:
			validateWithIocaFs40(hierarchyValidator, parameterIds);
			break;

		case FUNCTION_SET_42:
			validateWithIocaFs42(hierarchyValidator, parameterIds);
			break;

		case FUNCTION_SET_45:
			validateWithIocaFs45(hierarchyValidator, parameterIds);
			break;

		default:
			// Any function set without a case here fails hard, so a new enum constant needs its
			// own branch.
			throw new AssertionError("Validation not implemented yet: " + mFunctionSet);
		}
	// On hierarchy errors, additionally list the IOCA commands to help locating the problem
	if (wrappingContext.getMessages().stream().anyMatch(e -> e.getKey() == AFPValidationMessage.Severity.ERROR))
		{
		// One line per id. For example, 0x0070 becomes "  70 " followed by the order name, since
		// hex output drops leading zeros.
		String list = parameterIds.stream().map(orderId -> "  " + typeAsString(orderId)).collect(Collectors.joining("\n"));
		mContext.logInfo(mContextNode, "IOCA Function set: %s\nIOCA commands:\n%s", mFunctionSet, list);
		}
	}

private void validateWithIocaFs10(IOCAHierarchyValidator hierarchyValidator, List<Integer> parameterIds)
	{
	// FS10 is the only set that demands at least one Image Data. FS11 makes it optional and allows
	// Band Image Data instead.
	hierarchyValidator.validate(parameterIds,
			orderedGroup(node(0x0070), // Begin Segment
					orderedGroup(node(0x0091), // Begin Image Content
							unorderedGroup(node(0x0094), // Image Size Parameter
									optional(node(0x0095)), // Image Encoding Parameter
									optional(node(0x0096))), // IDE Size Parameter
							requiredOneOrMore(node(0xFEB2)), // Image Data [* required at least one]
							node(0x0093)), // End Image Content
					node(0x0071))); // End Segment
	}

private void validateWithIocaFs11(IOCAHierarchyValidator hierarchyValidator, List<Integer> parameterIds)
	{
	hierarchyValidator.validate(parameterIds,
			orderedGroup(node(0x0070), // Begin Segment
					orderedGroup(node(0x0091), // Begin Image Content
							unorderedGroup(node(0x0094), // Image Size Parameter
									optional(node(0x0095)), // Image Encoding Parameter
									optional(node(0x0096)), // IDE Size Parameter
									optional(node(0x0098)), // Band Image Parameter
									optional(node(0x009B)), // IDE Structure Parameter
									optional(node(0x009F)), // External Algorithm Specification Parameter
									optional(node(0xFECE))), // Image Subsampling Parameter
							optionalOneOrMore(node(0xFEB2)), // Image Data
							optionalOneOrMore(node(0xFE9C)), // Band Image Data
							node(0x0093)), // End Image Content
					node(0x0071))); // End Segment
	// Validate certain semantics
	checkBandImageDataPresentIfBandImageParameterIsSetFs1X(parameterIds);
	}

/**
 * Function sets 40, 42 and 45 share the tiled shape: exactly one Tile TOC Parameter, optional
 * image-level parameters, then any number of tiles. FS40 allows no Band Image orders and runs no
 * semantic check.
 */
private void validateWithIocaFs40(IOCAHierarchyValidator hierarchyValidator, List<Integer> parameterIds)
	{
	hierarchyValidator.validate(parameterIds,
			orderedGroup(node(0x0070), // Begin Segment
					orderedGroup(node(0x0091), // Begin Image Content
							node(0xFEBB), // Tile TOC Parameter,  [* exactly one required]
							optional(node(0x0095)), // Image Encoding Parameter
							optional(node(0x0096)), // IDE Size Parameter
							optional(node(0x009B)), // IDE Structure Parameter
							optionalOneOrMore(
									orderedGroup(node(0x008C), // Begin_Tile
											node(0x00B5), // Tile Position Parameter
											node(0x00B6), // Tile Size Parameter
											optional(node(0x0095)), // Image Encoding Parameter
											optional(node(0x0096)), // IDE Size Parameter
											optional(node(0x009B)), // IDE Structure Parameter
											optionalOneOrMore(node(0xFEB2)), // Image Data
											node(0x008D))), // End_Tile
							node(0x0093)), // End Image Content
					node(0x0071))); // End Segment
	}

private void validateWithIocaFs42(IOCAHierarchyValidator hierarchyValidator, List<Integer> parameterIds)
	{
	hierarchyValidator.validate(parameterIds,
			orderedGroup(node(0x0070), // Begin Segment
					orderedGroup(node(0x0091), // Begin Image Content
							node(0xFEBB), // Tile TOC Parameter,  [* exactly one required]
							optional(node(0x0095)), // Image Encoding Parameter
							optional(node(0x0096)), // IDE Size Parameter
							optional(node(0x0098)), // Band Image Parameter
							optional(node(0x009B)), // IDE Structure Parameter
							optionalOneOrMore(
									orderedGroup(node(0x008C), // Begin_Tile
											node(0x00B5), // Tile Position Parameter
											node(0x00B6), // Tile Size Parameter
											optional(node(0x0095)), // Image Encoding Parameter
											optional(node(0x0096)), // IDE Size Parameter
											optional(node(0x0098)), // Band Image Parameter
											optional(node(0x009B)), // IDE Structure Parameter
											optional(node(0x00B7)), // Tile Set Color Parameter
											optionalOneOrMore(node(0xFEB2)), // Image Data
											optionalOneOrMore(node(0xFE9C)), // Band Image Data
											node(0x008D))), // End_Tile
							node(0x0093)), // End Image Content
					node(0x0071))); // End Segment
	// Validate certain semantics
	checkBandImageDataPresentIfBandImageParameterIsSetFs4X(parameterIds);
	}

/**
 * Unlike FS42, every tile parameter is optional here, including Tile Position and Tile Size. A
 * tile may also carry one transparency mask, whose own Image Size and Image Data are mandatory.
 */
private void validateWithIocaFs45(IOCAHierarchyValidator hierarchyValidator, List<Integer> parameterIds)
	{
	hierarchyValidator.validate(parameterIds,
			orderedGroup(node(0x0070), // Begin Segment
					orderedGroup(node(0x0091), // Begin Image Content
							node(0xFEBB), // Tile TOC Parameter,  [* exactly one required]
							optional(node(0x0095)), // Image Encoding Parameter
							optional(node(0x0096)), // IDE Size Parameter
							optional(node(0x0098)), // Band Image Parameter
							optional(node(0x009B)), // IDE Structure Parameter
							optionalOneOrMore(
									orderedGroup(node(0x008C), // Begin_Tile
											optional(node(0x00B5)), // Tile Position Parameter
											optional(node(0xFEB8)), // Include Tile Parameter
											optional(node(0x00B6)), // Tile Size Parameter
											optional(node(0x0095)), // Image Encoding Parameter
											optional(node(0x0096)), // IDE Size Parameter
											optional(node(0x0098)), // Band Image Parameter
											optional(node(0x009B)), // IDE Structure Parameter
											optional(node(0x009F)), // External Algorithm Specification Parameter
											optional(node(0x00B7)), // Tile Set Color Parameter
											optional(
													orderedGroup(node(0x008E), // Begin Transparency Mask
															node(0x0094), // Image Size Parameter
															optional(node(0x0095)), // Image Encoding Parameter
															requiredOneOrMore(node(0xFEB2)), // Image Data
															node(0x008F) // End Transparency Mask
													)),
											optionalOneOrMore(node(0xFEB2)), // Image Data
											optionalOneOrMore(node(0xFE9C)), // Band Image Data
											node(0x008D))), // End_Tile
							node(0x0093)), // End Image Content
					node(0x0071))); // End Segment
	// Validate certain semantics
	checkBandImageDataPresentIfBandImageParameterIsSetFs4X(parameterIds);
	}

/**
 * The FS1X scope is the whole Image Content (0x0091 to 0x0093), since those sets have no tiles.
 */
void checkBandImageDataPresentIfBandImageParameterIsSetFs1X(List<Integer> parameterIds)
	{
	checkBandImageDataPresentIfBandImageParameterIsSet(parameterIds, 0x0091, 0x0093);
	}

void checkBandImageDataPresentIfBandImageParameterIsSetFs4X(List<Integer> parameterIds)
	{
	// These are the Begin_Tile/End_Tile values (0x008C/0x008D), so each tile is checked on its
	// own.
	checkBandImageDataPresentIfBandImageParameterIsSet(parameterIds, 0x008c, 0x008d);
	}

/**
 * Band Image Parameter and Band Image Data may appear in either order between parentBegin and
 * parentEnd. Flags reset at every parentBegin, so a 0x0098 before the first one (e.g. at image
 * level in FS42/45) does not count. An end without a preceding begin logs nothing.
 */
private void checkBandImageDataPresentIfBandImageParameterIsSet(List<Integer> parameterIds, int parentBegin, int parentEnd)
	{
	boolean inTile = false;
	boolean bandImageParameterSet = false;
	boolean bandImageDataSet = false;
	for (int parameterId : parameterIds)
		{
		if (parameterId == parentBegin)
			{
			inTile = true;
			bandImageParameterSet = false;
			bandImageDataSet = false;
			}
		else if (parameterId == parentEnd)
			{
			if (inTile && bandImageParameterSet && !bandImageDataSet)
				{
				mContext.logError(mContextNode,
						"IOCA: If the Band Image parameter is present, then the image data must be carried by the Band Image Data");
				// Stops at the first offending scope, so at most one error is logged per call even
				// if later tiles break the same rule.
				break;
				}
			inTile = false;
			bandImageParameterSet = false;
			bandImageDataSet = false;
			}
		else if (parameterId == 0x0098) // Band Image parameter
			bandImageParameterSet = true;
		else if (parameterId == 0xFE9C) // Band Image Data
			bandImageDataSet = true;
		}
	}

public static String typeAsString(int orderId)
	{
	// Example: 0xFEB2 gives "FEB2 " plus the name from IOCAParser.IOCAOrders.
	return Integer.toHexString(orderId).toUpperCase() + " " + IOCAParser.IOCAOrders.toString(orderId);
	}

}
