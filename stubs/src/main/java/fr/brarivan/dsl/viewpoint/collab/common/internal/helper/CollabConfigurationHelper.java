// Stand-in for the collaboration platform's configuration helper.
package fr.brarivan.dsl.viewpoint.collab.common.internal.helper;

/**
 * Reads configuration values.
 */
public final class CollabConfigurationHelper {

	private CollabConfigurationHelper() {
	}

	/**
	 * @return the system property of that key, else the default value.
	 */
	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
