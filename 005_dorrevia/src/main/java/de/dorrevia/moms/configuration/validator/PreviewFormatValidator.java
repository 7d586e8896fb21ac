/*
 * Validates the preview formats of a configuration and records each problem as an
 * InvalidConfigurationInfo in the collection passed to the constructor, so all validation runs as
 * a side effect of construction. Input types are checked first: each must be set and must be
 * unique, ignoring case. Only if that passes are the outputs of every format checked for a file
 * name extension, a destination name and a format name that is unique within that format. A
 * missing or empty format list yields a single warning, and an exception thrown during validation
 * is turned into one error that carries its text.
 */
package de.dorrevia.moms.configuration.validator;

import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.PreviewFormat;
import de.dorrevia.moms.configuration.model.PreviewFormatOutput;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Der PreviewFormatValidator überprüft, ob angegebene PreviewFormats zulässig sind.
 */

public class PreviewFormatValidator implements Serializable {

	private static final long serialVersionUID = 1L;

	private static String ELEMENT_PREVIEW_FORMAT_OUTPUT = "PreviewFormatOutput";
	private static String ATTR_INPUT_TYPE = "inputType";
	private static String ATTR_FILE_NAME_EXT = "fileNameExtension";
	private static String ATTR_FORMAT_NAME = "formatName";
	private static String ATTR_DESTINATION_NAME = "destinationName";

	/**
	 * Transient fields are not serialized; they are used only by the private checks, which run
	 * from the constructor.
	 */
	private transient Configuration configuration;

	private transient Collection<InvalidConfigurationInfo> invalidConfigurationInfos;

	private transient NodeResolver nodeResolver;

	/**
	 * Starts empty and is replaced by the configuration's list in validatePreviewFormats, so both
	 * check methods must run after that assignment.
	 */
	private transient List<PreviewFormat> listOfPreviewFormats = new ArrayList<PreviewFormat>();

