/*
 * Lets the property sheet read and edit barcode settings that an image element stores as inline
 * data of the form <Barcode><Tag>value</Tag>...</Barcode>. Each BarcodeProperty owns one tag.
 * Reading finds that tag with a case-insensitive search and converts it to a display label.
 * Writing parses every tag listed in BARCODE_PROPERTIES, replaces or removes its own, rebuilds the
 * whole block and hands the resulting Operation to the executor. getPropertyDescriptorInfos picks
 * the visible properties from the code type, evaluating a "$name" parameter reference when needed;
 * createPropertyDescriptor builds combo editors that also offer "$name" for each inline image
 * parameter, and BarcodeComboDialogModelManager maps between those references and the parameter
 * expressions.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.barcode.Barcode4JQRCodeEncoding;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.AbstractExpressionExecutorException;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParams;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ImageObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.BarcodePropertyHelper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Factory for creating property descriptor for UI that is used to edit image parameters
 * 
 */
public class BarcodePropertyDescriptorFactory implements IPropertyDescriptorFactory, PropertyDescriptorInfoFactory<AbstractImage> {
	/**
	 * Single shared factory; BarcodeImagePropertyDescriptors registers it for every barcode
	 * property, and it keeps no per-element state.
	 */
	public static final BarcodePropertyDescriptorFactory INSTANCE = new BarcodePropertyDescriptorFactory();

	/**
	 * Base property bound to one tag of the barcode inline data; subclasses override only the two
	 * conversion hooks between stored tag text and the label shown in the editor.
	 */
	static class BarcodeProperty<T> extends Property<T> implements PropertyDescriptorInfoFactory.PropertyGetter<AbstractImage>, PropertyDescriptorInfoFactory.PropertySetter<AbstractImage> {
		/**
		 * Tag name inside the <Barcode> block; matched case-insensitively when reading, but
		 * written back with exactly this spelling.
		 */
		String mTag;

		public BarcodeProperty(String name, Class<T> type, String tag) {
			super(name, type);
			mTag = tag;
		}

		public String getTag() {
			return mTag;
		}

		/**
		 * A missing tag shows as an empty string, and a value starting with "$" refers to an
		 * inline image parameter, so it is shown unconverted; only other values go through
		 * tagValueToPropertyValue.
		 */
		@Override
		public Object getPropertyValue(AbstractImage element) {
			String value = getElementValue((String) element.getInlineImageDataObj(), getTag());
			if (value == null || value.startsWith("$"))
				return value == null ? "" : value;
			return tagValueToPropertyValue(value);
		}

		protected String tagValueToPropertyValue(String value) {
			return value;
		}

		@Override
		public void applyPropertyValue(OperationExecutor operationExecutor, AbstractImage element, Object value) {
			String tagValue = (String) value;
			// An empty editor value becomes null, which makes modifyBarcodeInlineData remove the
			// tag instead of writing an empty element.
			if (Utils.isEmpty(tagValue))
				tagValue = null;

			Operation operation = modifyBarcodeInlineData(element, tagValue);
			changePropertyValue(operationExecutor, operation);
		}

		/**
		 * Nothing happens when either the executor or the operation is null; otherwise the
		 * operation is wrapped with PropertyOperation before it runs.
		 */
		protected void changePropertyValue(OperationExecutor operationExecutor, Operation operation) {
			if (operationExecutor != null && operation != null)
				operationExecutor.executeOperation(PropertyOperation.wrap(operation));
		}

