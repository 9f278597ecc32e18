// Stand-in for the collaboration platform's preference keys.
package fr.brarivan.dsl.viewpoint.collab.api.preferences;

/**
 * Keys of the collab preferences.
 */
public enum CDOSiriusPreferenceKeys {
	PREF_DEFAULT_REPOSITORY_LOCATION, PREF_DEFAULT_REPOSITORY_PORT, PREF_DEFAULT_REPOSITORY_NAME, PREF_DEFAULT_CONNECTION_TYPE, PREF_CDO_SESSION_TIME_OUT, PREF_ENABLE_DURABLE_LOCKING;
}
