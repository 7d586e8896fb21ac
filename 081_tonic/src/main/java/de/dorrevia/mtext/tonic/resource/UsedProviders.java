/*
 * Keeps an ordered list of Provider entries and looks up a provider's value by its expression,
 * ignoring case. Instances come from either constructor or from Builder, whose addProv appends to
 * the instance under construction. equals and hashCode depend only on the list.
 */
package de.dorrevia.mtext.tonic.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * List of providers, inserted by HTTP request.
 */
public class UsedProviders {

    private List<Provider> mUsedProviders = new ArrayList<>();

    public UsedProviders() {
        // empty
    }

    /**
     * The given list is stored by reference, not copied, so addProvider later changes the caller's
     * list. With null, hasUsedProviders returns false, but addProvider and getProviderValue throw
     * NullPointerException.
     */
    public UsedProviders(List<Provider> usedProviders) {
        super();
        this.mUsedProviders = usedProviders;
    }

    public void addProvider(Provider provider) {
        mUsedProviders.add(provider);
    }

    public List<Provider> getUsedProviders() {
        return mUsedProviders;
    }

    public boolean hasUsedProviders() {
        return mUsedProviders != null && !mUsedProviders.isEmpty();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<UsedProviders> {

        @Override
        protected UsedProviders createInstance() {
            return new UsedProviders();
        }

        public Builder addProv(Provider prov) {
            getBuiltInstance().mUsedProviders.add(prov);
            return this;
        }

    }

    /**
     * Scans the list in order and returns the first match, so with duplicate expressions the
     * earliest provider wins. Example: an expression "Name" is found by the argument "NAME". A
     * null argument never matches, since equalsIgnoreCase(null) is false, and null is returned.
     */
    public String getProviderValue(String expression) {
        for (Provider provider : mUsedProviders) {
            if (provider.getExpression().equalsIgnoreCase(expression)) {
                return provider.getValue();
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mUsedProviders == null) ? 0 : mUsedProviders.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UsedProviders)) {
            return false;
        }
        UsedProviders other = (UsedProviders) obj;
        // List equality is element-wise and order-sensitive, so the same providers in a different
        // order make two instances unequal.
        if (mUsedProviders == null) {
            if (other.mUsedProviders != null) {
                return false;
            }
        } else if (!mUsedProviders.equals(other.mUsedProviders)) {
            return false;
        }
        return true;
    }

}
