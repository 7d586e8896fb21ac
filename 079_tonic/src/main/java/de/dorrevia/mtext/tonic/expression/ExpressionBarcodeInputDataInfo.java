/*
 * Rewrites the expression held between Input tags in an image's inline data string, then sets the
 * whole string back on the image. findOriginalValue extracts the text between the tags,
 * prepareNewExpression strips the prefix, and replaceToNewExpression splices the result back in.
 * Both find the tags through findTagIndex, which matches them case-insensitively. An operation is
 * built even when the expression does not change.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionBarcodeInputDataInfo extends ExpressionNonElementInfo<String, Image>
{
	private static final String INPUT_TAG = "Input";

	public ExpressionBarcodeInputDataInfo(String expression, ExpressionType expressionType, Image element)
	{
		super(expression, expressionType, element);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		final Image image = getElement();

		final String originalExpression = findOriginalValue(INPUT_TAG);

		final String newExpression = prepareNewExpression(prefixToDelete, originalExpression);

		final String replacedInfoObject = replaceToNewExpression(INPUT_TAG, newExpression);

		final Operation operation = image.setImageInlineData(replacedInfoObject);
		return operation;
	}

	private String findOriginalValue(String tag)
	{
		final String infoObject = getInfoObject();
		if (infoObject == null)
		{
			return null;
		}

		int begin = findTagIndex(tag, true);

		int end = findTagIndex(tag, false);

		// The +2 skips the angle brackets around the tag name: for "<Input>x</Input>", begin 0 + 5
		// + 2 = 7 and end 8 give "x".
		return infoObject.substring(begin + tag.length() + 2, end);
	}

	private String replaceToNewExpression(String tag, String newTagValue)
	{
		final String infoObject = getInfoObject();
		if (infoObject == null)
		{
			return null;
		}

		int begin = findTagIndex(tag, true);

		int end = findTagIndex(tag, false);
		// If either tag is missing, null is returned instead of a spliced string.
		if (begin == -1 || end == -1)
		{
			return null;
		}

		begin = begin + tag.length() + 2;

		// Replacement needs the closing tag after the opening tag; an empty value is replaced too.
		if (begin <= end)
		{
			// Text before the value and from the closing tag onward is kept as it was, including
			// its letter case.
			return infoObject.substring(0, begin) + newTagValue + infoObject.substring(end, infoObject.length());
		}

		return null;
	}

	// Case-insensitive search for the opening or closing tag
	private int findTagIndex(String tag, boolean findBegin)
	{
		// The indices found in this lowercased copy are then used on the original string.
		final String lowerCaseInfoObject = getInfoObject().toLowerCase();

		tag = tag.toLowerCase();

		final String stringToFind = findBegin ? "<" + tag + ">" : "</" + tag + ">";

		return lowerCaseInfoObject.indexOf(stringToFind);
	}
}
