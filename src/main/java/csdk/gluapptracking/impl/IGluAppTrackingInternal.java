package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

/**
 * What every tracker handed to AppTrackingImpl also implements.
 */
public interface IGluAppTrackingInternal {
    void init(IAppTrackingInternalCallback callback);
}