		/**
		 * Rebuilds the complete inline data rather than patching it: only tags named in
		 * BARCODE_PROPERTIES survive the parse, so any other content of the old data is dropped.
		 * Returns the Operation from setImageInlineData without executing it.
		 */
		Operation modifyBarcodeInlineData(AbstractImage element, String tagValue) {
			Map<String, String> tagMap = parseBarcodeInlineData(element);

			String tagName = getTag();
			if (tagValue == null) {
				tagMap.remove(tagName);
			} else {
				if (!tagValue.startsWith("$"))
					tagValue = propertyValueToTagValue(tagValue);
				// If the conversion yields an empty string, for example for an unknown label, the
				// map keeps what was parsed, so this tag's previous stored value stays in place.
				if (tagValue.length() > 0)
					tagMap.put(tagName, tagValue);
			}

			// Build barcode inline data
			StringBuilder newInlineData = new StringBuilder("<Barcode>\n");
			Set<Map.Entry<String, String>> entrySet = tagMap.entrySet();
			for (Iterator<Map.Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				String name = entry.getKey();
				String value = entry.getValue();
				// Values are appended as they are, without escaping, and the HashMap gives no
				// fixed tag order; Code=QR and Input=$x produce
				// "<Barcode>\n<Code>QR</Code>\n<Input>$x</Input>\n</Barcode>" with the two inner
				// lines in either order.
				newInlineData.append("<" + name + ">" + value + "</" + name + ">\n");
			}
			newInlineData.append("</Barcode>");

			Operation operation = element.setImageInlineData(newInlineData.toString());
			return operation;
		}

		protected String propertyValueToTagValue(String tagValue) {
			return tagValue;
		}

		/**
		 * Collects the current value of each known tag, keyed by its declared tag name; null
		 * inline data gives an empty map. Depends on BARCODE_PROPERTIES already holding the
		 * property objects.
		 */
		private Map<String, String> parseBarcodeInlineData(AbstractImage element) {
			Map<String, String> result = new HashMap<String, String>();
			String data = (String) element.getInlineImageDataObj();
			if (data != null) {
				for (Iterator<Property> iterator = BARCODE_PROPERTIES.iterator(); iterator.hasNext();) {
					String tagName = ((BarcodeProperty<?>) iterator.next()).getTag();
					String value = getElementValue(data, tagName);
					if (value != null)
						result.put(tagName, value);
				}
			}
			return result;
		}

