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
 * Formats a report as plain text, one block per message group, with the most severe and then the
 * largest groups first.
 */
public class StandardValidationReportFormatter implements AFPValidationReportFormatter
{
	public enum GroupingPolicy
	{
		/** Messages are not grouped */
		DISABLED,
		/** Messages are grouped by severity, description, validation method and task */
		SAME_DESCRIPTION,
		/** Messages are grouped by severity, normalized description (ignoring parameter values), validation method and task */
		SAME_DESCRIPTION_IGNORE_VALUES;
	}

	/**
	 * reversed() applies to the whole chain: the highest severity number comes first, and within
	 * one severity the group with more messages comes first.
	 */
	private static final Comparator<List<AFPValidationMessage>> COMPARATOR = Comparator
			.<List<AFPValidationMessage>> comparingInt(m -> m.get(0).getSeverity().getNumber())
			.thenComparingInt(List::size)
			.reversed();
	private GroupingPolicy mGroupingPolicy;

	public StandardValidationReportFormatter(GroupingPolicy groupingPolicy)
	{
		mGroupingPolicy = groupingPolicy;
	}


	@Override
	public String buildReport(AFPValidationReport report, AFPValidationMessage.Severity minSeverity)
	{
		// Messages whose severity number is below that of minSeverity are left out of the report.
		Stream<AFPValidationMessage> filteredMessages = report.getMessages()
				.stream()
				.filter (m -> m.getSeverity().getNumber() >= minSeverity.getNumber());
		Collection<List<AFPValidationMessage>> groupedMessages;
		switch (mGroupingPolicy)
		{
			case DISABLED:
				// Each message becomes a group of one, so buildMessage handles every policy the
				// same way.
				groupedMessages = filteredMessages
						.map(Collections::singletonList)
						.collect(Collectors.toList());
				break;
			case SAME_DESCRIPTION:
			case SAME_DESCRIPTION_IGNORE_VALUES:
				// The grouping map gives no order of its own, so only COMPARATOR decides the
				// printed order.
				groupedMessages = filteredMessages
						.collect(Collectors.groupingBy(this::createClassifier))
						.values();
				break;
			default: throw new UnsupportedOperationException("Not implemented yet");
		}

		StringBuilder builder = new StringBuilder();
		groupedMessages.stream()
				.sorted(COMPARATOR)
				.forEach(messages -> buildMessage(builder, messages));
		// Every printed group appends at least its severity line, so an empty builder means no
		// message passed the filter.
		if 	(builder.length() == 0)
			builder.append("NO VALIDATION MESSAGES\n");

		return builder.toString();
	}


	/**
	 * Builds the grouping key from severity, description (normalized under
	 * SAME_DESCRIPTION_IGNORE_VALUES), validation method and task.
	 */
	private Object createClassifier(AFPValidationMessage m)
	{
		String s = m.getSeverity()
					+ (mGroupingPolicy == GroupingPolicy.SAME_DESCRIPTION_IGNORE_VALUES
							? normalizeDescription(m.getDescription())
							: m.getDescription())
					+ m.getValidationMethod()
					+ m.getValidationTask();
		return s;
	}


	/**
	 * Normalizes the description of the message by replacing parameter values sourrounded by single
	 * quote with something constant like <code>&lt;???></code>.<br/>
	 * A description like "Invalid value 'AFP'" will be converted to "Invalid value <???>"
	 * @param description
	 * 	The description
	 * @return
	 * 	Normalized description
	 */
	public static String normalizeDescription(String description)
	{
		// The match is non-greedy, so each quoted value is replaced on its own: "'a' and 'b'"
		// becomes "<???> and <???>". A lone quote with no partner stays unchanged.
		return description.replaceAll("'.*?'", "<???>");
	}


	/**
	 * Prints one group using its first message as the representative. Groups are never empty, so
	 * get(0) always has an element.
	 */
	private void buildMessage(StringBuilder builder, List<AFPValidationMessage> messages)
	{
		AFPValidationMessage first = messages.get(0);
		String description = first.getDescription();
		// Under SAME_DESCRIPTION_IGNORE_VALUES, a group whose descriptions are all equal keeps its
		// concrete values. Only mixed descriptions are shown normalized.
		if (isGroupedAndNormalized(messages))
		{
			description = normalizeDescription(description);
		}

		// Counts repeats per location. Locations A, A, B give A=2 and B=1.
		Map<String, Long> locations = messages
				.stream()
				.map(AFPValidationMessage::getLocation)
				.map(AFPPath::toString)
				// Here we use a LinkedHashMap in order to preserve the order for occurrences
				.collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));

		printMessage(builder, first, description, locations);
	}


	private void printMessage(StringBuilder builder, AFPValidationMessage representative, String description,
			Map<String, Long> locations)
	{
		builder.append(representative.getSeverity())
				.append('\n');
		builder.append("  Description: ");
		// Each line of a multi-line description is indented by four spaces under the label.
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
		builder.append("  Validation: ")
				.append(representative.getValidationTask().getName());
		// When there is no validation method, only the task name is printed.
		if (representative.getValidationMethod() != null)
		{
			builder.append("#")
					.append(representative.getValidationMethod().getName());
		}
		builder.append('\n');
		// Sum of all counts. For A=2, B=1 this is 3, printed as "Occurrences (3):" followed by "A
		// (2 times)" and "B".
		long occurrences = locations.values().stream().mapToLong(d -> d).sum();
		if (occurrences == 1)
		{
			// Single occurrence
			String location = locations.keySet().iterator().next();
			builder.append("  Occurrence: ").append(location).append("\n");
		}
		else
		{
			builder.append("  Occurrences (").append(occurrences).append("):\n");
			locations.forEach((key, value) ->
					{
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
	 * True only under SAME_DESCRIPTION_IGNORE_VALUES, for a group of more than one message, when
	 * at least two descriptions differ.
	 */
	private boolean isGroupedAndNormalized(List<AFPValidationMessage> messages)
	{
		// TODO: There is a possible improvement: find all parameter values and check the count of unique values. If
		// only one parameter has more than one value in all messages, then drop this parameter value from the
		// normalized description and add a hint to the user. Otherwise (if multiple parameters have multiple values)  
		// drop the entire normalized description (e.g. "more than one"). 
		// This may not work well anyway if there are multiple parameters and not always for all messages a parameter
		// value is present. For instance we have values a,b,c for p1 and 1,2 for p2, but there are only two
		// occurrences: p1=a,p2=1 and p1=b. In that case we don't know if p2=1 applies to p1=b or not. So we can't
		// conclude to the combined description "p1, p2" with the values a|b.
		if (mGroupingPolicy == GroupingPolicy.SAME_DESCRIPTION_IGNORE_VALUES && messages.size() > 1)
		{
			// if all descriptions are the same, then nothing to normalize
			Iterator<AFPValidationMessage> iterator = messages.iterator();
			AFPValidationMessage first = iterator.next();
			while (iterator.hasNext())
			{
				// Objects.equals lets null descriptions compare without failing.
				if (! Objects.equals(first.getDescription(), iterator.next().getDescription()))
				{
					return true;
				}
			}
		}
		return false;
	}

}
