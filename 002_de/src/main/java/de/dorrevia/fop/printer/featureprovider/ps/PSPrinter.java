package de.dorrevia.fop.printer.featureprovider.ps;

import de.dorrevia.fop.render.UnsupportedValueException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The features of a printer as its PostScript printer description (PPD) gives them: each feature
 * that the PPD opens as a user interface keyword (*OpenUI / *JCLOpenUI ... *CloseUI) with its
 * options, in the order of the file.
 */
public class PSPrinter {

	private final String mName;

	private final Map<String, List<OptionKeyword>> mFeatures = new LinkedHashMap<String, List<OptionKeyword>>();

	/**
	 * Reads the PPD (ISO-8859-1, as PPD files are written) from the stream and closes it.
	 * @param name the PPD's name, for messages
	 */
	public PSPrinter(InputStream in, String name) throws PPDException {
		mName = name;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
			parse(reader);
		} catch (IOException e) {
			throw new PPDException("Cannot read the PPD file " + name + ": " + e.getMessage(), e);
		}
	}

	private void parse(BufferedReader reader) throws IOException, PPDException {
		String openFeature = null;
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("*") || line.startsWith("*%")) {
				continue;
			}
			int colon = line.indexOf(':');
			String key = colon < 0 ? line.trim() : line.substring(0, colon).trim();
			String value = colon < 0 ? "" : line.substring(colon + 1).trim();
			// an invocation in quotes may go on over several lines
			if (value.startsWith("\"")) {
				StringBuilder quoted = new StringBuilder(value.substring(1));
				while (quoted.indexOf("\"") < 0) {
					String next = reader.readLine();
					if (next == null) {
						throw new PPDException("Unterminated string in the PPD file " + mName + " at " + key);
					}
					quoted.append('\n').append(next);
				}
				value = quoted.substring(0, quoted.indexOf("\""));
			}
			int keySpace = key.indexOf(' ');
			String mainKeyword = keySpace < 0 ? key : key.substring(0, keySpace);
			if (mainKeyword.equals("*OpenUI") || mainKeyword.equals("*JCLOpenUI")) {
				// "*OpenUI *InputSlot/Paper Source: PickOne"
				String feature = line.substring(mainKeyword.length(), colon < 0 ? line.length() : colon).trim();
				feature = stripTranslation(feature);
				if (feature.startsWith("*")) {
					feature = feature.substring(1);
				}
				openFeature = feature;
				mFeatures.putIfAbsent(feature, new ArrayList<OptionKeyword>());
			} else if (key.equals("*CloseUI") || key.equals("*JCLCloseUI")) {
				openFeature = null;
			} else if (openFeature != null) {
				// "*InputSlot Tray1/Tray 1: "<</MediaPosition 0>> setpagedevice""
				int space = key.indexOf(' ');
				if (space > 0 && key.substring(1, space).equals(openFeature)) {
					String option = key.substring(space + 1).trim();
					int slash = option.indexOf('/');
					String data = slash < 0 ? option : option.substring(0, slash);
					String translation = slash < 0 ? "" : option.substring(slash + 1);
					mFeatures.get(openFeature).add(new OptionKeyword(data, translation, value));
				}
			}
		}
	}

	private static String stripTranslation(String keyword) {
		int slash = keyword.indexOf('/');
		return slash < 0 ? keyword : keyword.substring(0, slash);
	}

	/**
	 * The main keywords (without "*") of the features that the PPD offers.
	 */
	public String[] getSupportedFeatures() {
		return mFeatures.keySet().toArray(new String[0]);
	}

	/**
	 * The options of the feature, or null where the PPD has no such feature.
	 */
	public List<OptionKeyword> getFeatureOptionList(String feature) {
		return mFeatures.get(feature);
	}

	/**
	 * The option keywords of the feature, or null where the PPD has no such feature.
	 */
	public String[] getSupportedFeatureOptions(String feature) {
		List<OptionKeyword> options = mFeatures.get(feature);
		if (options == null) {
			return null;
		}
		String[] result = new String[options.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = options.get(i).getData();
		}
		return result;
	}

	/**
	 * The PostScript code that selects an option of a feature: the option's invocation from the
	 * PPD between the DSC feature comments, run so that a printer that fails on it goes on with
	 * the job.
	 * @throws UnsupportedValueException where the PPD has no such feature or no such option of it
	 */
	public String makeFeaturePSOutput(String feature, String option) throws UnsupportedValueException {
		List<OptionKeyword> options = mFeatures.get(feature);
		if (options == null) {
			throw new UnsupportedValueException("The PPD file " + mName + " has no feature '" + feature + "'.");
		}
		for (OptionKeyword keyword : options) {
			if (keyword.getData().equals(option)) {
				return "[{\n%%BeginFeature: *" + feature + " " + option + "\n" + keyword.getInvocation()
						+ "\n%%EndFeature\n} stopped cleartomark\n";
			}
		}
		throw new UnsupportedValueException("The PPD file " + mName + " has no option '" + option
				+ "' of the feature '" + feature + "'.");
	}
}
