package pelvarix;

/**
 * Session Counter
 * request_count will be reset to 0 whenever passing a long time interval
 *
 * Usage:
 *   // Get session start time
 *   long session_start_time = SessionCounter.getInstance().getSessionStartTime();
 *   // Get session request count
 *   long session_request_count = SessionCounter.getInstance().getAndIncrementCount();
 */
public class SessionCounter {

    /** Duration after which a session expires, counted from its start */
    private static final long SESSION_IDLE_DURATION = 30 * 60 * 1000; // in millisecond

    /** A singleton instance of its own */
    private static SessionCounter instance = new SessionCounter();

    /** start time of the current session, reset when a session expires. */
    private long startTime = System.currentTimeMillis();

    /** How many ad requests have been issued in this session */
    private long requestCount = 0;

    /** Prevent instantiation */
    private SessionCounter() {
    }

    /** Allow access to the singleton instance */
    public static SessionCounter getInstance() {
        return instance;
    }

    /** Get session start time in millisecond, reset when a session expires */
    public synchronized long getSessionStartTime() {
        long currentTime = System.currentTimeMillis();
        // Expiry is measured from the session start, not from the last request, so a busy session
        // still rolls over every 30 minutes.
        if (currentTime - startTime > SESSION_IDLE_DURATION) {
            // session expired, reset the start time of a new session.
            startTime = currentTime;
            // A new session restarts numbering, so the next getAndIncrementCount returns 0.
            requestCount = 0;
        }
        return startTime;
    }

    /** Get request count and then increase the count. */
    public synchronized long getAndIncrementCount() {
        // Post-increment: the first call in a session returns 0, the next returns 1.
        return requestCount++;
    }

}
