/*
 * Ring media: ShowMedia plus a duration and a name, with setters that return this for chaining.
 */
package im.momo.show.interfaces.types;

public class MediaRing extends ShowMedia {
    /**
     * Stays 0 until set.
     */
    private long duration = 0;// 时长

    private String name;

    public long getDuration() {
        return duration;
    }

    public MediaRing setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public String getName() {
        return name;
    }

    public MediaRing setName(String name) {
        this.name = name;
        return this;
    }
}
