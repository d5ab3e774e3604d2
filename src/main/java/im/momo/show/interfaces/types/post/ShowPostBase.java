/*
 * Fields shared by the create and edit show posts: a refid, access control, a ring, a media item,
 * a label and forwarded data. Most setters return this for chaining, but setAccessControl returns
 * void and ends a chain.
 */
package im.momo.show.interfaces.types.post;

import com.dorviria.show.types.BaseType;
import com.dorviria.show.types.Show;

import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.ShowMedia;

public class ShowPostBase implements BaseType {

    /**
     * Static nested holder for a single int range that starts at 0.
     */
    public static class AccessControl {
        private int range = 0;

        public int getRange() {
            return range;
        }

        public AccessControl setRange(int range) {
            this.range = range;
            return this;
        }
    }

    /**
     * Starts at -1, unlike ShowMedia's refid which starts at 0, so a check for an unset value here
     * must compare with -1.
     */
    private long refid = -1;

    public long getRefid() {
        return refid;
    }

    public ShowPostBase setRefid(long refid) {
        this.refid = refid;
        return this;
    }

    private AccessControl accessControl;
    private MediaRing ring;

    public MediaRing getRing() {
        return ring;
    }

    public ShowPostBase setRing(MediaRing ring) {
        this.ring = ring;
        return this;
    }

    /**
     * Typed as ShowMedia, so it can hold an image, ring or video subclass.
     */
    private ShowMedia media;

    public ShowMedia getMedia() {
        return media;
    }

    public ShowPostBase setMedia(ShowMedia media) {
        this.media = media;
        return this;
    }

    private String label;

    public String getLabel() {
        return label;
    }

    public ShowPostBase setLabel(String label) {
        this.label = label;
        return this;
    }

    public AccessControl getAccessControl() {
        return accessControl;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setAccessControl(AccessControl accessControl) {
        this.accessControl = accessControl;
    }

    private Show.Forwarded forwarded;

    public ShowPostBase setForwarded(Show.Forwarded forwarded) {
        this.forwarded = forwarded;
        return this;
    }

    public Show.Forwarded getForwarded() {
        return forwarded;
    }
}
