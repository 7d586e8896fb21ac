package de.dorrevia.mtext.afpbox.validator;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AFPValidationReport {
	
	private List<AFPValidationMessage> mMessages;
	
	public AFPValidationReport(List<AFPValidationMessage> messages) {
		// Kept without copying, so changes to the caller's list show through until filter replaces
		// it.
		mMessages = messages;
	}
	
	public List<AFPValidationMessage> getMessages() {
		return Collections.unmodifiableList(mMessages);
	}
	
	
	/**
	 * Does the report passes the defined severity level?
	 * @param minSeverity Minimum severity level to pass for a message to fail a report. Common usage is {@link AFPValidationMessage.Severity#ERROR}
	 * @return <code>true</code>, if report has no messages with level equal of greater than the given level
	 */
	public boolean passes(AFPValidationMessage.Severity minSeverity) {
		// An empty report always passes. passes(INFO) fails on any message. passes(ERROR) ignores
		// infos and warnings.
		List<AFPValidationMessage> messages = mMessages.stream()
				.filter(m -> m.getSeverity().getNumber() >= minSeverity.getNumber())
				.collect(Collectors.toList());
		
		return messages.isEmpty();
	}
	
	
	/**
	 * Removes all messages that do not match the given predicate.
	 */
	public void filter(Predicate<AFPValidationMessage> predicate) {
		// Builds a new list, so the list given to the constructor is no longer shared or changed.
		mMessages = mMessages.stream().filter(predicate).collect(Collectors.toList());
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		AFPValidationReport that = (AFPValidationReport) o;
		
		return mMessages.equals(that.mMessages);
	}
	
	@Override
	public int hashCode() {
		return mMessages.hashCode();
	}
}
