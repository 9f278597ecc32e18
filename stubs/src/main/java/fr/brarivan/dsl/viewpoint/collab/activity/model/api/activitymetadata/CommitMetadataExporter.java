// Stand-in for the collaboration platform's commit history exporter.
package fr.brarivan.dsl.viewpoint.collab.activity.model.api.activitymetadata;

import fr.brarivan.dsl.viewpoint.collab.activity.model.activitymetadata.ActivityMetadataExport;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.eclipse.emf.cdo.common.branch.CDOBranch;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfo;
import org.eclipse.emf.cdo.common.commit.CDOCommitInfoManager;
import org.eclipse.emf.cdo.session.CDOSession;

/**
 * Exports the commit history of a repository between two instants.
 */
public interface CommitMetadataExporter {

	/**
	 * Parses "yyyy-MM-dd'T'HH:mm:ss.SSSZ", a local "yyyy-MM-dd'T'HH:mm:ss", milliseconds since epoch, or
	 * "HEAD", which gives the {@link Instant#EPOCH} constant itself.
	 * 
	 * @throws DateTimeParseException
	 *             when the value is none of those
	 */
	static Instant parseDateTime(String value) {
		if ("HEAD".equals(value)) { //$NON-NLS-1$
			return Instant.EPOCH;
		}
		if (value.matches("\\d+")) { //$NON-NLS-1$
			return Instant.ofEpochMilli(Long.parseLong(value));
		}
		try {
			return OffsetDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")).toInstant(); //$NON-NLS-1$
		} catch (DateTimeParseException e) {
			return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant();
		}
	}

	/**
	 * @return the instant of the last commit of the branch.
	 */
	static Instant getHeadInstant(CDOCommitInfoManager commitInfoManager, CDOBranch branch) {
		CDOCommitInfo last = commitInfoManager.getLastOfBranch(branch);
		return Instant.ofEpochMilli(last == null ? commitInfoManager.getRepository().getCreationTime() : last.getTimeStamp());
	}

	/**
	 * @return the requested instant, kept between the repository creation and the last commit.
	 */
	static Instant getSafeInstant(Instant requested, Instant repositoryCreation, Instant lastCommit) {
		if (requested.isBefore(repositoryCreation)) {
			return repositoryCreation;
		}
		return requested.isAfter(lastCommit) ? lastCommit : requested;
	}

	ActivityMetadataExport exportAll(CDOSession session, boolean includeChanges, boolean computeImpactedRepresentations);

	ActivityMetadataExport exportTo(CDOSession session, Instant to, boolean includeChanges,
			boolean computeImpactedRepresentations);

	ActivityMetadataExport exportToHead(CDOSession session, Instant from, boolean includeChanges,
			boolean computeImpactedRepresentations);

	ActivityMetadataExport export(CDOSession session, Instant from, Instant to, boolean includeChanges,
			boolean computeImpactedRepresentations);
}
