package de.dorrevia.mtext.afpbox.validator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Concrete formatter for generating report as text.
 */
public class StandardValidationReportFormatter implements AFPValidationReportFormatter
{
    /**
     * Enumeration of the available grouping policies for the formatter. See the constants
     * for further details.
     *
     * @see #DISABLED
     * @see #SAME_DESCRIPTION
     * @see #SAME_DESCRIPTION_IGNORE_VALUES
     */
    public enum GroupingPolicy
    {
        /**
         * All messages are printed as they are. Only messages with the same severity are
         * grouped by severity (most relevant first). The order of the messages inside
         * the report does not have confirm with the order of occurrence or validation.
         */
        DISABLED,

        /**
         * All messages are grouped by severity and description (most relevant first).
         * The description has to be equal for multiple messages to get grouped together.
         * Single messages without a match are printed afterwards.
         */
        SAME_DESCRIPTION,

        /**
         * All messages are grouped by the same validation and message type (like in
         * {@link #SAME_DESCRIPTION}) but variable details after or in between of them
         * are ignored, for example a line number. Message like "something has failed
         * (something: 1)" and "something has failed (something: 2)" will get grouped
         * together. The number of occurrence in such a group is displayed accordingly.
         */
        SAME_DESCRIPTION_IGNORE_VALUES
    }

    /**
     * Groups are sorted by the severity number of their first message, then by group size.
     * reversed() applies to both keys, so the highest severity comes first and, within a severity,
     * the largest group.
     */
    private static final Comparator<List<AFPValidationMessage>> COMPARATOR = Comparator
            .comparingInt((List<AFPValidationMessage> m) -> m.get(0).getSeverity().getNumber())
            .thenComparingInt(List::size)
            .reversed();

    private GroupingPolicy mGroupingPolicy;

    /**
     * Creates a new validation report generator.
     *
     * @param groupingPolicy Defines how for compact output similar or equal message are
     *      aggregated.
     * @see GroupingPolicy
     */
    public StandardValidationReportFormatter(GroupingPolicy groupingPolicy)
    {
        mGroupingPolicy = groupingPolicy;
    }

    @Override
    public String buildReport(AFPValidationReport report, AFPValidationMessage.Severity minSeverity)
    {
        // Messages below minSeverity by number are dropped before grouping, so they never count
        // towards a group's size.
        Stream<AFPValidationMessage> filteredMessages = report.getMessages()
                .stream()
                .filter(m -> m.getSeverity().getNumber() >= minSeverity.getNumber());

        Collection<List<AFPValidationMessage>> groupedMessages;

        switch (mGroupingPolicy)
        {
            case DISABLED -> {
                // Each message becomes its own one-element list, so both policies feed the same
                // sorting and printing code.
                groupedMessages = filteredMessages
                        .map(Collections::singletonList)
                        .collect(Collectors.toList());
            }

            // groupingBy gives no order among groups; the sort below defines the output order.
            case SAME_DESCRIPTION, SAME_DESCRIPTION_IGNORE_VALUES ->
                groupedMessages = filteredMessages
                        .collect(Collectors.groupingBy(this::createClassifier))
                        .values();

            default -> throw new UnsupportedOperationException("Not implemented yet");
        }

        StringBuilder builder = new StringBuilder();
        groupedMessages.stream().sorted(COMPARATOR).forEach(messages -> buildMessage(builder, messages));

        // Empty only when no message passes the severity filter.
        if (builder.length() == 0)
        {
            builder.append("NO VALIDATION MESSAGES\n");
        }

        return builder.toString();
    }

