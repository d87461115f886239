/*
 * Stand-in for the platform's request context (the platform is the host and can't be had):
 * the current user's id and name come from the settings ctx.userid and ctx.username.
 */
package kd.bos.context;

public class RequestContext {
    private final long currUserId = Long.getLong("ctx.userid", 1L);
    private final String userName = System.getProperty("ctx.username", "admin");

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }
}
