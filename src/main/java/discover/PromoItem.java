/*
 * Holds one must-have promo entry as four strings: a user type, a pid, an avatar and an event.
 * None has a default, so every getter returns null until its setter has run.
 */
package discover;

/**
 * A "must have" promo entry of the discover feed.
 */
public class PromoItem {
    private String userType;
    private String pid;
    private String avatar;
    private String event;

    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getPid() { return pid; }
    public void setPid(String pid) { this.pid = pid; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }
}
