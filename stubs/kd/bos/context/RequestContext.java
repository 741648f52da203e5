/*
 * Stand-in for the host platform's API (kd.bos): a plain in-memory version of the members this
 * module calls, not the platform itself.
 */
package kd.bos.context;

/**
 * The session the host runs a call in: here only the signed-in user, set by whoever plays the host.
 */
public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
