package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

/**
 * Jackson value filter: a value is left out of the JSON output when equals returns true,
 * i.e. when it is null or a user info with blank name and email.
 */
public class GitJsonFilter {
    @Override
    public boolean equals(Object obj){
        // Jackson drops the value when this returns true. A null email, or a null name with a
        // blank email, throws NullPointerException.
        return obj == null || obj instanceof GitUserInfo && ((GitUserInfo) obj).getGitUserEmail().isBlank() && ((GitUserInfo) obj).getGitUserName().isBlank();
    }
    @Override
    public int hashCode() { return super.hashCode(); }
}
