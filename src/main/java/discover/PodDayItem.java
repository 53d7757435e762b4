/*
 * Holds one pod-of-the-day entry as three strings: user type, pod code and status. None has a
 * default, so every getter returns null until its setter has run.
 */
package discover;

/**
 * A "pod of the day" entry of the discover feed.
 */
public class PodDayItem {
    private String userType;
    private String podCode;
    private String status;

    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getPodCode() { return podCode; }
    public void setPodCode(String podCode) { this.podCode = podCode; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
