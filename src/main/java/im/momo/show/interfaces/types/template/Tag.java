/*
 * Mutable tag record holding a name, a cover string and a count that starts at 0; each setter
 * returns this, so calls can be chained.
 */
package im.momo.show.interfaces.types.template;

import com.dorviria.show.types.BaseType;

public class Tag implements BaseType {
	private int count = 0;
	private String name;
	private String cover;

	public int getCount() {
		return count;
	}

	public Tag setCount(int count) {
		this.count = count;
		return this;
	}

	public String getName() {
		return name;
	}

	public Tag setName(String name) {
		this.name = name;
		return this;
	}

	public String getCover() {
		return cover;
	}

	public Tag setCover(String cover) {
		this.cover = cover;
		return this;
	}
}
