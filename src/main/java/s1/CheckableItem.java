package s1;

import java.util.ArrayList;
import java.util.List;

/**
 * One playlist of the podcast import feed (a Playlist element): its names, descriptions, avatar,
 * the ids of its podcasts, and whether the user ticked it for import.
 */
public class CheckableItem {
    private String id;
    private String faName;
    private String enName;
    private String faDesc;
    private String enDesc;
    private String avatar;
    private List<String> podcastIds = new ArrayList<>();
    private boolean checked;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getFaName() { return faName; }
    public void setFaName(String faName) { this.faName = faName; }
    public String getEnName() { return enName; }
    public void setEnName(String enName) { this.enName = enName; }
    public String getFaDesc() { return faDesc; }
    public void setFaDesc(String faDesc) { this.faDesc = faDesc; }
    public String getEnDesc() { return enDesc; }
    public void setEnDesc(String enDesc) { this.enDesc = enDesc; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public List<String> getPodcastIds() { return podcastIds; }
    public void setPodcastIds(List<String> podcastIds) { this.podcastIds = podcastIds; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
