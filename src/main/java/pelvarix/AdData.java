/*
 * Holds one ad's HTML markup, a duration in milliseconds and a finished flag; the other fields
 * start from defaults such as width 0, priority -1 and enabled false. The finished flag only moves
 * one way: markFinished sets it and nothing here clears it.
 */
package pelvarix;

public class AdData {

    private String html;
    private int width = 0;
    private int height = 0;
    /**
     * Boxed Double, so getMinDuration and getMaxDuration can return null rather than 0.
     */
    private Double minDuration;
    private Double maxDuration;
    private long durationMillis;
    private int priority = -1;
    private boolean enabled = false;
    private boolean finished = false;
    private String template = "";
    private String region = "tw";
    private boolean verified = false;

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public Double getMinDuration() {
        return minDuration;
    }

    public Double getMaxDuration() {
        return maxDuration;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void markFinished() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
