package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.MimeTypeMapping;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Validator which performs some checks for the mime type mappings:
 * <ul>
 * <li>If both, extension and mime-type, are set</li>
 * <li>If the mime-typ has a valid format (type/subtype)</li>
 * </ul>
 * </p>
 *
 */
class MimeTypeMappingValidator {
	private final static String XML_ATTR_NAME_EXTENSION = "extension";
	private final static String XML_ATTR_NAME_MIMETYPE = "mimeType";

	MimeTypeMappingValidator()
	{
	}

	/**
	 * Validates all mime type mappings found in the configuration.
	 *
	 * @param invalidConfigurationInfos the list where errors are added
	 * @param configuration the configuration object to validate
	 * @param nodeResolver the node resolver used to determine the nodes which
	 *        correspon to the invalid elements
	 */
	void validateMimeTypeMappings(
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos,
		Configuration configuration, NodeResolver nodeResolver)
	{
		List<MimeTypeMapping> mimeTypeMappings = configuration.getMimeTypeMappings();
		// A null or empty list yields no messages.
		if (mimeTypeMappings == null || mimeTypeMappings.size() == 0) {
			return;
		}
		// Extensions are compared case-insensitively, so "PDF" and "pdf" are the same key.
		Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (MimeTypeMapping mimeTypeMapping: mimeTypeMappings) {
			validateMimeTypeMapping(invalidConfigurationInfos, mimeTypeMapping, nodeResolver);
			// Mappings missing a field were already reported above and cannot take part in the
			// conflict check. Blank but non-null values still do.
			if (mimeTypeMapping.getExtension() == null ||
				mimeTypeMapping.getMimeType() == null)
			{
				continue;
			}
			// put returns the type stored before and keeps the newest. For a->x, a->y, a->x, the
			// second entry is reported against x and the third against y.
			String test = map.put(mimeTypeMapping.getExtension().toLowerCase(),
				mimeTypeMapping.getMimeType());
			// Repeating an extension with the same type, ignoring case, is not an error.
			if (test != null && !test.equalsIgnoreCase(mimeTypeMapping.getMimeType())) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("MimeTypeMappingValidator.duplicateKey"),
						mimeTypeMapping.getExtension(), test),
					nodeResolver.resolveNode(mimeTypeMapping, XML_ATTR_NAME_EXTENSION)));
			}
		}
    }

	/**
	 * Validates a single mime type mapping.
	 *
	 * @param invalidConfigurationInfos the list where errors are added
	 * @param mimeTypeMapping the mapping to validate
	 * @param nodeResolver the node resolver used to determine the nodes which
	 *        correspon to the invalid elements
	 */
	private void validateMimeTypeMapping(
		Collection<InvalidConfigurationInfo> invalidConfigurationInfos, MimeTypeMapping mimeTypeMapping,
		NodeResolver nodeResolver)
	{
		String extension = mimeTypeMapping.getExtension();
		String type = mimeTypeMapping.getMimeType();
		// Trimmed, so an extension made only of spaces is rejected.
		if (extension == null || extension.trim().length() == 0) {
			// 'extension' must not be null or empty
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("MimeTypeValidator.extensionNotSet"),
				nodeResolver.resolveNode(mimeTypeMapping, XML_ATTR_NAME_EXTENSION)));
		}
		if (type == null || type.trim().length() == 0) {
			// 'mimeType' must not be null or empty
			invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
				InvalidConfigurationInfo.Severity.ERROR,
				Messages.getString("MimeTypeValidator.mimeTypeNotSet"),
				nodeResolver.resolveNode(mimeTypeMapping, XML_ATTR_NAME_MIMETYPE)));
		} else {
			// Check if "type" and "subtype" are non-empty
			int pos = type.indexOf("/");
			// Returning here keeps the substring calls below from running with -1.
			if (pos == -1) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("MimeTypeValidator.invalidMimeFormat"), type),
					nodeResolver.resolveNode(mimeTypeMapping, XML_ATTR_NAME_MIMETYPE)));
				return;
			}
			// The split is at the first slash only. "text/plain/x" passes with subtype "plain/x",
			// while "text/" or " /html" fail. The lowercased main type is only tested for
			// emptiness.
			String mainTypeLC = type.substring(0, pos).trim().toLowerCase();
			String subType = type.substring(pos + 1).trim();
			if (mainTypeLC.isEmpty() || subType.isEmpty()) {
				invalidConfigurationInfos.add(new InvalidConfigurationInfo(null,
					InvalidConfigurationInfo.Severity.ERROR,
					MessageFormat.format(Messages.getString("MimeTypeValidator.invalidMimeFormat"), type),
					nodeResolver.resolveNode(mimeTypeMapping, XML_ATTR_NAME_MIMETYPE)));
			}
		}
    }
}
