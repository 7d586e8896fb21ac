/*
 * Describes a failure as a main code, a finer subcode, a message and optional detail lines. Both
 * detail-taking constructors replace a null code or subcode with UNKNOWN and copy the details into
 * a new list, keeping null when none are given. The three-argument form delegates to the Iterable
 * overload with null details. toString joins all parts into one text.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.ArrayList;

/**
 * A container for error messages.
 */
public class ErrorMessage {

  public enum Code {
    OK,
    UNKNOWN,
    INTERNAL_COMMUNICATION_ERROR,
    DOCUMENT_ACCESS_FAILED,
    EXPORT_FAILED,
    UPLOAD_FAILED,
    PRINT_FAILED,
    ILLEGAL_ARGUMENT,
    DATA_BINDING_EXECUTION_FAILED,
    PUT_ATTACHMENT_FAILED,
    ATTACHMENT_INFO_FAILED,
    EMBED_OBJECT_FAILED,
    UNAUTHORIZED,
    CONTENTHUB_ERROR
  };

  public enum Subcode {
    OK,
    UNKNOWN,
    NOT_FOUND,
    INSUFFICIENT_RIGHTS,
    FORMATTING_FAILED,
    MISSING_DATA,
    UNSUPPORTED_FORMAT,
    RESOURCE_STORE_HASH_NOT_MATCHING,
    SECURITY_TOKEN_ERROR,
    CSRF_TOKEN_ERROR,
    FILE_TOO_BIG,
    CONTENTHUB_AUTH_FAILED
  };

  private final Code mCode;
  private final Subcode mSubcode;
  private final String mMessage;
  private final ArrayList<String> mDetails;

  public ErrorMessage(Code code, Subcode subcode, String message) {
    // The cast selects the Iterable overload, because a bare null would match both four-argument
    // constructors and would not compile.
    this(code, subcode, message, (Iterable<String>) null);
  }

  public ErrorMessage(Code code, Subcode subcode, String message, Iterable<String> details) {
    mCode = code == null ? Code.UNKNOWN : code;
    mSubcode = subcode == null ? Subcode.UNKNOWN : subcode;
    mMessage = message;
    // Null details stay null rather than becoming an empty list, so getDetails can return null and
    // callers must check for it.
    if (details == null) {
      mDetails = null;
    } else {
      mDetails = new ArrayList<String>();
      for (String msg : details) {
        mDetails.add(msg);
      }
    }
  }

  public ErrorMessage(Code code, Subcode subcode, String title, String[] details) {
    mCode = code == null ? Code.UNKNOWN : code;
    mSubcode = subcode == null ? Subcode.UNKNOWN : subcode;
    // The parameter is named title here, but it fills the same field as message in the other
    // constructors.
    mMessage = title;
    if (details == null) {
      mDetails = null;
    } else {
      // The list is sized to the array up front, because the number of lines is known.
      mDetails = new ArrayList<String>(details.length);
      for (String msg : details) {
        mDetails.add(msg);
      }
    }
  }

  @Attribute
  public Code getCode() {
    return mCode;
  }

  @Attribute
  public Subcode getSubcode() {
    return mSubcode;
  }

  public String getMessage() {
    return mMessage;
  }

  public Iterable<String> getDetails() {
    return mDetails;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(mCode);
    result.append("/");
    result.append(mSubcode);
    result.append(": ");
    result.append(mMessage);
    // For example, EXPORT_FAILED, NOT_FOUND, message "x" and details ["a","b"] give
    // "EXPORT_FAILED/NOT_FOUND: x\na\nb"; without details only the first line is written, and a
    // null message appears as "null".
    if (mDetails != null) {
      for (String line : mDetails) {
        result.append("\n");
        result.append(line);
      }
    }
    return result.toString();
  }
}
