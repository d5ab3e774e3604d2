/*
 * Share request for a show: the show id, the target site names, and flags for sms, timeline and
 * forcing upload on a mobile network. Setters return this, and ShowShareBuilder wraps them.
 */
package im.momo.show.interfaces.types.post;

import com.dorviria.show.types.BaseType;

public class ShowShare implements BaseType {

    /**
     * Site name constants; setSites accepts any strings, so nothing ensures that only these
     * appear.
     */
    public static final String WEIBO = "weibo";
    public static final String QQ = "qq";


    private long id = 0;
    /**
     * Null until set; the array is kept by reference, not copied.
     */
    private String[] sites;
    /**
     * The boolean flags are all false until set.
     */
    private boolean sms = false;
    private boolean timeline = false;
    private boolean mobileNetworkUploadForce = false;

    public boolean isMobileNetworkUploadForce() {
        return mobileNetworkUploadForce;
    }

    public ShowShare setMobileNetworkUploadForce(boolean mobileNetworkUploadForce) {
        this.mobileNetworkUploadForce = mobileNetworkUploadForce;
        return this;
    }

    public long getId() {
        return id;
    }

    public ShowShare setId(long id) {
        this.id = id;
        return this;
    }

    public String[] getSites() {
        return sites;
    }

    public ShowShare setSites(String[] sites) {
        this.sites = sites;
        return this;
    }

    public boolean isSms() {
        return sms;
    }

    public ShowShare setSms(boolean sms) {
        this.sms = sms;
        return this;
    }

    public boolean isTimeline() {
        return timeline;
    }

    public ShowShare setTimeline(boolean timeline) {
        this.timeline = timeline;
        return this;
    }
}
