/*
 * Video media: ShowMedia plus a duration and an optional Snapshot, which holds its own mime and
 * url. Setters on both classes return this so values can be chained.
 */
package im.momo.show.interfaces.types;

public class MediaVideo extends ShowMedia {

    /**
     * 视频时长
     */
    private long duration = 0;
    /**
     * Null until set, so readers must handle a video with no snapshot.
     */
    private Snapshot snapshot = null;

    public long getDuration() {
        return duration;
    }

    public MediaVideo setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public MediaVideo setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
        return this;
    }

    /**
     * A static nested class, so a Snapshot can be created without a MediaVideo.
     */
    public static class Snapshot {
        private String mime;
        private String url;

        public String getMime() {
            return mime;
        }

        public Snapshot setMime(String mime) {
            this.mime = mime;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public Snapshot setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
