// Stand-in for the user profile plug-in's activator: the security model classes it brings are CDO's own.
package fr.brarivan.dsl.viewpoint.collab.user.profile;

/**
 * The user profile plug-in.
 */
public final class Activator {

	private static final Activator INSTANCE = new Activator();

	private Activator() {
	}

	public static Activator getDefault() {
		return INSTANCE;
	}
}
