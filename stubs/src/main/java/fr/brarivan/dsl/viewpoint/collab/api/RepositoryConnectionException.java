// Stand-in for the collaboration platform's connection failure.
package fr.brarivan.dsl.viewpoint.collab.api;

/**
 * The repository could not be reached or refused the session.
 */
public class RepositoryConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