	/**
	 * Konstruktor
	 */
	public PreviewFormatValidator(Configuration _configuration,
			Collection<InvalidConfigurationInfo> _invalidConfigurationInfos, NodeResolver _nodeResolver) {

		this.configuration = _configuration;
		this.invalidConfigurationInfos = _invalidConfigurationInfos;
		this.nodeResolver = _nodeResolver;
		// An exception from getPreviewFormats, or from calling size on a null list, counts as no
		// formats, so the constructor reports the warning instead of failing.
		boolean existListOfPreviewFormats = false;
		try {
			if (_configuration.getPreviewFormats().size() > 0) {
				existListOfPreviewFormats = true;
			} else {
				existListOfPreviewFormats = false;
			}
		} catch (Exception e) {
			existListOfPreviewFormats = false;
		}

		// Any exception thrown while validating, including one from nodeResolver, becomes a single
		// ERROR; infos added before the failure stay in the collection.
		try {
			if (existListOfPreviewFormats) {
				this.validatePreviewFormats();
			} else {
				invalidConfigurationInfos
						.add(new InvalidConfigurationInfo(
								null,
								InvalidConfigurationInfo.Severity.WARNING,
								Messages.getString("PreviewFormatValidator.warningNoPreviewFormatsDefined"),
								this.nodeResolver.resolveNode(this.configuration, null)));
			}
		} catch (Exception e) {
			invalidConfigurationInfos
					.add(new InvalidConfigurationInfo(
							null,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("PreviewFormatValidator.errorValidationNotPossible"), e.toString()),
							this.nodeResolver.resolveNode(this.configuration, null)));
		}
	}

	/**
	 * Validierung der PreviewFormate
	 */
	private void validatePreviewFormats() {
		this.listOfPreviewFormats = this.configuration.getPreviewFormats();
		// Output checks are skipped when the input-type check fails, so a configuration with a
		// duplicate or missing input type reports only input-type errors.
		boolean state = this.checkUniquenessOfInputTypes();
		if (state) {
			this.checkUniquenessOfPreviewFormatOutputs();
		}
	}

	/**
	 * Prüft Eindeutigkeit der FormatNames sowie das Angeben von FileNameExtensions und DestinationNames.
	 */
	private void checkUniquenessOfPreviewFormatOutputs() {
		PreviewFormat loopPreviewFormat = null;
		String loopPreviewFormateInputType = null;
		List<PreviewFormatOutput> loopListOfPreviewFormatOutput = null;
		PreviewFormatOutput loopPreviewFormatOutput = null;
		String loopFileNameExtension = null;
		String loopDestinationName = null;
		String loopFormatName = null;
		boolean validatePreviewFormatsOutput = false;

		for (int i = 0; i < this.listOfPreviewFormats.size(); i++) {
			loopPreviewFormat = this.listOfPreviewFormats.get(i);
			loopPreviewFormateInputType = loopPreviewFormat.getTypeInput();

			// A null or throwing output list is treated like an empty one, and the format gets the
			// "no outputs" error further down.
			try {
				if (loopPreviewFormat.getPreviewFormatsOutput().size() > 0) {
					validatePreviewFormatsOutput = true;
				} else {
					validatePreviewFormatsOutput = false;
				}
			} catch (Exception e) {
				validatePreviewFormatsOutput = false;
			}

			if (validatePreviewFormatsOutput) {
				loopListOfPreviewFormatOutput = loopPreviewFormat.getPreviewFormatsOutput();
				// Format names are collected per preview format, so the same name may appear in
				// two different formats, while "Pdf" and "PDF" within one format collide.
				List<String> listFormatNamesUC = new ArrayList<String>();
				loopPreviewFormatOutput = null;
				loopFileNameExtension = null;
				loopDestinationName = null;

				for (int j = 0; j < loopListOfPreviewFormatOutput.size(); j++) {
					loopPreviewFormatOutput = loopListOfPreviewFormatOutput.get(j);
					loopFileNameExtension = loopPreviewFormatOutput.getFileNameExtension();
					loopDestinationName = loopPreviewFormatOutput.getDestinationName();
					loopFormatName = loopPreviewFormatOutput.getFormatName();

					// The extension, format name and destination checks are independent, so one
					// output can produce up to three errors.
					if (loopFileNameExtension == null || loopFileNameExtension.equals("")) {
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								null,
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(
										Messages.getString("PreviewFormatValidator.FileName.notSetFileNameExt"), loopPreviewFormateInputType),
								this.nodeResolver.resolveNode(loopPreviewFormatOutput, ATTR_FILE_NAME_EXT)));
					}

					if (loopFormatName != null && !loopFormatName.equals("")) {
						String ucFormatName = loopFormatName.toUpperCase();
						if (listFormatNamesUC.contains(ucFormatName)) {
							this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
									null,
									InvalidConfigurationInfo.Severity.ERROR,
									MessageFormat.format(Messages.getString("PreviewFormatValidator.FormatName.duplicatedFormatName"),
											loopPreviewFormateInputType, loopFormatName),
									this.nodeResolver.resolveNode(loopPreviewFormatOutput, ATTR_FORMAT_NAME)));
						} else {
							listFormatNamesUC.add(ucFormatName);
						}
					} else {
						// The message identifies the output by its file name extension, which may
						// itself be null or empty at this point.
						this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
								null,
								InvalidConfigurationInfo.Severity.ERROR,
								MessageFormat.format(Messages.getString("PreviewFormatValidator.FormatName.notSetFormatName"),
										loopPreviewFormateInputType, loopFileNameExtension),
								this.nodeResolver.resolveNode(loopPreviewFormatOutput, ATTR_FORMAT_NAME)));
					}
					if (loopDestinationName == null || loopDestinationName.equals("")) {
						this.invalidConfigurationInfos
								.add(new InvalidConfigurationInfo(
										null,
										InvalidConfigurationInfo.Severity.ERROR,
										MessageFormat.format(Messages.getString("PreviewFormatValidator.DestName.notSetDestName"),
												loopPreviewFormateInputType, loopFileNameExtension),
										this.nodeResolver.resolveNode(loopPreviewFormatOutput, ATTR_DESTINATION_NAME)));
					}
				}
			} else {
				// Resolved with the PreviewFormatOutput element name, because the format has no
				// output node to point to.
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null,
						InvalidConfigurationInfo.Severity.ERROR,
						MessageFormat.format(Messages.getString("PreviewFormatValidator.notSetPreviewFormatOutputs"), loopPreviewFormateInputType),
						this.nodeResolver.resolveNode(loopPreviewFormat, ELEMENT_PREVIEW_FORMAT_OUTPUT)));
			}

		}
	}

	/**
	 * Prüft Eindeutigkeit der InputTypes bzw das Angeben von InputTypes.
	 * 
	 * @return Statusnachricht (true=korrekt (keine doppelten oder fehlenden InputTypes zu finden), false=doppelte oder fehlende InputTypes gefunden)
	 */
	private boolean checkUniquenessOfInputTypes() {
		PreviewFormat loopPreviewFormat = null;
		String loopPreviewFormateInputType = null;
		Map<String, PreviewFormat> localMapOfInputTypesAndPreviewFormats = new HashMap<String, PreviewFormat>();

		for (int i = 0; i < this.listOfPreviewFormats.size(); i++) {
			loopPreviewFormat = this.listOfPreviewFormats.get(i);
			loopPreviewFormateInputType = loopPreviewFormat.getTypeInput();
			// Keys are upper-cased, so "pdf" and "PDF" count as duplicates; the first format keeps
			// the map entry and each later one gets an error at its inputType attribute.
			if (loopPreviewFormateInputType != null && !loopPreviewFormateInputType.equals("")) {
				if (!localMapOfInputTypesAndPreviewFormats.containsKey(loopPreviewFormateInputType.toUpperCase())) {
					localMapOfInputTypesAndPreviewFormats.put(loopPreviewFormateInputType.toUpperCase(),
							this.listOfPreviewFormats.get(i));
				} else {
					this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
							null,
							InvalidConfigurationInfo.Severity.ERROR,
							MessageFormat.format(Messages.getString("PreviewFormatValidator.duplicatedInputType"), loopPreviewFormateInputType),
							this.nodeResolver.resolveNode(loopPreviewFormat, ATTR_INPUT_TYPE)));
				}
			} else {
				this.invalidConfigurationInfos.add(new InvalidConfigurationInfo(
						null,
						InvalidConfigurationInfo.Severity.ERROR,
						Messages.getString("PreviewFormatValidator.notSetInputType"),
						this.nodeResolver.resolveNode(loopPreviewFormat, ATTR_INPUT_TYPE)));
			}

		}
		// The map holds one entry per distinct non-empty input type, so the sizes match only when
		// no type is missing or repeated. For example, the types "pdf", "PDF" and an empty one
		// give a list size of 3 and a map size of 1, so the method returns false.
		if (this.listOfPreviewFormats.size() != localMapOfInputTypesAndPreviewFormats.size()) {
			return false;
		} else {
			return true;
		}
	}

}
