package de.dorrevia.license;

/**
 * The company that uses the licensed products, which may differ from the licensee.
 *
 */
public class LicenseUser {

    private final Company mCompany;

    /**
     * Create a new instance.
     * 
     * @param company The license user's company. Must not be null.
     */
    public LicenseUser(Company company) {
        mCompany = company;
    }

    public Company getCompany() {
        return mCompany;
    }

    @Override
    public String toString() {
        return "License user:\n" + mCompany;
    }

    @Override
    public int hashCode() {
        return mCompany.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return mCompany.equals(((LicenseUser)obj).mCompany);
    }

}
