/*
 * Mutable template record that implements BaseType. It holds two ids, one each of ring, image and
 * video media, a label, an approval time, a reference count and the creating user. Every setter
 * returns this, so a template can be filled in one chained expression. Fields that are never set
 * keep Java defaults: 0 for numbers and null for objects.
 */
package im.momo.show.interfaces.types.template;

import com.dorviria.show.types.BaseType;
import com.dorviria.show.types.User;

import im.momo.show.interfaces.types.MediaImage;
import im.momo.show.interfaces.types.MediaRing;
import im.momo.show.interfaces.types.MediaVideo;

public class Template implements BaseType {
	private long id;
	/**
	 * Kept apart from id; no setter checks or relates the two values.
	 */
	private long refID;
	private MediaRing ring;
	private MediaImage image;
	private MediaVideo video;
	private String label;
	/**
	 * A plain long; the class gives it no unit and no conversion.
	 */
	private long approveDate;
	/**
	 * Stored as set; nothing here increments it or keeps it non-negative.
	 */
	private int refCount;
	private User creator;

	public long getId() {
		return id;
	}

	public Template setId(long id) {
		this.id = id;
		return this;
	}

	public long getRefID() {
		return refID;
	}

	public Template setRefID(long refID) {
		this.refID = refID;
		return this;
	}

	public MediaRing getRing() {
		return ring;
	}

	public Template setRing(MediaRing ring) {
		this.ring = ring;
		return this;
	}

	public MediaImage getImage() {
		return image;
	}

	public Template setImage(MediaImage image) {
		this.image = image;
		return this;
	}

	public MediaVideo getVideo() {
		return video;
	}

	public Template setVideo(MediaVideo video) {
		this.video = video;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public Template setLabel(String label) {
		this.label = label;
		return this;
	}

	public long getApproveDate() {
		return approveDate;
	}

	public Template setApproveDate(long approveDate) {
		this.approveDate = approveDate;
		return this;
	}

	public User getCreator() {
		return creator;
	}

	public Template setCreator(User creator) {
		this.creator = creator;
		return this;
	}

	public int getRefCount() {
		return refCount;
	}

	public Template setRefCount(int refCount) {
		this.refCount = refCount;
		return this;
	}

}
