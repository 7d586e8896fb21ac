/*
 * Immutable record of a signature: who signed, when (as preformatted date and time strings) and
 * which SignatureType it is. One constructor takes stored values; the other stamps the current
 * moment, formatted by an MTextDateFormat.
 */
package de.dorrevia.mtext.editor.model;

import java.util.Calendar;
import java.util.Date;

public class Signature {
    private final String mUserLogin;
    private final String mUserName;
    private final String mDate;
    private final String mTime;
    private final SignatureType mType;

    public Signature(String userLogin, String userName, String date, String time, SignatureType type) {
        mUserLogin = userLogin;
        mUserName = userName;
        mDate = date;
        mTime = time;
        mType = type;
    }

    public Signature(String userLogin, String userName, SignatureType type, MTextDateFormat dateFormat) {
        mUserLogin = userLogin;
        mUserName = userName;
        // Date and time are both formatted from the same instant, so they belong together;
        // Calendar.getInstance uses the default time zone.
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        String date = dateFormat.formatLongDate(now);
        String time = dateFormat.formatLongTime(now);
        mDate = date;
        mTime = time;
        mType = type;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }

    public String getUserName() {
        return mUserName;
    }

    public SignatureType getType() {
        return mType;
    }

    public String getUserLogin() {
        return mUserLogin;
    }

    @Override
    public String toString() {
        // Gives "Signed by <name> at <date> <time>"; the login and the type are not included.
        StringBuffer result = new StringBuffer();
        result.append("Signed by ");
        result.append(getUserName());
        result.append(" at ");
        result.append(getDate());
        result.append(' ');
        result.append(getTime());
        return result.toString();
    }
}
