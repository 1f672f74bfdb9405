/*
 * A TimedHandle that also carries a session expiry time, compared against a date the caller
 * supplies.
 */
package ru.altatro.ckey.sdk.v1;

final class SessionHandle extends TimedHandle {

    private long sessionExpiresAt;

    SessionHandle(long pointer) {
        super(pointer);

        // Defaults to the current time, so isSessionValid is false from that moment on until
        // applySetupResponse sets a later expiry. System.currentTimeMillis is the fallback when no
        // CKey instance exists.
        sessionExpiresAt = CKey.getInstance() == null ?
            System.currentTimeMillis() :
            CKey.getInstance().core.getCurrentTime();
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

    public void applySetupResponse(SskResponse sskResponse) {
        Logger.debug("_Handle", "Setup session expires at: " + sskResponse.sessionExpiresAt);
        // The response value is multiplied by 1000, so 1,700 is stored as 1,700,000.
        sessionExpiresAt = sskResponse.sessionExpiresAt * 1000L;
    }

}
