package cz.dorvezo.filestorage;

/**
 * The recordings migration; only the id of its notification channel is used here.
 */
public final class RecordingsMigrationWorker {
	/**
	 * Android identifies notification channels by id, so changing it makes a separate channel.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "RecordingsMigration";

	private RecordingsMigrationWorker() {
	}
}
