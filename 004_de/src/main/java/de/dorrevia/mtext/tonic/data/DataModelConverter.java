/*
 * Converts a DataModelNode tree from the datamapping format into ParamDef or DataNodeDef
 * definitions, mapping data types, hierarchy modes, value formats and validations onto this
 * package's types. The public entry points go through convert(). When the node's data model has a
 * real resource name, convert() pushes a LegacyTranslationResolver for that document onto the
 * ContextRegistry. It pops that resolver in a finally block, so the localizable texts built during
 * conversion resolve against that document. The recursion then copies each node's properties into
 * a generic builder and descends into the children unless the converter was built to skip them.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.format.datamapping.AlternateValueFormat;
import de.dorrevia.mtext.format.datamapping.BooleanValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DateValueFormat;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.datamapping.NumberValueFormat;
import de.dorrevia.mtext.format.datamapping.TextValueFormat;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat.DateValueType;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat.CurrencyFormatType;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat.NumberValueFormatType;
import de.dorrevia.mtext.tonic.data.serialize.impl.LegacyTranslationResolver;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.List;

public class DataModelConverter {

	/**
	 * When true, only the node passed in is converted; its children are never added to the
	 * builder.
	 */
	private final boolean mSkipChildren;

	public DataModelConverter(boolean skipChildren) {
		mSkipChildren = skipChildren;
	}

	public DataModelConverter() {
		this(false);
	}

	/**
	 * Copies every property of the node into the fluent builder and builds it. Children are always
	 * built with DataNodeDef.builder(), so a ParamDef root gets DataNodeDef children.
	 */
	private <X extends AbstractDataNodeDef, B extends AbstractDataNodeDef.Builder<X, B>> X convertDataModelNode(
			DataModelNode node, B builder) {

		builder.setName(node.getName());

		DataType dataType = convertDataType(node.getDataType());
		builder.setDataType(dataType);

		builder.setDescription(node.getDescription());
		builder.setHidden(node.isHidden());
		builder.setMultiple(node.isMultiple());
		builder.setSearchable(node.isSearchable());
		builder.setHierarchical(convertHierarchical(node.getHierarchical()));
		builder.setScript(node.getScript());
		builder.setInputFormat(convertValueFormat(node.getInputFormat()));
		builder.setOutputFormat(convertValueFormat(node.getOutputFormat()));

		// Only MetadataNode instances supply an origin document for the validation texts; for
		// other nodes null is passed on.
		DocumentName originResourceName = null;
		if (node instanceof MetadataNode) {
			originResourceName = new DataModelNodeDescriptionHelper(node).getOriginResourceName();
		}

		// substring(1) drops the path's first character, so "/a/b" becomes "a/b". An empty path
		// makes substring throw StringIndexOutOfBoundsException.
		builder.setValidation(convertValidation(node.getValidation(), dataType, node.getPath().substring(1),
				originResourceName));

		if (!mSkipChildren) {
			for (DataModelNode child : node.getChildren()) {
				builder.addChild(convertDataModelNode(child, DataNodeDef.builder()));
			}
		}

		return builder.build();
	}

	/**
	 * Any constant not listed falls back to TEXT. A null argument throws NullPointerException at
	 * the switch.
	 */
	private DataType convertDataType(DataModelNode.DataModelNodeDataType dataType) {

		switch (dataType) {
		case TEXT:
			return DataType.TEXT;
		case NUMBER:
			return DataType.NUMBER;
		case DATETIME:
			return DataType.DATETIME;
		case BOOLEAN:
			return DataType.BOOLEAN;
		default:
			return DataType.TEXT;
		}
	}

	/**
	 * The source constant DATAMODEL_NODE maps to DATA_NODE. Any constant not listed falls back to
	 * ANY_VALUE.
	 */
	private DataNodeValidation.ValidationType convertValidationType(DataModelNodeValidation.ValidationType type) {

		switch (type) {
		case ANY_VALUE:
			return DataNodeValidation.ValidationType.ANY_VALUE;
		case WHOLE_NUMBER:
			return DataNodeValidation.ValidationType.WHOLE_NUMBER;
		case DECIMAL_NUMBER:
			return DataNodeValidation.ValidationType.DECIMAL_NUMBER;
		case DATE:
			return DataNodeValidation.ValidationType.DATE;
		case TIME:
			return DataNodeValidation.ValidationType.TIME;
		case TEXT_LENGTH:
			return DataNodeValidation.ValidationType.TEXT_LENGTH;
		case LIST:
			return DataNodeValidation.ValidationType.LIST;
		case PATTERN:
			return DataNodeValidation.ValidationType.PATTERN;
		case DATAMODEL_NODE:
			return DataNodeValidation.ValidationType.DATA_NODE;
		default:
			return DataNodeValidation.ValidationType.ANY_VALUE;
		}
	}

	/**
	 * One-to-one mapping by constant; anything not listed falls back to ANY.
	 */
	private DataNodeValidation.ValidationOperator convertValidationOperator(
			DataModelNodeValidation.ValidationOperator operator) {

		switch (operator) {
		case ANY:
			return DataNodeValidation.ValidationOperator.ANY;
		case EQUAL:
			return DataNodeValidation.ValidationOperator.EQUAL;
		case LESS:
			return DataNodeValidation.ValidationOperator.LESS;
		case LESS_OR_EQUAL:
			return DataNodeValidation.ValidationOperator.LESS_OR_EQUAL;
		case GREATER:
			return DataNodeValidation.ValidationOperator.GREATER;
		case GREATER_OR_EQUAL:
			return DataNodeValidation.ValidationOperator.GREATER_OR_EQUAL;
		case NOT_EQUAL:
			return DataNodeValidation.ValidationOperator.NOT_EQUAL;
		case BETWEEN:
			return DataNodeValidation.ValidationOperator.BETWEEN;
		case NOT_BETWEEN:
			return DataNodeValidation.ValidationOperator.NOT_BETWEEN;
		default:
			return DataNodeValidation.ValidationOperator.ANY;
		}
	}

	/**
	 * Each of the label and the error message is first resolved through LegacyTranslationResolver
	 * under a fixed key, the node path and the metadata document. If resolution throws
	 * SerializationException, the text falls back to a plain Localizable of the raw string, so
	 * conversion never fails on a translation lookup.
	 */
	private DataNodeValidation convertValidation(DataModelNodeValidation validation, DataType dataType,
			String dataModelNodePath, DocumentName metadataDocumentName) {

		Localizable label;
		try {
			label = LegacyTranslationResolver.createMetadataLocalizable("__VALIDATION_LABEL__",
					validation.getLabel(), dataModelNodePath, metadataDocumentName);
		} catch (SerializationException ex) {
			label = new Localizable(validation.getLabel());
		}

		Localizable errorMessage;
		try {
			errorMessage = LegacyTranslationResolver.createMetadataLocalizable("__VALIDATION_ERROR_MESSAGE__",
					validation.getErrorMessage(), dataModelNodePath, metadataDocumentName);
		} catch (SerializationException ex) {
			errorMessage = new Localizable(validation.getErrorMessage());
		}

		// The data type is passed to convertDialogField so that an unmapped field type can fall
		// back to the default for that type.
		return new DataNodeValidation(convertValidationType(validation.getValidationType()),
				convertValidationOperator(validation.getValidationOperator()),
				convertValidationValues(validation.getValues()), validation.isEmptyValueAllowed(),
				convertDialogField(validation.getDialogField(), dataType), label, validation.getDataModelNodePath(),
				errorMessage, Script.fromString(validation.getScript()));
	}

	/**
	 * Keeps the order of the source array. A null array yields an empty list rather than null.
	 */
	private Iterable<ValidationValue> convertValidationValues(DataModelNodeValidation.ValidationValue[] values) {

		List<ValidationValue> result = new ArrayList<>();
		if (values != null) {
			for (DataModelNodeValidation.ValidationValue v : values) {
				Localizable desc;
				try {
					// This two-argument overload takes only a key from getListValidationDescKey
					// and the text, with no node path or document. A SerializationException again
					// falls back to the raw description.
					desc = LegacyTranslationResolver.createMetadataLocalizable(
							DataModelNodeDescriptionHelper.getListValidationDescKey(v), v.getDescription());
				} catch (SerializationException ex) {
					desc = new Localizable(v.getDescription());
				}
				ValidationValue value = new ValidationValue(v.getValue(), desc);
				result.add(value);
			}
		}

		return result;
	}

	/**
	 * Null stays null. Constants outside the five listed get the default field type for the node's
	 * data type rather than null.
	 */
	private DataNodeValidation.DataNodeFieldType convertDialogField(DataModelNodeValidation.DataModelNodeFieldType dialogField,
			DataType dataType) {

		if (dialogField == null) {
			return null;
		}

		switch (dialogField) {
		case EDITFIELD:
			return DataNodeValidation.DataNodeFieldType.EDITFIELD;
		case COMBOBOX:
			return DataNodeValidation.DataNodeFieldType.COMBOBOX;
		case CHECKBOX:
			return DataNodeValidation.DataNodeFieldType.CHECKBOX;
		case DATEFIELD:
			return DataNodeValidation.DataNodeFieldType.DATEFIELD;
		case RADIOGROUP:
			return DataNodeValidation.DataNodeFieldType.RADIOGROUP;
		default:
			return DataNodeValidation.DataNodeFieldType.getDefaultFieldType(dataType);
		}
	}

	/**
	 * Null and any constant not listed both yield null, so callers must accept a missing hierarchy
	 * mode.
	 */
	private AbstractDataNodeDef.Hierarchical convertHierarchical(DataModelNode.Hierarchical hierarchical) {

		if (hierarchical == null) {
			return null;
		}

		switch (hierarchical) {
		case FLAT:
			return AbstractDataNodeDef.Hierarchical.FLAT;
		case HIERARCHICAL:
			return AbstractDataNodeDef.Hierarchical.HIERARCHICAL;
		case BOTH:
			return AbstractDataNodeDef.Hierarchical.BOTH;
		default:
			return null;
		}
	}

	/**
	 * Dispatches on the runtime type of the source format. A null or unrecognised format matches
	 * no instanceof check and returns null. The method is static and usable without a converter
	 * instance.
	 */
	public static AbstractValueFormat convertValueFormat(
			de.dorrevia.mtext.format.datamapping.AbstractValueFormat inputFormat) {

		if (inputFormat instanceof BooleanValueFormat) {
			BooleanValueFormat f = (BooleanValueFormat) inputFormat;
			return new de.dorrevia.mtext.tonic.data.format.BooleanValueFormat(Script.fromString(f.getScript()),
					f.getTrueValue(), f.getFalseValue());
		}

		else if (inputFormat instanceof NumberValueFormat) {
			NumberValueFormat f = (NumberValueFormat) inputFormat;
			// Enums are mapped by constant name. valueOf throws IllegalArgumentException if the
			// target enum lacks a name that the source enum has.
			NumberValueFormatType type = NumberValueFormatType.valueOf(f.getType().name());
			CurrencyFormatType currencyType = CurrencyFormatType.valueOf(f.getCurrencyFormatType().name());
			return new de.dorrevia.mtext.tonic.data.format.NumberValueFormat(Script.fromString(f.getScript()),
					f.getTextPrefix(), f.getTextSuffix(), type, f.isUseLocaleSettings(), f.getDecimalSeparator(),
					f.getThousandSeparator(), f.getCurrencySymbol(), currencyType, f.getFractionalDigits(),
					f.getLeadingZeros());
		}

		else if (inputFormat instanceof DateValueFormat) {
			DateValueFormat f = (DateValueFormat) inputFormat;
			DateValueType type = DateValueType.valueOf(f.getType().name());
			return new de.dorrevia.mtext.tonic.data.format.DateValueFormat(Script.fromString(f.getScript()),
					f.getDateFormat(), f.getDateStyle(), type, f.isUseLocaleSettings());
		}

		else if (inputFormat instanceof TextValueFormat) {
			TextValueFormat f = (TextValueFormat) inputFormat;
			return new de.dorrevia.mtext.tonic.data.format.TextValueFormat(Script.fromString(f.getScript()),
					f.getTextPrefix(), f.getTextSuffix(),
					f.isUseDefaultEscapeOptions() ? null : EscapeOptions.of(f.getEscapeOptions()));
		}

		else if (inputFormat instanceof AlternateValueFormat) {
			AlternateValueFormat f = (AlternateValueFormat) inputFormat;

			// Nested formats are converted by recursion, so either one may come back null. The
			// target constructor takes the formatting format before the default format, the
			// reverse of this local order.
			AbstractValueFormat defaultFormat = convertValueFormat(f.getDefaultFormat());
			AbstractValueFormat formattingFormat = convertValueFormat(f.getFormattingFormat());
			List<AbstractValueFormat> list = new ArrayList<>();
			// A null list of parsing alternatives becomes an empty list.
			if (f.getParsingAlternativeFormats() != null) {
				for (de.dorrevia.mtext.format.datamapping.AbstractValueFormat alternative : f.getParsingAlternativeFormats()) {
					list.add(convertValueFormat(alternative));
				}
			}
			return new de.dorrevia.mtext.tonic.data.format.AlternateValueFormat(Script.fromString(f.getScript()),
					formattingFormat, defaultFormat, list);
		}

		return null;
	}

	/**
	 * Converts the node, and its children unless skipped, into a parameter definition.
	 */
	public ParamDef convertToParamDef(DataModelNode node) {
		return convert(node, ParamDef.builder());
	}

	/**
	 * Converts the node, and its children unless skipped, into a data node definition.
	 */
	public DataNodeDef convertToDataNodeDef(DataModelNode node) {
		return convert(node, DataNodeDef.builder());
	}

	private <X extends AbstractDataNodeDef, B extends AbstractDataNodeDef.Builder<X, B>> X convert(DataModelNode node,
			B builder) {

		String metadataResourceName = node.getDataModel().getRealResourceName();
		if (metadataResourceName != null) {
			// The resolver reuses the ResourceLoaderContext already registered and targets the
			// document named by the data model's resource.
			ResourceLoaderContext resourceLoader = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
			DocumentName docName = DocumentName.fromResourceName(metadataResourceName);
			ContextRegistry.getInstance().push(LegacyTranslationResolver.class,
					new LegacyTranslationResolver(resourceLoader, docName));
		}

		// The pop in finally keeps the registry stack balanced even when conversion throws. Push
		// and pop hang on the same null check, so a model without a resource name leaves the
		// registry untouched.
		try {
			return convertDataModelNode(node, builder);
		} finally {
			if (metadataResourceName != null) {
				ContextRegistry.getInstance().pop(LegacyTranslationResolver.class);
			}
		}
	}

}
