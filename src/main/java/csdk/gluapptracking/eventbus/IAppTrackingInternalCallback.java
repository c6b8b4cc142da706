/*
 * A callback with one hook, onDestroy, handed to a tracker's init.
 */
package csdk.gluapptracking.eventbus;

public interface IAppTrackingInternalCallback {
    void onDestroy();
}
