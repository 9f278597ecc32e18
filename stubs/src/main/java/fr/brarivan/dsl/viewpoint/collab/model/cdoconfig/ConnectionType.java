// Stand-in for the collaboration platform's connection type literals.
package fr.brarivan.dsl.viewpoint.collab.model.cdoconfig;

/**
 * The ways to reach a repository.
 */
public enum ConnectionType {
	TCP("tcp"), SSL("ssl"), WS("ws"), WSS("wss"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final String name;

	ConnectionType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the connection type of that literal, or null.
	 */
	public static ConnectionType get(String literal) {
		return getByName(literal);
	}

	/**
	 * @return the connection type of that name, or null.
	 */
	public static ConnectionType getByName(String name) {
		for (ConnectionType type : values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
