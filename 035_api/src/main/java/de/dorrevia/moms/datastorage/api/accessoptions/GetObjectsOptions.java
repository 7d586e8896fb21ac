/*
 * Options passed to DataStorageAccess.getObjects. A Builder fills in one private instance and
 * build() returns it, so the defaults are currentDirectoryOnly false and no filter pattern, which
 * is what the one-argument getObjects uses.
 */
package de.dorrevia.moms.datastorage.api.accessoptions;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Options for getting objects from a DataStorageAccess.
 */
public class GetObjectsOptions {

    private boolean currentDirectoryOnly = false;
    private Optional<Pattern> filterPattern = Optional.empty();

    private GetObjectsOptions() {
    }

    public static class Builder {
        /**
         * build() hands out this same instance, so any setter called after build() also changes
         * options that were already returned.
         */
        private final GetObjectsOptions instance = new GetObjectsOptions();

        public Builder currentDirectoryOnly(boolean value) {
            instance.currentDirectoryOnly = value;

            return this;
        }

        public Builder filterPattern(@Nonnull Pattern value) {
            instance.filterPattern = Optional.of(value);

            return this;
        }

        public GetObjectsOptions build() {
            return instance;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean currentDirectoryOnly() {
        return currentDirectoryOnly;
    }

    public Optional<Pattern> filterPattern() {
        return filterPattern;
    }
}
