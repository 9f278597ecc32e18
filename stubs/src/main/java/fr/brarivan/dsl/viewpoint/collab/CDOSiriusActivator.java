// Stand-in for the collaboration platform's activator: collab preferences in the instance scope, with shipped defaults.
package fr.brarivan.dsl.viewpoint.collab;

import fr.brarivan.dsl.viewpoint.collab.api.preferences.CDOSiriusPreferenceKeys;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.BundleContext;

/**
 * Activator of the stand-in bundle.
 */
public class CDOSiriusActivator extends Plugin {

	/** The preference node of the collab preferences. */
	public static final String PLUGIN_ID = "fr.brarivan.dsl.viewpoint.collab"; //$NON-NLS-1$

	/** Shipped defaults; no default repository name. */
	private static final Map<CDOSiriusPreferenceKeys, String> DEFAULTS = new EnumMap<>(CDOSiriusPreferenceKeys.class);

	static {
		DEFAULTS.put(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_LOCATION, "localhost"); //$NON-NLS-1$
		DEFAULTS.put(CDOSiriusPreferenceKeys.PREF_DEFAULT_REPOSITORY_PORT, "2036"); //$NON-NLS-1$
		DEFAULTS.put(CDOSiriusPreferenceKeys.PREF_DEFAULT_CONNECTION_TYPE, "tcp"); //$NON-NLS-1$
	}

	private static CDOSiriusActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static CDOSiriusActivator getDefault() {
		return plugin;
	}

	public void log(int severity, String message) {
		getLog().log(new Status(severity, PLUGIN_ID, message));
	}

	public String getCollabPreference(CDOSiriusPreferenceKeys key) {
		return getCollabPreference(key, null);
	}

	public String getCollabPreference(CDOSiriusPreferenceKeys key, String defaultValue) {
		return getPreferences().get(key.name(), DEFAULTS.getOrDefault(key, defaultValue));
	}

	public void putLongCollabPreference(CDOSiriusPreferenceKeys key, long value) {
		getPreferences().putLong(key.name(), value);
	}

	public Optional<IEclipsePreferences> getDurableLockingPreferenceStore() {
		return Optional.of(getPreferences());
	}

	private IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}
}
