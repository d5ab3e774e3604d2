/*
 * Result of a share request: the show id plus one Status code each for sms and timeline and,
 * inside Sites, for qq and weibo. Setters here return void, so ShowShareResponseBuilder is the way
 * to set values in a chain.
 */
package im.momo.show.interfaces.types.post;

import com.dorviria.show.types.BaseType;

/**
 * 秀的分享
 */
public class ShowShareResponse implements BaseType {

    /**
     * 秀的id
     */
    private long id = 0;

    /**
     * These Status fields stay null until set, so an unset channel has no code at all rather than
     * a code of 0.
     */
    private Sites sites;

    private Status sms;

    private Status timeline;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Sites getSites() {
        return sites;
    }

    public void setSites(Sites sites) {
        this.sites = sites;
    }

    public Status getSms() {
        return sms;
    }

    public void setSms(Status sms) {
        this.sms = sms;
    }

    public Status getTimeline() {
        return timeline;
    }

    public void setTimeline(Status timeline) {
        this.timeline = timeline;
    }

    public static class Sites {

        private Status qq;
        private Status weibo;

        public Status getQq() {
            return qq;
        }

        public void setQq(Status qq) {
            this.qq = qq;
        }

        public Status getWeibo() {
            return weibo;
        }

        public void setWeibo(Status weibo) {
            this.weibo = weibo;
        }
    }

    /**
     * Holds a single int code that is 0 until set.
     */
    public static class Status implements BaseType {

        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }
}
