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

/**
 * Helper class for pretty-printing the parser state.
 */
public class PCLDebugFormatter {

    private static final String INDENT = "    ";

    /**
     * A null filter turns filtering off, so the full state is printed.
     */
    private final Predicate<List<String>> mStateVariablesFilter;


    /**
     * Creates a new formatter instance.
     *
     * @param stateVariablesFilter A filter for handling the various state variables in the state dump. If the filter
     * returns true the variable in question (as a path in the state tree) is included in the state dump.
     */
    public PCLDebugFormatter(Predicate<List<String>> stateVariablesFilter) {
        mStateVariablesFilter = stateVariablesFilter;
    }


    /**
     * Prints the given triggering command and the current state of the parser.
     *
     * @param writer The writer to print to.
     * @param triggerDescription The triggering command.
     * @param state The current state of the parser.
     * @throws IOException Thrown on error.
     */
    public void print(final Writer writer, String triggerDescription, Map<String, Object> state) throws IOException {
        // Extract the information from sub objects into plain string maps for nice debugging
        state = PCLDebugUtils.extractPropertiesFromObjects(state);

        // Filter the state, if required
        if (mStateVariablesFilter != null) {
            // Filtering works in place but only touches the copy from
            // extractPropertiesFromObjects, which rebuilds every nested map and list. The caller's
            // state map is left as it was.
            PCLDebugUtils.filter(state, mStateVariablesFilter);
        }

        // Write the output
        writer.write(triggerDescription + " ");
        writeState(writer, state, "");
        writer.flush();
    }


    /**
     * Recursive printer. A map prints as a brace block with one entry per line, indented one
     * INDENT deeper per level; an empty map prints "{" and "}" only. Any other value prints on a
     * single line.
     */
    private void writeState(Writer writer, Object state, String currentIndent) throws IOException {
        if (state instanceof Map) {
            writer.write("{\n");

            @SuppressWarnings("unchecked")
            Map<Object, Object> stateMap = (Map<Object, Object>) state;
            for (Map.Entry<?, ?> entry : stateMap.entrySet()) {
                String k = entry.getKey().toString();
                Object v = entry.getValue();
                writer.write(currentIndent + INDENT + k + " = ");
                writeState(writer, v, currentIndent + INDENT);
            }

            writer.write(currentIndent + "}\n");
        } else {
            String objAsString = formatValue(state);
            // Re-indents values whose text spans several lines so every line after the first keeps
            // the current nesting level.
            writer.write(alignValueString(objAsString, currentIndent));
            writer.write('\n');
        }
    }


    /**
     * Formats the given value.
     *
     * @param obj The value to format.
     * @return The formatted value.
     */
    public static String formatValue(Object obj) {
        if (obj instanceof Double) {
            // Locale.US keeps '.' as the decimal separator whatever the default locale is. For
            // example, 1.5 prints as "1.5000".
            return String.format(Locale.US, "%.4f", obj);
        }

        if (obj instanceof Float) {
            return String.format(Locale.US, "%.4f", obj);
        }

        if (obj instanceof float[]) {
            float[] arr = (float[]) obj;
            return IntStream
                    .range(0, arr.length)
                    .mapToObj(i -> formatValue(arr[i]))
                    .collect(Collectors.joining(", ", "[", "]"));
        }

        if (obj instanceof Point2D) {
            Point2D point = (Point2D) obj;
            // The coordinates are formatted as Doubles, so a point (1, 2) prints as "[1.0000,
            // 2.0000]".
            return String.format("[%s, %s]", formatValue(point.getX()), formatValue(point.getY()));
        }

        if (obj instanceof Rectangle2D) {
            Rectangle2D rect = (Rectangle2D) obj;
            return String.format(
                    "[x=%s, y=%s, w=%s, h=%s]",
                    formatValue(rect.getX()),
                    formatValue(rect.getY()),
                    formatValue(rect.getWidth()),
                    formatValue(rect.getHeight()));
        }

        if (obj instanceof Color) {
            Color color = (Color) obj;
            if (color.getColorSpace() == PCLColorSpaceSRGB.INSTANCE) {
                // getRed() and friends return int, so they fall through to the plain toString
                // branch and print as whole numbers from 0 to 255.
                return String.format("SRGB [r=%s, g=%s, b=%s]", formatValue(color.getRed()), formatValue(color.getGreen()), formatValue(color.getBlue()));
            }

            if (color.getColorSpace() == PCLColorSpaceDeviceRGB.INSTANCE) {
                return String.format("Device RGB [r=%s, g=%s, b=%s]", formatValue(color.getRed()), formatValue(color.getGreen()), formatValue(color.getBlue()));
            }

            if (color.getColorSpace() == PCLColorSpaceDeviceCMY.INSTANCE) {
                // Components are floats that get scaled by 255 and truncated. For example, 0.5
                // becomes 127.
                float[] colorComponents = color.getColorComponents(null);
                return String.format("Device CMY [c=%s, m=%s, y=%s]",
                        formatValue((int) (colorComponents[0] * 255)),
                        formatValue((int) (colorComponents[1] * 255)),
                        formatValue((int) (colorComponents[2] * 255)));
            }

            // The colour space checks above compare identity with the singleton instances. Only
            // colours outside those spaces reach this equality test.
            if (color.equals(Color.BLACK)) {
                return "BLACK";
            }

            return Objects.toString(obj);
        }

        // Also handles null, which prints as "null".
        return Objects.toString(obj);
    }


    private String alignValueString(String string, String indent) {
        return string.replace("\n", "\n" + indent);
    }
}
