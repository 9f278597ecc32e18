// Stand-in for Sirius' viewpoint: a viewpoint that a representations file selects, known by its name.
package org.eclipse.sirius.viewpoint.description;

/**
 * A viewpoint.
 */
public class Viewpoint {

	private final String name;

	public Viewpoint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
