/*
 * Holds the eight dimensions that identify one material code and joins them into one string key.
 * Every numeric dimension defaults to 0 and the lot to an empty string. A caller can set only the
 * dimensions it uses, and the rest still take part in the key.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 物料编码维度：物料、版本、辅助属性、配置号、跟踪号、项目、批号、WBS
 */
public class MaterialCodeDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private long material = 0L;
	private long matversion = 0L;
	private long auxpty = 0L;
	private long configuredcode = 0L;
	private long tracknumber = 0L;
	private long project = 0L;
	private String lot = "";
	private long wbs = 0L;

	/**
	 * material@matversion@auxpty@configuredcode@tracknumber@project@lot@wbs, e.g. "10@0@0@0@0@0@L1@0"
	 * (DiffCalcHelper.getRowDimString builds the same form from a row).
	 */
	public String getMaterialKey() {
		// Fields are joined in a fixed order, so two objects give one key only when all eight
		// values match. A lot set to null is formatted as the text null and so gives a different
		// key than the default.
		return String.format("%s@%s@%s@%s@%s@%s@%s@%s", material, matversion, auxpty, configuredcode, tracknumber,
				project, lot, wbs);
	}

	public long getMaterial() {
		return material;
	}

	public void setMaterial(long material) {
		this.material = material;
	}

	public long getMatversion() {
		return matversion;
	}

	public void setMatversion(long matversion) {
		this.matversion = matversion;
	}

	public long getAuxpty() {
		return auxpty;
	}

	public void setAuxpty(long auxpty) {
		this.auxpty = auxpty;
	}

	public long getConfiguredcode() {
		return configuredcode;
	}

	public void setConfiguredcode(long configuredcode) {
		this.configuredcode = configuredcode;
	}

	public long getTracknumber() {
		return tracknumber;
	}

	public void setTracknumber(long tracknumber) {
		this.tracknumber = tracknumber;
	}

	public long getProject() {
		return project;
	}

	public void setProject(long project) {
		this.project = project;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}

	public long getWbs() {
		return wbs;
	}

	public void setWbs(long wbs) {
		this.wbs = wbs;
	}
}
