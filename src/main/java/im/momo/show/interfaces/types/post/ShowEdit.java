/*
 * Post payload for editing an existing show: ShowPostBase plus the show id and two replacement
 * options.
 */
package im.momo.show.interfaces.types.post;

public class ShowEdit extends ShowPostBase {

    /**
     * 0 until set.
     */
    private long id;

    /**
     * 是否为替换最新一条秀
     */
    private boolean replaceLatest;

    /**
     * 是否为替换之前正在使用的一条秀
     */
    private int actionInUse = 0;

    public int getActionInUse() {
        return actionInUse;
    }

    public ShowEdit setActionInUse(int actionInUse) {
        this.actionInUse = actionInUse;
        return this;
    }

    public boolean isReplaceLatest() {
        return replaceLatest;
    }

    public ShowEdit setReplaceLatest(boolean replaceLatest) {
        this.replaceLatest = replaceLatest;
        return this;
    }

    public long getId() {
        return id;
    }

    public ShowEdit setId(long id) {
        this.id = id;
        return this;
    }
}
