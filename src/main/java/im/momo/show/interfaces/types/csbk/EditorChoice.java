package im.momo.show.interfaces.types.csbk;

import com.dorviria.show.types.BaseType;

/**
 * Marks a show as an editor's choice. A nice coefficient of 0 takes the mark away; the imsi is
 * the managing phone's, which the server checks.
 */
public class EditorChoice implements BaseType {
	private long id;
	private String imsi;
	private int niceCoefficient = 1;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public int getNiceCoefficient() {
		return niceCoefficient;
	}

	public void setNiceCoefficient(int niceCoefficient) {
		this.niceCoefficient = niceCoefficient;
	}
}
