package ru.altatro.ckey.sdk.v1;

import android.os.SystemClock;

final class SessionHandle extends TimedHandle {

    private long sessionExpiresAt;

    SessionHandle(long pointer) {
        super(pointer);

        sessionExpiresAt = CKey.getInstance() == null ?
            SystemClock.currentThreadTimeMillis() :
            CKey.getInstance().core.getTimeClock().currentTime();
    }

    SessionHandle(long pointer, long sessionExpiresAt) {
        super(pointer);

        this.sessionExpiresAt = sessionExpiresAt;
    }

    public boolean isSessionValid(long date) {
        Logger.debug("_Handle", "Current time: " + date);
        Logger.debug("_Handle", "Setup session expires at: " + sessionExpiresAt);
        return date < sessionExpiresAt;
    }

    public void applySetupResponse(ru.altatro.ckey.sdk.v1.SskResponse sskResponse) {
        Logger.debug("_Handle", "Setup session expires at: " + sskResponse.sessionExpiresAt);
        sessionExpiresAt = sskResponse.sessionExpiresAt * 1000L;
    }

}
