/*
 * Writes a handler's state map as indented, human-readable text after a trigger description. print
 * first turns nested objects into plain maps through PCLDebugUtils, then prunes them with the
 * optional path filter, then writes the tree recursively with writeState. Leaf values are rendered
 * by formatValue, which prints numbers with four decimals and labels colors by their color space.
 * The writer is flushed after each call.
 */
package de.dorrevia.mtext.pclbox.tools.debug;

import de.dorrevia.mtext.pclbox.paint.color.PCLColorSpaceDeviceCMY;
import de.dorrevia.mtext.pclbox.paint.color.PCLColorSpaceDeviceRGB;
import de.dorrevia.mtext.pclbox.paint.color.PCLColorSpaceSRGB;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PCLDebugFormatter {

	private static final String INDENT = "    ";


	/**
	 * Receives the key path of each leaf, for example ["pageLayout", "orientation"]; null turns
	 * filtering off.
	 */
	private final Predicate<List<String>> mStateVariablesFilter;


	public PCLDebugFormatter(Predicate<List<String>> stateVariablesFilter) {
		mStateVariablesFilter = stateVariablesFilter;
	}


	public void print(Writer writer, String triggerDescription, Map<String, Object> state) throws IOException {
		// Works on a rebuilt tree of new maps, so pruning never touches the caller's map, and
		// writeState only meets maps and leaves.
		state = PCLDebugUtils.extractPropertiesFromObjects(state);

		if (mStateVariablesFilter != null) {
			PCLDebugUtils.filter(state, mStateVariablesFilter);
		}

		writer.write(triggerDescription + " ");
		writeState(writer, state, "");
		writer.flush();
	}

	private void writeState(Writer writer, Object state, String currentIndent) throws IOException {
		// Trace: {a={b=1.5}} is written as "{\n    a = {\n        b = 1.5000\n    }\n}\n", with
		// each level indented four more spaces.
		if (state instanceof Map) {
			writer.write("{\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) state).entrySet()) {
				String k = entry.getKey().toString();
				Object v = entry.getValue();
				writer.write(currentIndent + INDENT + k + " = ");
				writeState(writer, v, currentIndent + INDENT);
			}
			writer.write(currentIndent + "}\n");
		} else {
			String objAsString = formatValue(state);
			// A multi-line leaf keeps its continuation lines under the current indent.
			writer.write(alignValueString(objAsString, currentIndent));
			writer.write('\n');
		}
	}

	public static String formatValue(Object obj) {
		// The US locale forces a dot as the decimal separator, whatever the default locale is; for
		// example 0.5 becomes "0.5000".
		if (obj instanceof Double) {
			return String.format(Locale.US, "%.4f", obj);
		} else if (obj instanceof Float) {
			return String.format(Locale.US, "%.4f", obj);
		} else if (obj instanceof float[]) {
			float[] arr = (float[]) obj;
			// Each element is boxed to Float and goes through the Float branch, so {1, 2} prints
			// as "[1.0000, 2.0000]".
			return IntStream.range(0, arr.length).mapToObj(i -> formatValue(arr[i])).collect(Collectors.joining(", ", "[", "]"));
		} else if (obj instanceof Point2D) {
			Point2D point = (Point2D) obj;
			return String.format("[%s, %s]", formatValue(point.getX()), formatValue(point.getY()));
		} else if (obj instanceof Rectangle2D) {
			Rectangle2D rect = (Rectangle2D) obj;
			return String.format("[x=%s, y=%s, w=%s, h=%s]",
					formatValue(rect.getX()), formatValue(rect.getY()),
					formatValue(rect.getWidth()), formatValue(rect.getHeight()));
		} else if (obj instanceof Color) {
			Color color = (Color) obj;
			// Color spaces are compared by identity with the package's singleton instances.
			if (color.getColorSpace() == PCLColorSpaceSRGB.INSTANCE) {
				// getRed and the other component getters return ints, which fall through to
				// Objects.toString, so the channels print as plain 0–255 integers.
				return String.format("SRGB [r=%s, g=%s, b=%s]",
						formatValue(color.getRed()), formatValue(color.getGreen()), formatValue(color.getBlue()));
			} else if (color.getColorSpace() == PCLColorSpaceDeviceRGB.INSTANCE) {
				return String.format("Device RGB [r=%s, g=%s, b=%s]",
						formatValue(color.getRed()), formatValue(color.getGreen()), formatValue(color.getBlue()));
			} else if (color.getColorSpace() == PCLColorSpaceDeviceCMY.INSTANCE) {
				// CMY components are scaled to 0–255 and truncated toward zero; for example 0.5
				// gives 127.
				float[] colorComponents = color.getColorComponents(null);
				return String.format("Device CMY [c=%s, m=%s, y=%s]",
						formatValue((int) (colorComponents[0] * 255)),
						formatValue((int) (colorComponents[1] * 255)),
						formatValue((int) (colorComponents[2] * 255)));
			} else if (color.equals(Color.BLACK)) {
				return "BLACK";
			} else {
				return Objects.toString(obj);
			}
		} else {
			return Objects.toString(obj);
		}
	}

	private String alignValueString(String string, String indent) {
		// Puts the indent after every line break inside the string.
		return string.replace("\n", "\n" + indent);
	}

}
