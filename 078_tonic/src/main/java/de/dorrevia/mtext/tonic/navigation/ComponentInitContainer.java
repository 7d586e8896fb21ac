/*
 * Describes what a component needs at startup. MenuInitContainer says whether a toolbar is used
 * and which main component to show; EditorInitContainer supplies the serialized document, the
 * read-only flag and a map of init properties. InitProperties lists those properties, each tied to
 * the name of the HTTP response header that carries its value, so a loader can fill the map by
 * iterating over the constants and reading each header.
 */
package de.dorrevia.mtext.tonic.navigation;

import de.dorrevia.mtext.tonic.ui.common.ComponentUI;

import java.util.Map;

public interface ComponentInitContainer {
	public interface MenuInitContainer extends ComponentInitContainer {
		public boolean useToolbar();
		public ComponentUI.UIComponentKey getMainComponentKey();
	}

	public interface EditorInitContainer extends ComponentInitContainer {
		public String getSerializedDocument();
		/**
		 * Keys are InitProperties constants; a key missing from the map means its header was
		 * absent.
		 */
		public Map<InitProperties, String> getInitProperties();
		public boolean isReadOnly();
	}

	/**
	 * Each constant overrides getResponseHeaderName, so adding a property only needs a new
	 * constant with its header name; loaders that iterate values() pick it up without further
	 * changes.
	 */
	public enum InitProperties {
		DEFAULT_LANGUAGE {
			@Override
			public String getResponseHeaderName() { return "x-kw-default-language"; }
		},
		// Dokument-ID
		ORIGINAL_DOC_ID {
			@Override
			public String getResponseHeaderName() { return "x-kw-original-document-id"; }
		},
		TMP_DOC_ID {
			@Override
			public String getResponseHeaderName() { return "x-kw-tmp-document-id"; }
		},
		// Projekt
		DOC_PROJECT {
			@Override
			public String getResponseHeaderName() { return "x-kw-project"; }
		},
		DOC_FRAGMENTS {
			@Override
			public String getResponseHeaderName() { return "x-kw-fragments"; }
		},
		DOC_DESCRIPTION {
			@Override
			public String getResponseHeaderName() { return "x-kw-description"; }
		},
		DOC_CREATED_BY {
			@Override
			public String getResponseHeaderName() { return "x-kw-created-by"; }
		},
		DOC_CREATED_AT {
			@Override
			public String getResponseHeaderName() { return "x-kw-created-at"; }
		},
		DOC_MODIFIED_BY {
			@Override
			public String getResponseHeaderName() { return "x-kw-modified-by"; }
		},
		DOC_MODIFIED_AT {
			@Override
			public String getResponseHeaderName() { return "x-kw-modified-at"; }
		},
		DOC_PRINTED_BY {
			@Override
			public String getResponseHeaderName() { return "x-kw-printed-by"; }
		},
		DOC_PRINTED_AT {
			@Override
			public String getResponseHeaderName() { return "x-kw-printed-at"; }
		},
		// User-Infos
		USER_LANGUAGE {
			@Override
			public String getResponseHeaderName() { return "x-kw-user-language"; }
		},
		USER_ROLES {
			@Override
			public String getResponseHeaderName() { return "x-kw-user-roles"; }
		},
		REFERENCED_RESOURCES {
			@Override
			public String getResponseHeaderName() { return "x-kw-referenced-resource-names"; }
		},
		VERSIONING {
			@Override
			public String getResponseHeaderName() { return "x-kw-versioning"; }
		},
		// Vorladen
		PRELOAD {
			@Override
			public String getResponseHeaderName() { return "x-kw-preload"; }
		},
		// Favoriten verwenden
		USE_FAVOURITES {
			@Override
			public String getResponseHeaderName() { return "x-kw-use-favourites"; }
		},
		MODIFY_FAVOURITES {
			@Override
			public String getResponseHeaderName() { return "x-kw-modify-favourites"; }
		},
		// Max. Anzahl simultaner Requests
		ACTIVE_REQUESTS_LIMIT {
			@Override
			public String getResponseHeaderName() { return "x-kw-active-requests-limit"; }
		},
		RETRY_FAILED_REQUESTS {
			@Override
			public String getResponseHeaderName() { return "x-kw-retry-failed"; }
		},
		RELOAD_ON_FAILURE_REQUESTS {
			@Override
			public String getResponseHeaderName() { return "x-kw-reload-on-failure"; }
		},
		PRELOAD_EXCEPTION_OCCURED {
			@Override
			public String getResponseHeaderName() { return "x-kw-preload-exception-occured"; }
		},
		ESCAPE_OPTIONS {
			@Override
			public String getResponseHeaderName() { return "x-kw-escape-options"; }
		},
		// fehlende Datenquellen
		MISSING_DATA_SOURCE {
			@Override
			public String getResponseHeaderName() { return "x-kw-missing-data-source"; }
		};

		/**
		 * Returns the lower-case header name, always beginning with "x-kw-", under which the
		 * server sends this property.
		 */
		public abstract String getResponseHeaderName();
	}
}
