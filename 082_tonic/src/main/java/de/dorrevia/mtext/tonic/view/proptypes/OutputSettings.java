/*
 * Output parameters, user data and a nullable staple flag; only the staple flag can be replaced
 * after construction.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

import java.util.List;

public class OutputSettings {
    private final List<Param> mParameters;
    private final List<UserData> mUserData;
    private Boolean mStaple;

    public OutputSettings(List<Param> parameters, Boolean staple, List<UserData> userData) {
        mParameters = parameters;
        mStaple = staple;
        mUserData = userData;
    }

    public List<Param> getParameters() {
        return mParameters;
    }

    public List<UserData> getUserData() {
        return mUserData;
    }

    public Boolean getStaple() {
        return mStaple;
    }

    public void setStaple(Boolean staple) {
        mStaple = staple;
    }

    @Override
    public String toString() {
        // Renders e.g. Staple:true;Params[a:1;b:2;]; user data is left out, and null parameters
        // print as empty brackets.
        String params = "";
        if (mParameters != null) {
            for(Param param: mParameters) {
                params += param.getName() + ":" + param.getValue() + ";";
            }
        }
        return "Staple:" + mStaple + ";Params[" +  params+ "]";
    }
}
