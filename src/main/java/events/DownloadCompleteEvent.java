package events;

/**
 * Posted when no download is pending any more.
 */
public class DownloadCompleteEvent {
}
