/*
 * JAXB model of one test user, with login id, GUID, presentation name and server id written as XML
 * attributes through the annotated setters. Identity rests on the GUID and server id alone: equals
 * and hashCode ignore the login id and presentation name. This lets list lookups such as indexOf
 * find a user after those two fields change.
 */
package de.dorrevia.mtext.workbench.testuser.model;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TestUser {
    private String mServerId;

    private String mLoginId;

    private String mGUID;

    private String mPresentationName;

    /**
     * No-argument constructor, which JAXB needs to create instances; the fields start as empty
     * strings rather than null.
     */
    public TestUser() {
        this("", "", "", "");
    }

    /**
     * The parameter order is login id, GUID, presentation name, server id. TestUserList.addItem
     * takes the same values in a different order and maps them here.
     */
    public TestUser(String loginId, String guid, String presentationName, String serverId) {
        this.mLoginId = loginId;
        this.mGUID = guid;
        this.mServerId = serverId;
        this.mPresentationName = presentationName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TestUser other = (TestUser) obj;
        if (mGUID == null) {
            if (other.mGUID != null)
                return false;
        }
        else if (!mGUID.equals(other.mGUID))
            return false;
        if (mServerId == null) {
            if (other.mServerId != null)
                return false;
        }
        else if (!mServerId.equals(other.mServerId))
            return false;
        return true;
    }

    public String getGUID() {
        return mGUID;
    }

    public String getLoginId() {
        return mLoginId;
    }

    public String getServerId() {
        return mServerId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash combines only the two fields that equals compares, so users that are equal
        // always get the same hash.
        result = prime * result + ((mGUID == null) ? 0 : mGUID.hashCode());
        result = prime * result + ((mServerId == null) ? 0 : mServerId.hashCode());
        return result;
    }

    @XmlAttribute
    public void setGUID(String guid) {
        this.mGUID = guid;
    }

    public String getPresentationName() {
        return mPresentationName;
    }

    @XmlAttribute
    public void setPresentationName(String presentationName) {
        mPresentationName = presentationName;
    }

    @XmlAttribute
    public void setLoginId(String loginId) {
        this.mLoginId = loginId;
    }

    @XmlAttribute
    public void setServerId(String serverId) {
        this.mServerId = serverId;
    }

}
