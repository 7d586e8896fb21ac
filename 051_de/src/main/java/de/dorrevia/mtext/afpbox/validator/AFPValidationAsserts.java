package de.dorrevia.mtext.afpbox.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Asserts for the validation API for use in JUnit tests. This class offers various
 * assertions for the validation API. The default assertion method is
 * {@link #assertValidationPassed(AFPValidationReport)} that verifies that a validation report
 * does not contain any messages above the default threshold
 * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#WARNING}. This threshold
 * is adjustable by using the assertion method
 * {@link #assertValidationPassed(AFPValidationReport, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)}.
 *
 * In addition a report can be checked to only contain messages that match specific criteria,
 * the predicates defined by {@link MessagePredicate} are used for this purpose. They can be
 * created via factory methods, for example {@link #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)}
 * creates a new predicate with the count 1 that includes both the severity and the pattern to
 * search for.
 *
 * @see #assertValidationPassed(AFPValidationReport)
 * @see #assertValidationPassed(AFPValidationReport, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
 * @see #assertContainsOnly(AFPValidationReport, MessagePredicate...)
 */
public class AFPValidationAsserts
{
    /**
     * No instances; the class only offers static assertions and predicate factories.
     */
    private AFPValidationAsserts()
    {
    }

    /**
     * Asserts that a {@link AFPValidationReport} passes a predefined minimum {@link AFPValidationMessage.Severity}.
     * If any messages with a severity equal or higher are found an {@link AssertionError} is thrown
     * (convertible to an JUnit error). The message of this error contains a full normalized listing
     * of all messages of the report (no matter what severity).
     *
     * @param report The report to validate.
     * @param minSeverity The minimum severity.
     * @throws AssertionError If any message has a matching or higher severity.
     */
    public static void assertValidationPassed(AFPValidationReport report, AFPValidationMessage.Severity minSeverity)
    {
        if (!report.passes(minSeverity))
        {
            // The whole report goes into the error text, not just the offending messages, so a
            // failing test shows every message.
            throw new AssertionError(buildReport(report));
        }
    }

    /**
     * Asserts that a {@link AFPValidationReport} passes a predefined minimum {@link AFPValidationMessage.Severity}
     * that defaults to {@link AFPValidationMessage.Severity#WARNING}.
     *
     * @param report The report to validate.
     * @throws AssertionError If any message has a matching or higher severity.
     * @see #assertValidationPassed(AFPValidationReport, AFPValidationMessage.Severity)
     */
    public static void assertValidationPassed(AFPValidationReport report)
    {
        // Per the contract above, only messages at WARNING or above make this assertion fail.
        assertValidationPassed(report, AFPValidationMessage.Severity.WARNING);
    }

    /**
     * Asserts that a {@link AFPValidationReport} contains only messages that match predicates
     * defined by the passed parameter <code>predicates</code>. For each predicate the remaining
     * messages are iterated to find matches defined by
     * {@link MessagePredicate#test(AFPValidationMessage)}. A maximum amount of matches can
     * be defined by {@link MessagePredicate#getCount()}.
     * When a matching message is found it is removed from the remaining messages and
     * the actual count is incremented (stored separately from the predicate itself). When all
     * messages and predicates are processed the following conditions have to hold:
     * <ul>
     *     <li>There have to be no messages left</li>
     *     <li>All predicates have to fulfill their limitation, in other words, the amount of
     *      corresponding messages has to be equal to the value of
     *      {@link MessagePredicate#getCount()}.</li>
     * </ul>
     * <p>
     * If any condition does not hold an {@link AssertionError} is thrown (convertible to an JUnit error).
     * The message of this error is a detailed explanation of non-matching messages / predicates,
     * followed by a full normalized listing of all messages of the report (no matter what
     * severity).
     * <p>
     * The assertion is mainly useful when a number of similar / equal messages should be validated
     * because a combination of other assertions will not work properly in these cases.
     *
     * @param report The report to validate.
     * @param predicates The array of predicates to check.
     * @throws AssertionError If the report contains messages that does not match any of the
     *      predicates or if any predicate is not satisfied.
     *
     * @see #assertContainsOnly(AFPValidationReport, MessagePredicate...)
     */
    @SuppressWarnings("Java8CollectionRemoveIf")
    public static void assertContainsOnly(AFPValidationReport report, MessagePredicate... predicates)
    {
        // Copy so that matched messages can be removed without touching the report's own list.
        // Each message can be consumed by at most one predicate.
        List<AFPValidationMessage> remaining = new ArrayList<>(report.getMessages());
        List<MessagePredicate> notMatched = new ArrayList<>();

        // Predicates are applied in the given order and take messages greedily. A broad predicate
        // listed before a narrower one can take messages the narrower one needed. For example,
        // with two messages "fail 'x'" and "fail 'y'", messages("fail", ERROR, 2) listed before
        // errorMessage("fail 'x'") takes both, and the second predicate is reported as unmatched.
        for (MessagePredicate predicate : predicates)
        {
            int matches = 0;

            // Iterate over a snapshot because remaining is changed inside the loop. Removing from
            // the list being iterated would throw ConcurrentModificationException.
            for (AFPValidationMessage message : new ArrayList<>(remaining))
            {
                // Stop once the predicate's count is reached, so surplus matching messages stay in
                // remaining and fail the first check below. With a count of 0 the loop ends at
                // once: the predicate consumes nothing and is never reported as unmatched.
                if (matches == predicate.getCount())
                {
                    break;
                }

                if (predicate.test(message))
                {
                    // remove(Object) drops the first element equal to message.
                    remaining.remove(message);
                    matches++;
                }
            }

            // Fewer matches than the count means the predicate is not satisfied. More matches are
            // impossible because of the break above.
            if (matches < predicate.getCount())
            {
                notMatched.add(predicate);
            }
        }

        // Leftover messages are checked before unmet predicates, so when both happen only the
        // leftover list appears in the error.
        if (!remaining.isEmpty())
        {
            String list = remaining.stream()
                    .map(p -> "    " + p.toString())
                    .collect(Collectors.joining("\n"));
            String message = String.format("Validation report contains one or more messages that does not " +
                    "match any of the predicates:\n%s\n\n%s", list, buildReport(report));
            throw new AssertionError(message);
        }

        if (!notMatched.isEmpty())
        {
            String list = notMatched.stream()
                    .map(p -> "    " + p.toString())
                    .collect(Collectors.joining("\n"));
            String message = String.format("Validation report does not contain message(s) to match " +
                    "the following predicates:\n%s\n\n%s", list, buildReport(report));
            throw new AssertionError(message);
        }
    }

    /**
     * Creates a predicate that defines the expected amount of messages
     * that represent a certain {@link AFPValidationMessage.Severity} and a
     * description that contains a distinct string or pattern. If the passed pattern
     * is not a regular expression it has to be escaped.
     *
     * @param findPattern The string or pattern a message has to contain to be
     *      identified.
     * @param severity The expected severity a qualifying message has to have.
     * @param count The maximum amount of qualifying messages.
     * @return The created predicate.
     */
    public static MessagePredicate messages(String findPattern, AFPValidationMessage.Severity severity, int count)
    {
        // Compiled once per predicate. An invalid regular expression therefore fails here with
        // PatternSyntaxException when the predicate is created, not when the assertion runs.
        Pattern compiledFindPattern = Pattern.compile(findPattern);

        return new MessagePredicate()
        {
            @Override
            public int getCount()
            {
                return count;
            }

            @Override
            public boolean test(AFPValidationMessage message)
            {
                // find() matches anywhere in the description, so the pattern need not cover the
                // whole text. Anchor it with ^ and $ for a full match.
                if (compiledFindPattern.matcher(message.getDescription()).find())
                {
                    // The severity must be exactly equal; a higher severity does not match.
                    return message.getSeverity() == severity;
                }
                return false;
            }

            @Override
            public String toString()
            {
                // Shows the pattern string as the caller passed it.
                return String.format("MessagePredicate[pattern: '%s', severity: %s, count: %d]",
                        findPattern, severity, count);
            }
        };
    }

    /**
     * Creates and returns a predicate that makes sure that exactly one message with a
     * description that contains the passed pattern is present and has a severity equal
     * to <code>severity</code>.
     * <p>
     * This method can be used to create simple predicates ...
     * <pre>{@code
     * assertContainsOnly(report, message("needle", ERROR));
     * }</pre>
     * <p>
     * For more sophisticated predicates when not only exactly one message is expected,
     * use {@link #messages(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity, int)}.
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @param severity The expected severity.
     * @return The created predicate.
     * @see #messages(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity, int)
     */
    public static MessagePredicate message(String findPattern, AFPValidationMessage.Severity severity)
    {
        // A count of 1 means the predicate is satisfied by exactly one matching message.
        return messages(findPattern, severity, 1);
    }

    /**
     * Creates and returns a predicate that makes sure that exactly one message with a
     * description that contains the passed pattern is present and has the severity
     * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#ERROR}.
     * <p>
     * This method can be used to create simple predicates ...
     * <pre>{@code
     * assertContainsOnly(report, errorMessage("needle"));
     * }</pre>
     * <p>
     * For more sophisticated predicates when not only exactly one message is expected,
     * use {@link #errorMessages(String, int)}.
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @return The created predicate.
     * @see #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
     * @see #errorMessages(String, int)
     */
    public static MessagePredicate errorMessage(String findPattern)
    {
        return message(findPattern, AFPValidationMessage.Severity.ERROR);
    }

    /**
     * Creates and returns a predicate that makes sure that exactly one message with a
     * description that contains the passed pattern is present and has the severity
     * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#WARNING}.
     * <p>
     * This method can be used to create simple predicates ...
     * <pre>{@code
     * assertContainsOnly(report, warningMessage("needle"));
     * }</pre>
     * <p>
     * For more sophisticated predicates when not only exactly one message is expected,
     * use {@link #warningMessages(String, int)}.
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @return The created predicate.
     * @see #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
     * @see #warningMessages(String, int)
     */
    public static MessagePredicate warningMessage(String findPattern)
    {
        return message(findPattern, AFPValidationMessage.Severity.WARNING);
    }

    /**
     * Creates and returns a predicate that makes sure that exactly one message with a
     * description that contains the passed pattern is present and has the severity
     * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#INFO}.
     * <p>
     * This method can be used to create simple predicates ...
     * <pre>{@code
     * assertContainsOnly(report, infoMessage("needle"));
     * }</pre>
     * <p>
     * For more sophisticated predicates when not only exactly one message is expected,
     * use {@link #infoMessages(String, int)}.
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @return The created predicate.
     * @see #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
     * @see #infoMessages(String, int)
     */
    public static MessagePredicate infoMessage(String findPattern)
    {
        return message(findPattern, AFPValidationMessage.Severity.INFO);
    }

    /**
     * Creates and returns a predicate that makes sure that <code>count</code> messages
     * with a description that contains the passed pattern is present and has the
     * severity
     * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#ERROR}.
     * <p>
     * An usage example:
     * <pre>{@code
     * assertContainsOnly(report, errorMessages("needle", 3));
     * }</pre>
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @param count The maximum amount of qualifying messages.
     * @return The created predicate.
     * @see #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
     * @see #errorMessage(String)
     */
    public static MessagePredicate errorMessages(String findPattern, int count)
    {
        return messages(findPattern, AFPValidationMessage.Severity.ERROR, count);
    }

    /**
     * Creates and returns a predicate that makes sure that <code>count</code> messages
     * with a description that contains the passed pattern is present and has the
     * severity
     * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#WARNING}.
     * <p>
     * An usage example:
     * <pre>{@code
     * assertContainsOnly(report, warningMessages("needle", 3));
     * }</pre>
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @param count The maximum amount of qualifying messages.
     * @return The created predicate.
     * @see #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
     * @see #warningMessage(String)
     */
    public static MessagePredicate warningMessages(String findPattern, int count)
    {
        return messages(findPattern, AFPValidationMessage.Severity.WARNING, count);
    }

    /**
     * Creates and returns a predicate that makes sure that <code>count</code> messages
     * with a description that contains the passed pattern is present and has the
     * severity
     * {@link de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity#INFO}.
     * <p>
     * This method can be used to create simple predicates ...
     * <pre>{@code
     * assertContainsOnly(report, infoMessages("needle", 2));
     * }</pre>
     *
     * @param findPattern The string or pattern a message has to contain to be
     *  identified. The pattern has to be escaped if not a valid regular expression.
     * @param count The maximum amount of qualifying messages.
     * @return The created predicate.
     * @see #message(String, de.dorrevia.mtext.afpbox.validator.AFPValidationMessage.Severity)
     * @see #infoMessage(String)
     */
    public static MessagePredicate infoMessages(String findPattern, int count)
    {
        return messages(findPattern, AFPValidationMessage.Severity.INFO, count);
    }

    /**
     * Builds a report that list all messages of the passed argument (including
     * {@link AFPValidationMessage.Severity#INFO} messages).
     *
     * @param report The report to render.
     * @return The rendered report.
     */
    private static String buildReport(AFPValidationReport report)
    {
        // INFO is the minimum here, so every message appears in the failure text whatever
        // threshold the assertion itself used.
        String text = AFPValidationReportFormatter.DEFAULT.buildReport(report, AFPValidationMessage.Severity.INFO);
        return "VALIDATION REPORT:\n" + text;
    }

    /**
     * Definition of a message predicate than can be passed to
     * {@link #assertContainsOnly(AFPValidationReport, MessagePredicate...)}.
     * <p>
     * As there is a known amount of messages of a validation report, the maximum amount
     * of matching entries has to be specified, besides the deriving {@link #test(AFPValidationMessage)}.
     * The assertions will make sure that the messages of the report can only be matched
     * once. Hence for a report with two equal messages either one predicate with the
     * maximum count set to two or two predicates with a maximum count of one can be used.
     *
     * @see #assertContainsOnly(AFPValidationReport, MessagePredicate...)
     */
    public interface MessagePredicate
    {
        /**
         * The maximum of matching messages. This value together with the actual
         * number of matches are evaluated by the called assertion method.
         *
         * @return The the maximum amount of matching messages.
         */
        int getCount();

        /**
         * Tests the passed message if it matches the predicate definition. Matching
         * of both the severity and the description are allowed to be performed
         * within this method.
         *
         * @param message The message to check.
         * @return <code>true</code> if the passed message qualifies.
         */
        boolean test(AFPValidationMessage message);
    }
}