		/**
		 * Linear search for item among descriptions, returning the matching entry of values when
		 * values is given, otherwise the position, and -1 when nothing matches. With descriptions
		 * {"a","b"} and values {5,7}, item "b" gives 7; with null values it gives 1. item must not
		 * be null.
		 */
		int getPropertyIntValue(String[] descriptions, String item, Integer[] values) {
			for (int i = 0; i < descriptions.length; i++) {
				if (item.equals(descriptions[i])) {
					if (values != null)
						return values[i];
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * Each constant pairs a property id name with the tag it edits; the subclassed ones convert
	 * between stored numbers or flags and display labels.
	 */
	public static final Property BARCODE_CODE_TYPE_PROPERTY = new BarcodeProperty<String>("BARCODE_CODE_TYPE_PROPERTY", String.class, "Code");
	public static final Property BARCODE_INPUT_PROPERTY = new BarcodeProperty<String>("BARCODE_INPUT_PROPERTY", String.class, "Input");
	public static final Property BARCODE_TILESIZE_X_PROPERTY = new BarcodeProperty<String>("BARCODE_TILESIZE_X_PROPERTY", String.class, "TilesizeX");
	public static final Property BARCODE_TILESIZE_Y_PROPERTY = new BarcodeProperty<String>("BARCODE_TILESIZE_Y_PROPERTY", String.class, "TilesizeY");
	public static final Property BARCODE_ORIENTATION_PROPERTY = new BarcodeOrientationProperty("BARCODE_ORIENTATION_PROPERTY", "Ori");
	public static final Property BARCODE_ORIENTATION_INVERTED_PROPERTY = new BarcodeBooleanProperty("BARCODE_ORIENTATION_INVERTED_PROPERTY", "OriInv");
	public static final Property BARCODE_RESOLUTION_PROPERTY = new BarcodeProperty<String>("BARCODE_RESOLUTION_PROPERTY", String.class, "Resolution");
	public static final Property BARCODE_SIZE_PROPERTY = new BarcodeSizeProperty("BARCODE_SIZE_PROPERTY", "Size");
	public static final Property BARCODE_DATA_COLUMNS_PROPERTY = new BarcodeProperty<String>("BARCODE_DATA_COLUMNS_PROPERTY", String.class, "DataColumns");
	public static final Property BARCODE_ERROR_LEVEL_PROPERTY = new BarcodeProperty<String>("BARCODE_ERROR_LEVEL_PROPERTY", String.class, "ErrorLevel");
	public static final Property BARCODE_ENCODING_PROPERTY = new BarcodeEncodingProperty("BARCODE_ENCODING_PROPERTY", "Encoding");
	public static final Property BARCODE_TRANSPARENT_PROPERTY = new BarcodeTransparencyProperty("BARCODE_TRANSPARENT_PROPERTY", "Transparent");

	/**
	 * Must stay declared after the property constants: static fields initialize in textual order,
	 * so moving it up would fill it with nulls. parseBarcodeInlineData uses this list to decide
	 * which tags survive every write.
	 */
	public static final List<Property> BARCODE_PROPERTIES = new ArrayList<Property>() {
		{
			add(BARCODE_CODE_TYPE_PROPERTY);
			add(BARCODE_INPUT_PROPERTY);
			add(BARCODE_TILESIZE_X_PROPERTY);
			add(BARCODE_TILESIZE_Y_PROPERTY);
			add(BARCODE_ORIENTATION_PROPERTY);
			add(BARCODE_ORIENTATION_INVERTED_PROPERTY);
			add(BARCODE_RESOLUTION_PROPERTY);
			add(BARCODE_SIZE_PROPERTY);
			add(BARCODE_DATA_COLUMNS_PROPERTY);
			add(BARCODE_ERROR_LEVEL_PROPERTY);
			add(BARCODE_ENCODING_PROPERTY);
			add(BARCODE_TRANSPARENT_PROPERTY);
		}
	};

	public static class BarcodeImagePropertyDescriptors extends PropertyDescriptors.ImagePropertyDescriptors {
		/**
		 * The inline parameter editor, code type, input, tile size X, both orientation properties,
		 * resolution and transparency are always added; the flags computed in
		 * getPropertyDescriptorInfos add the properties that only some code types use.
		 */
		public BarcodeImagePropertyDescriptors(boolean showSize, boolean showDataColumns, boolean showErrorLevel, boolean showTileSizeY, boolean showEncoding) {
			super(false, false, true);

			String barcodeCategory = Messages.getString("PropertyDescriptors.CATEGORY_BARCODE");
			add(CATEGORY_BASIC, INLINE_IMAGE_PARAMS_PROPERTY, new InlineImageParamsDescriptorFactory());
			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_CODE_TYPE_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);
			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_INPUT_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);
			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_TILESIZE_X_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);
			if (showTileSizeY)
				add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_TILESIZE_Y_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);

			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_ORIENTATION_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);
			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_ORIENTATION_INVERTED_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);
			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_RESOLUTION_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);

			if (showSize)
				add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_SIZE_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);

			if (showDataColumns)
				add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_DATA_COLUMNS_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);

			if (showErrorLevel)
				add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_ERROR_LEVEL_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);

			if (showEncoding)
				add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_ENCODING_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);

			add(barcodeCategory, BarcodePropertyDescriptorFactory.BARCODE_TRANSPARENT_PROPERTY, BarcodePropertyDescriptorFactory.INSTANCE);
		}
	}

	/**
	 * Orders BarcodeTypeComboItem objects by localized description with a Collator for the default
	 * locale, so the code type choices follow the user's alphabet; any other object type causes a
	 * ClassCastException.
	 */
	private static Comparator createLexicalComparator() {
		final Collator collator = Collator.getInstance(Locale.getDefault());
		Comparator comp = new Comparator() {
			public int compare(Object o1, Object o2) {
				return collator.compare(((BarcodePropertyDescriptorFactory.BarcodeTypeComboItem) o1).mDescription, ((BarcodePropertyDescriptorFactory.BarcodeTypeComboItem) o2).mDescription);
			}
		};
		return comp;
	}

	/**
	 * Keeps a stored code value together with its localized label so that sorting by label keeps
	 * both aligned.
	 */
	class BarcodeTypeComboItem {
		String mValue;
		String mDescription;

		public BarcodeTypeComboItem(String value, String description) {
			mValue = value;
			mDescription = description;
		}
	}

	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
		List<String> paramNames = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();

		if (model instanceof ImageObject) {
			if (id == BARCODE_CODE_TYPE_PROPERTY) {
				List<BarcodePropertyDescriptorFactory.BarcodeTypeComboItem> items = new ArrayList<BarcodePropertyDescriptorFactory.BarcodeTypeComboItem>();
				for (String value : BarcodePropertyHelper.CODE_TYPE_VALUES) {
					String description = Messages.getString("BarcodeType." + value);
					items.add(new BarcodePropertyDescriptorFactory.BarcodeTypeComboItem(value, description));
				}
				Collections.sort(items, createLexicalComparator());
				for (BarcodePropertyDescriptorFactory.BarcodeTypeComboItem item : items) {
					paramNames.add(item.mValue);
					labels.add(item.mDescription);
				}
			} else if (id == BARCODE_SIZE_PROPERTY) {
				paramNames.addAll(Arrays.asList(BarcodePropertyHelper.CODE_ECC200_SIZE_DESCRIPTIONS));
			} else if (id == BARCODE_ORIENTATION_PROPERTY) {
				paramNames.addAll(Arrays.asList(BarcodePropertyHelper.ORIENTATION_VALUES));
			} else if (id == BARCODE_ORIENTATION_INVERTED_PROPERTY || id == BARCODE_TRANSPARENT_PROPERTY) {
				paramNames.addAll(Arrays.asList(BarcodePropertyHelper.BOOLEAN_DESCRIPTIONS));
			} else if (id == BARCODE_ENCODING_PROPERTY) {
				for (Barcode4JQRCodeEncoding v : Barcode4JQRCodeEncoding.values()) {
					String encoding = v.getEncoding();
					// An encoding without a name is offered as "Default", the label
					// BarcodeEncodingProperty reads and writes for position 0.
					paramNames.add(encoding == null ? "Default" : encoding);
				}
			}

			// add PI parameters to editor combo
			Image image = ((ImageObject) model).getElement();
			InlineImageParams params = image.getInlineImageParams();
			if (params != null) {
				for (InlineImageParam param : params.getParams()) {
					paramNames.add("$" + param.getName());
					labels.add("$" + param.getName());
				}
			}

			String[] labelArray;
			String[] valueArray;
			// Labels and values have equal length only for the code type or when there are no
			// fixed choices; otherwise the choices double as labels and no separate values are
			// passed. The size property with three descriptions and one parameter p gives those
			// three descriptions plus "$p" as labels and null values.
			if (labels.size() == paramNames.size()) {
				labelArray = labels.toArray(new String[labels.size()]);
				valueArray = paramNames.toArray(new String[paramNames.size()]);
			} else {
				labelArray = paramNames.toArray(new String[paramNames.size()]);
				valueArray = null;
			}

			return new EditableComboDialogPropertyDescriptor(id, displayName, labelArray, valueArray, new BarcodeComboDialogModelManager((ImageObject) model));
		} else {
			CommonPlugin.logError(getClass(), "Unexpected object type: " + model.getClass());
			return null;
		}
	}

	/**
	 * A "$name" code type is resolved by evaluating the expression of the inline parameter with
	 * that name; if that fails it stays "$name", which matches none of the known types below.
	 */
	@Override
	public PropertyDescriptorInfo[] getPropertyDescriptorInfos(AbstractImage element) {
		// adapt provided properties to the code type
		String codeTagName = ((BarcodeProperty<?>) BARCODE_CODE_TYPE_PROPERTY).getTag();
		String codeType = getElementValue((String) element.getInlineImageDataObj(), codeTagName);
		if (codeType != null && codeType.startsWith("$")) {
			String resolvedCodeType = null;
			String codeTypeExpression = null;
			// evaluate PI parameter if code type parameter starts with $
			InlineImageParams inlineImageParams = element.getInlineImageParams();
			if (inlineImageParams != null) {
				List<InlineImageParam> params = inlineImageParams.getParams();
				for (InlineImageParam param : params) {
					String codeTypeName = codeType.substring(1);
					if (param.getName().equals(codeTypeName)) {
						codeTypeExpression = param.getExpression();
						break;
					}
				}
				if (codeTypeExpression != null) {
					Part part = ElementFinder.getParentPart((Element) element);
					// Evaluates in the expression context of the first instance of the enclosing
					// part, so the part must have at least one instance in the index.
					ExpressionContext context = ((AbstractPartInstance) element.getPartInstanceIndex().getPartInstanceList(part).get(0)).getDataContainer().getExpressionContext(element);
					try {
						resolvedCodeType = (String) ExpressionUtil.execute(new Expression(codeTypeExpression, String.class), context);
					} catch (AbstractExpressionExecutorException | UserLoadPendingException e) {
						CommonPlugin.logError(getClass(), "Error resolving barcode type: " + codeType, e);
					}
				}
				if (resolvedCodeType == null)
					CommonPlugin.logError(getClass(), "Error resolving barcode type: " + codeType);
				else
					codeType = resolvedCodeType;
			} else
				CommonPlugin.logError(getClass(), "Error resolving barcode type: " + codeType + " in empty image inline parameters!");
		}
		// "QR" shows error level and encoding but hides tile size Y; "PDF417" shows data columns,
		// error level and tile size Y; an unresolved "$name" still shows tile size Y, while a
		// missing code type shows none of these optional properties.
		boolean showSize = codeType != null && codeType.equalsIgnoreCase("ECC200");
		boolean showDataColumns = codeType != null && codeType.equalsIgnoreCase("PDF417");
		boolean showErrorLevel = codeType != null && (codeType.equalsIgnoreCase("CODE39") || codeType.equalsIgnoreCase("CODE39EXTENDED") || codeType.equalsIgnoreCase("PDF417")
				|| codeType.equalsIgnoreCase("ITV25") || codeType.equalsIgnoreCase("QR"));
		boolean showTileSizeY = codeType != null && (!codeType.equalsIgnoreCase("ECC200") && !codeType.equalsIgnoreCase("QR"));
		boolean showEncoding = "QR".equalsIgnoreCase(codeType);

		PropertyDescriptors.ImagePropertyDescriptors descriptors = new BarcodeImagePropertyDescriptors(showSize, showDataColumns, showErrorLevel, showTileSizeY, showEncoding);

		return descriptors.getPropertyDescriptors();
	}

	/**
	 * Takes the text between the first opening and first closing tag, searching case-insensitively
	 * but cutting from the original data. For "<Barcode>\n<Code>QR</Code>" and name "Code",
	 * "<code>" is at 10, start becomes 16, "</code>" is at 18, giving "QR". An empty element such
	 * as "<Code></Code>" gives start == end and returns null, as does a missing tag.
	 */
	private static String getElementValue(String data, String name) {
		if (data != null) {
			String lowerCaseData = data.toLowerCase();
			int start = lowerCaseData.indexOf("<" + name.toLowerCase() + ">");
			int end = lowerCaseData.indexOf("</" + name.toLowerCase() + ">");
			if (start != -1 && end != -1) {
				start += name.length() + 2;
				if (start < end)
					return data.substring(start, end);
			}
		}
		return null;
	}

	/**
	 * Stores the number from CODE_ECC200_SIZE_VALUES that matches the chosen description; reading
	 * maps it back, showing an unmatched number as it is and non-numeric text as empty.
	 */
	static class BarcodeSizeProperty extends BarcodeProperty<String> {
		public BarcodeSizeProperty(String name, String tag) {
			super(name, String.class, tag);
		}

		@Override
		protected String propertyValueToTagValue(String tagValue) {
			int intValue = getPropertyIntValue(BarcodePropertyHelper.CODE_ECC200_SIZE_DESCRIPTIONS, tagValue, BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES);
			return intValue < 0 ? "" : Integer.toString(intValue);
		}

		@Override
		protected String tagValueToPropertyValue(String value) {
			try {
				int index = Integer.valueOf(value).intValue();
				for (int i = 0; i < BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES.length; i++) {
					if (BarcodePropertyHelper.CODE_ECC200_SIZE_VALUES[i].intValue() == index)
						return BarcodePropertyHelper.CODE_ECC200_SIZE_DESCRIPTIONS[i];
				}
				return value;
			} catch (NumberFormatException e) {
				// ignore value
			} catch (ArrayIndexOutOfBoundsException e) {
				// ignore value
			}
			return "";
		}
	}

	/**
	 * The stored index is the combo position minus one, and reading adds one back: a stored "0"
	 * shows ORIENTATION_VALUES[1], and choosing ORIENTATION_VALUES[2] stores "1". Choosing the
	 * first entry gives -1 and is written as "".
	 */
	static class BarcodeOrientationProperty extends BarcodeProperty<String> {
		public BarcodeOrientationProperty(String name, String tag) {
			super(name, String.class, tag);
		}

		@Override
		protected String tagValueToPropertyValue(String value) {
			try {
				int index = Integer.valueOf(value).intValue();
				// Only the instance registered as BARCODE_ORIENTATION_PROPERTY converts; any other
				// instance shows the raw number.
				if (!equals(BARCODE_ORIENTATION_PROPERTY))
					return value;

				index++;
				// A number past the end of the table is shown unconverted.
				if (index >= BarcodePropertyHelper.ORIENTATION_VALUES.length)
					return value;

				return BarcodePropertyHelper.ORIENTATION_VALUES[index];
			} catch (NumberFormatException e) {
				// ignore value
			} catch (ArrayIndexOutOfBoundsException e) {
				// ignore value
			}
			return "";
		}

		@Override
		protected String propertyValueToTagValue(String tagValue) {
			int intValue = getPropertyIntValue(BarcodePropertyHelper.ORIENTATION_VALUES, tagValue, null) - 1;
			return intValue < 0 ? "" : Integer.toString(intValue);
		}
	}

	/**
	 * Stores the position in Barcode4JQRCodeEncoding.values(). Reading shows that entry's encoding
	 * for positions 1 to length-1 and "Default" for 0, out-of-range or non-numeric values; writing
	 * maps "Default", empty and unknown names to "0", so it never returns an empty tag value.
	 */
	static class BarcodeEncodingProperty extends BarcodeProperty<String> {
		public BarcodeEncodingProperty(String name, String tag) {
			super(name, String.class, tag);
		}

		@Override
		protected String tagValueToPropertyValue(String value) {
			try {
				int index = Integer.valueOf(value).intValue();
				Barcode4JQRCodeEncoding[] values = Barcode4JQRCodeEncoding.values();
				if (0 < index && index < values.length)
					return values[index].getEncoding();
				else
					return "Default";
			} catch (NumberFormatException e) {
				// ignore value
				return "Default";
			} catch (ArrayIndexOutOfBoundsException e) {
				// ignore value
				return "Default";
			}
		}

		@Override
		protected String propertyValueToTagValue(String tagValue) {
			if (tagValue == null || tagValue.isEmpty() || tagValue.equals("Default"))
				return "0";
			Barcode4JQRCodeEncoding[] values = Barcode4JQRCodeEncoding.values();
			for (int i = 0; i < values.length; i++)
				if (tagValue.equals(values[i].getEncoding()))
					return Integer.toString(i);

			return "0";
		}
	}

	/**
	 * Same mapping scheme as the size property, using BOOLEAN_DESCRIPTIONS and BOOLEAN_VALUES.
	 */
	static class BarcodeBooleanProperty extends BarcodeProperty<String> {
		public BarcodeBooleanProperty(String name, String tag) {
			super(name, String.class, tag);
		}

		@Override
		protected String tagValueToPropertyValue(String value) {
			try {
				int index = Integer.valueOf(value).intValue();
				for (int i = 0; i < BarcodePropertyHelper.BOOLEAN_VALUES.length; i++) {
					if (BarcodePropertyHelper.BOOLEAN_VALUES[i].intValue() == index)
						return BarcodePropertyHelper.BOOLEAN_DESCRIPTIONS[i];
				}
				return value;
			} catch (NumberFormatException e) {
				// ignore value
			} catch (ArrayIndexOutOfBoundsException e) {
				// ignore value
			}
			return "";
		}

		@Override
		protected String propertyValueToTagValue(String tagValue) {
			int intValue = getPropertyIntValue(BarcodePropertyHelper.BOOLEAN_DESCRIPTIONS, tagValue, BarcodePropertyHelper.BOOLEAN_VALUES);
			return intValue < 0 ? "" : Integer.toString(intValue);
		}
	}

	/**
	 * Writes the literal "true" or "false" instead of a number, yet reads "1" or "true" as
	 * BOOLEAN_DESCRIPTIONS[1] and any other non-empty value as BOOLEAN_DESCRIPTIONS[2].
	 */
	static class BarcodeTransparencyProperty extends BarcodeProperty<String> {
		public BarcodeTransparencyProperty(String name, String tag) {
			super(name, String.class, tag);
		}

		@Override
		protected String tagValueToPropertyValue(String value) {
			if (value == null || value.isEmpty())
				return "";
			int index = "1".equals(value) || "true".equals(value) ? 1 : 2;
			return BarcodePropertyHelper.BOOLEAN_DESCRIPTIONS[index];
		}

		@Override
		protected String propertyValueToTagValue(String tagValue) {
			int intValue = getPropertyIntValue(BarcodePropertyHelper.BOOLEAN_DESCRIPTIONS, tagValue, BarcodePropertyHelper.BOOLEAN_VALUES);
			// Switches on the BOOLEAN_VALUES entry matched for the label; any other number, or an
			// unknown label, gives "" and so leaves the stored tag unchanged.
			switch (intValue) {
			case 0:
				return "false";
			case 1:
				return "true";
			}
			return "";
		}
	}

	public class BarcodeComboDialogModelManager extends IconTextComboDialogCellEditor.IconTextComboDialogModelManager {
		ImageObject model;

		public BarcodeComboDialogModelManager(ImageObject imageObject) {
			model = imageObject;
		}

		@Override
		public String handleDialogInputValue(String value) {
			if (value != null && value.startsWith("$")) {
				String onlyName = value.substring(1);
				Image image = model.getElement();
				InlineImageParams params = image.getInlineImageParams();
				if (params != null) {
					for (InlineImageParam param : params.getParams()) {
						if (onlyName.equals(param.getName()))
							return param.getExpression();
					}
				}
			}
			return value;
		}

		@Override
		public String handleDialogOutputValue(String value) {
			// Saves the chosen value as the expression of an inline parameter and returns "$name",
			// which becomes the property value.
			String newParamName = extractParamName(value);
			Image image = model.getElement();
			InlineImageParams params = image.getInlineImageParams();
			if (params == null) {
				params = new InlineImageParams();
				// The parameter container is created by executing the operation directly on the
				// image, not through an operation executor; if it fails, the raw value is returned
				// and no parameter is made.
				Operation operation = image.setInlineImageParams(params); // Create image parameters
				try {
					operation.execute((Element) image);
				} catch (OperationFailedException e) {
					CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
					return value;
				}
			}
			boolean foundParam = false;
			List<InlineImageParam> listParams = params.getParams();
			for (InlineImageParam param : listParams) {
				if (param.getName().equals(newParamName)) {
					// Existing parameters are updated in place and new ones appended to the list
					// directly, without an Operation.
					param.setExpression(value);
					foundParam = true;
					break;
				}
			}
			if (!foundParam)
				listParams.add(new InlineImageParam(newParamName, Script.fromString(value)));
			return "$" + newParamName;
		}

		/**
		 * Takes the text after the last ".", or drops the first character when there is no dot:
		 * "a.b.c" gives "c", "Xname" gives "name".
		 */
		private String extractParamName(String dataNodeName) {
			int index = dataNodeName.lastIndexOf(".");
			return index == -1 ? dataNodeName.substring(1) : dataNodeName.substring(index + 1, dataNodeName.length());
		}

		@Override
		public DataNodeDialogObjectContainer getDataNodeObjectsContainer() {
			// Offers the data nodes defined for this model as the selection tree in the dialog.
			List<AbstractDataNodeDef> dataNodeDefs = DataTreeUtils.getDataNodeDefs(model, false);
			return DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodeDefs);
		}
	}
}
