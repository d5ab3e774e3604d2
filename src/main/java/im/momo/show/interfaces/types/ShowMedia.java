/*
 * Base media record holding a mime type, a url and a refid, shared by the image, ring and video
 * subclasses.
 */
package im.momo.show.interfaces.types;

import com.dorviria.show.types.BaseType;

public class ShowMedia implements BaseType {
    private String mime;
    private String url;
    /**
     * 0 until set.
     */
    private long refid = 0;

    public long getRefid() {
        return refid;
    }

    /**
     * These setters return ShowMedia, so calling a subclass setter after them in a chain needs a
     * cast.
     */
    public ShowMedia setRefid(long refid) {
        this.refid = refid;
        return this;
    }

    public String getMime() {
        return mime;
    }

    public ShowMedia setMime(String mime) {
        this.mime = mime;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ShowMedia setUrl(String url) {
        this.url = url;
        return this;
    }
}
