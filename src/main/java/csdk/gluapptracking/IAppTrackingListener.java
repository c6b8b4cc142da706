package csdk.gluapptracking;

/**
 * Handed to the trackers by setAppTrackingListener.
 */
public interface IAppTrackingListener {
}