    /**
     * Severity, description, validation method and task together form the grouping key. Under
     * SAME_DESCRIPTION_IGNORE_VALUES the description is normalized first, so "failed ('1')" and
     * "failed ('2')" fall into one group.
     */
    private Object createClassifier(AFPValidationMessage m)
    {
        // the validation method has to be added to the classifier (for each message type)
        // to prevent merging after normalization because only why multiple methods lead to
        // the same validation message does not mean that there is a general relation
        // between the methods and may be just accidental.
        String s = m.getSeverity()
                + (mGroupingPolicy == GroupingPolicy.SAME_DESCRIPTION_IGNORE_VALUES
                    ? normalizeDescription(m.getDescription()) : m.getDescription())
                + m.getValidationMethod()
                + m.getValidationTask();

        return s;
    }

    /**
     * Internal method to normalize validation message descriptions breach values.
     * In general all occurrences of <code>'uk8m235.abc'</code> are substituted
     * by <code>&lt;???&gt;</code>.
     *
     * @param description The (message) description to normalize.
     * @return The normalized description.
     */
    public static String normalizeDescription(String description)
    {
        // The reluctant .*? replaces each quoted span separately: "x 'a' y 'b'" becomes "x <???> y
        // <???>". Since . does not match line breaks, a quote opened on one line and closed on
        // another is left unchanged.
        return description.replaceAll("'.*?'", "<???>");
    }

    private void buildMessage(StringBuilder builder, List<AFPValidationMessage> messages)
    {
        AFPValidationMessage first = messages.get(0);
        String description = first.getDescription();

        // Only a group whose descriptions actually differ shows the normalized text. A group of
        // identical descriptions keeps the original text.
        if (isGroupedAndNormalized(messages))
        {
            description = normalizeDescription(description);
        }

        // LinkedHashMap keeps locations in first-seen order and counts duplicates, so a repeated
        // location prints once with its count.
        Map<String, Long> locations = messages.stream()
                .map(AFPValidationMessage::getLocation)
                .map(AFPPath::toString)
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));

        printMessage(builder, first, description, locations);
    }

    private void printMessage(StringBuilder builder, AFPValidationMessage representative,
                              String description, Map<String, Long> locations) {
        builder.append(representative.getSeverity()).append('\n');
        builder.append("  Description: ");

        // A multi-line description starts on a new line, and every line is indented four spaces so
        // it stays under the header.
        if (description.contains("\n"))
        {
            builder.append("\n");
            builder.append("    ");
            builder.append(description.replace("\n", "\n    "));
        }
        else
        {
            builder.append(description);
        }

        builder.append('\n');
        builder.append("  Validation: ").append(representative.getValidationTask().getName());

        if (representative.getValidationMethod() != null)
        {
            builder.append("#").append(representative.getValidationMethod().getName());
        }

        builder.append('\n');

        long occurrences = locations.values().stream().mapToLong(d -> d).sum();

        // A single occurrence prints on one line without a count.
        if (occurrences == 1L)
        {
            String location = locations.keySet().iterator().next();
            builder.append("  Occurrence: ").append(location).append("\n");
        }
        else
        {
            builder.append("  Occurrences (").append(occurrences).append("):\n");

            locations.forEach((key, value) -> {
                builder.append("    ").append(key);

                if (value > 1)
                {
                    builder.append(" (").append(value).append(" times)");
                }

                builder.append('\n');
            });
        }
    }

    /**
     * True only under SAME_DESCRIPTION_IGNORE_VALUES, with at least two messages, when some
     * description differs from the first.
     */
    private boolean isGroupedAndNormalized(List<AFPValidationMessage> messages)
    {
        // values are only normalized and used for the report when the policy is enabled
        // and more than one message has to be present for this
        if (mGroupingPolicy == GroupingPolicy.SAME_DESCRIPTION_IGNORE_VALUES && messages.size() > 1)
        {
            // message descriptions have to have differences to make sure group was built
            // by normalization. If not the group was built by the default policy
            Iterator<AFPValidationMessage> iterator = messages.iterator();
            AFPValidationMessage first = iterator.next();

            while (iterator.hasNext())
            {
                if (!Objects.equals(first.getDescription(), iterator.next().getDescription()))
                {
                    return true;
                }
            }
        }

        return false;
    }
}
