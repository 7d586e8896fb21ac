/*
 * Holds one validation finding: its severity, description text, node location as a path, and the
 * task class and method that produced it. Instances are immutable and compare by value over all
 * five fields, so identical findings from the same method are equal.
 */
package de.dorrevia.mtext.afpbox.validator;

import java.lang.reflect.Method;
import java.util.Objects;

public class AFPValidationMessage {
	
	/**
	 * Severity numbers rise with seriousness, from INFO 1 to ERROR 3; reports and formatters
	 * compare these numbers to apply a minimum level.
	 */
	public enum Severity {
		INFO(1),
		WARNING(2),
		ERROR(3);
		
		private final int mNumber;
		
		Severity(int number) {
			mNumber = number;
		}
		
		public int getNumber() {
			return mNumber;
		}
	}
	
	
	private final Severity mSeverity;
	private final String mDescription;
	
	/** For meaningful output, it is helpful if the objects of the AFP path have a short toString(). */
	private final AFPPath mLocation;
	
	private final Class<?> mValidationTask;
	private final Method mValidationMethod;

	/**
	 * Every argument except the method must be non-null, or construction fails with a
	 * NullPointerException; a null method is allowed.
	 */
	public AFPValidationMessage(Severity severity, String description, AFPPath location, Class<?> validationTask, Method validationMethod) {
		mSeverity = Objects.requireNonNull(severity);
		mDescription = Objects.requireNonNull(description);
		mLocation = Objects.requireNonNull(location);
		mValidationTask = Objects.requireNonNull(validationTask);
		mValidationMethod = validationMethod;
	}
	
	public Severity getSeverity() {
		return mSeverity;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public AFPPath getLocation() {
		return mLocation;
	}
	
	public Class<?> getValidationTask() {
		return mValidationTask;
	}
	
	public Method getValidationMethod() {
		return mValidationMethod;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		AFPValidationMessage that = (AFPValidationMessage) o;
		
		if (mSeverity != that.mSeverity) return false;
		if (!mDescription.equals(that.mDescription)) return false;
		if (!mLocation.equals(that.mLocation)) return false;
		if (!mValidationTask.equals(that.mValidationTask)) return false;
		// The method is compared null-safely because it is the only field allowed to be null.
		return Objects.equals(mValidationMethod, that.mValidationMethod);
	}
	
	@Override
	public int hashCode() {
		int result = mSeverity.hashCode();
		result = 31 * result + mDescription.hashCode();
		result = 31 * result + mLocation.hashCode();
		result = 31 * result + mValidationTask.hashCode();
		// A null method contributes 0, which keeps the hash consistent with equals.
		result = 31 * result + (mValidationMethod != null ? mValidationMethod.hashCode() : 0);
		return result;
	}
	
	@Override
	public String toString() {
		return "AFPValidationMessage{" +
				"severity=" + mSeverity +
				", description='" + mDescription + '\'' +
				", location='" + mLocation + '\'' +
				", validationTask=" + mValidationTask +
				", validationMethod=" + mValidationMethod +
				'}';
	}
}
