// Stand-in for the collaboration platform's commit comment helper.
package fr.brarivan.dsl.viewpoint.collab.common.internal.commit;

/**
 * Commit comments as the repository stores them.
 */
public final class CommitCommentUtil {

	/** The longest comment the repository stores. */
	public static final int MAX_COMMIT_DESCRIPTION_LENGTH = 255;

	private CommitCommentUtil() {
	}

	/**
	 * @return the comment, cut to the length the repository stores.
	 */
	public static String fitCommitDescriptionLength(String description) {
		if (description == null || description.length() <= MAX_COMMIT_DESCRIPTION_LENGTH) {
			return description;
		}
		return description.substring(0, MAX_COMMIT_DESCRIPTION_LENGTH);
	}
}
