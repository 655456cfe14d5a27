/*
 * Holds one parent and child material pair, with the child's fields prefixed "sub", plus the
 * pair's tree position: level, two path strings and a leaf flag. Three string keys join the
 * identifying fields with "@" and are built lazily and cached. Each setter for a key field first
 * clears all three caches, so the next key getter rebuilds from current values. Long and lot
 * setters ignore null and keep the previous value. The number, level, path and leaf fields are in
 * no key and never clear the caches.
 */
package kd.macc.sca.algox.calc.input;

import java.io.Serializable;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class LevelMatCode implements Serializable {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * Zero and the empty string are the starting values, and a null passed to the matching setter
	 * leaves them in place.
	 */
	private long material = 0L;
	private long matversion = 0L;
	private long auxpty = 0L;
	private String materialnumber = "";
	private long configuredcode = 0L;
	private long tracknumber = 0L;
	private long project = 0L;
	private String lot = "";
	private long wbs = 0L;
	private long calckeycol = 0L;
	private long submaterial = 0L;
	private long submatversion = 0L;
	private long subauxpty = 0L;
	private String submaterialnumber = "";
	private long subconfiguredcode = 0L;
	private long subtracknumber = 0L;
	private long subproject = 0L;
	private String sublot = "";
	private long subwbs = 0L;
	private long subcalckeycol = 0L;

	/**
	 * These three fields do not feed any cached key, so their setters skip clearKey.
	 */
	private int level = 0;
	private String path = "";
	private String numberPath = "";

	/**
	 * A new instance counts as a leaf until setIsleaf(false) is called.
	 */
	private boolean isleaf = true;
	
	// 缓存的键，任一组成字段变化时清空
	private String parMaterialKey;
	private String subMaterialKey;
	private String uniqueKey;
	
	public LevelMatCode() {}
	
	/**
	 * All three caches are dropped together because getUniqueKey reads every field that the other
	 * two keys read. Key setters call this even when the new value equals the old one.
	 */
	private void clearKey() {
		parMaterialKey = null;
		subMaterialKey = null;
		uniqueKey = null;
	}
	
	@Override
	public String toString() {
		// Versions and the other identifying fields are left out, so two pairs that differ only in
		// those print the same text.
		return material + "@" + submaterial + "@" + level + "@" + isleaf;
	}
	
	public String getParMaterialKey() {
		if (parMaterialKey == null) {
			parMaterialKey = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s", material, matversion, auxpty, configuredcode, 
					tracknumber, project, lot, wbs, calckeycol);
		}
		return parMaterialKey;
	}
	
	/**
	 * Uses the same nine-slot layout as getParMaterialKey, filled from the sub fields, so a
	 * child's key can be compared with a parent's key built from matching values.
	 */
	public String getSubMaterialKey() {
		if (subMaterialKey == null) {
			subMaterialKey = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s", submaterial, submatversion, subauxpty, subconfiguredcode, 
					subtracknumber, subproject, sublot, subwbs, subcalckeycol);
		}
		return subMaterialKey;
	}
	
	/**
	 * The child part comes first. The result equals getSubMaterialKey() + "--" +
	 * getParMaterialKey(), so the same two materials in reversed roles give a different key.
	 */
	public String getUniqueKey() {
		if (uniqueKey == null) {
			uniqueKey = String.format("%s@%s@%s@%s@%s@%s@%s@%s@%s--%s@%s@%s@%s@%s@%s@%s@%s@%s", 
				submaterial, submatversion, subauxpty, subconfiguredcode, subtracknumber, subproject,
				sublot, subwbs, subcalckeycol,
				material, matversion, auxpty, configuredcode, tracknumber, project, lot, wbs, calckeycol);
		}
		return uniqueKey;
	}
	
	public long getMaterial() {
		return material;
	}

	/**
	 * A null argument returns before clearKey, leaving both the value and the cached keys
	 * unchanged.
	 */
	public void setMaterial(Long material) {
		if (material == null) {
			return;
		}
		clearKey();
		this.material = material;
	}

	public long getMatversion() {
		return matversion;
	}

	public void setMatversion(Long matversion) {
		if (matversion == null) {
			return;
		}
		clearKey();
		this.matversion = matversion;
	}

	public long getAuxpty() {
		return auxpty;
	}

	public void setAuxpty(Long auxpty) {
		if (auxpty == null) {
			return;
		}
		clearKey();
		this.auxpty = auxpty;
	}

	public String getMaterialnumber() {
		return materialnumber;
	}

	/**
	 * Unlike the key setters, this accepts null and leaves the caches alone.
	 */
	public void setMaterialnumber(String materialnumber) {
		this.materialnumber = materialnumber;
	}

	public long getConfiguredcode() {
		return configuredcode;
	}

	public void setConfiguredcode(Long configuredcode) {
		if (configuredcode == null) {
			return;
		}
		clearKey();
		this.configuredcode = configuredcode;
	}

	public long getTracknumber() {
		return tracknumber;
	}

	public void setTracknumber(Long tracknumber) {
		if (tracknumber == null) {
			return;
		}
		clearKey();
		this.tracknumber = tracknumber;
	}

	public long getProject() {
		return project;
	}

	public void setProject(Long project) {
		if (project == null) {
			return;
		}
		clearKey();
		this.project = project;
	}

	public long getWbs() {
		return wbs;
	}

	public void setWbs(Long wbs) {
		if (wbs == null) {
			return;
		}
		clearKey();
		this.wbs = wbs;
	}

	public String getLot() {
		return lot;
	}

	/**
	 * A null lot is ignored and keeps the current value, which starts as "".
	 */
	public void setLot(String lot) {
		if (lot == null) {
			return;
		}
		clearKey();
		this.lot = lot;
	}

	@SdkDeprecated
	public long getSubmaterial() {
		return submaterial;
	}

	public void setSubmaterial(Long submaterial) {
		if (submaterial == null) {
			return;
		}
		clearKey();
		this.submaterial = submaterial;
	}

	public long getSubmatversion() {
		return submatversion;
	}

	public void setSubmatversion(Long submatversion) {
		if (submatversion == null) {
			return;
		}
		clearKey();
		this.submatversion = submatversion;
	}

	public long getSubauxpty() {
		return subauxpty;
	}

	public void setSubauxpty(Long subauxpty) {
		if (subauxpty == null) {
			return;
		}
		clearKey();
		this.subauxpty = subauxpty;
	}

	public String getSubmaterialnumber() {
		return submaterialnumber;
	}

	public void setSubmaterialnumber(String submaterialnumber) {
		this.submaterialnumber = submaterialnumber;
	}

	public long getSubconfiguredcode() {
		return subconfiguredcode;
	}

	public void setSubconfiguredcode(Long subconfiguredcode) {
		if (subconfiguredcode == null) {
			return;
		}
		clearKey();
		this.subconfiguredcode = subconfiguredcode;
	}

	public long getSubtracknumber() {
		return subtracknumber;
	}

	public void setSubtracknumber(Long subtracknumber) {
		if (subtracknumber == null) {
			return;
		}
		clearKey();
		this.subtracknumber = subtracknumber;
	}

	public long getSubwbs() {
		return subwbs;
	}

	public void setSubwbs(Long subwbs) {
		if (subwbs == null) {
			return;
		}
		clearKey();
		this.subwbs = subwbs;
	}

	public long getSubproject() {
		return subproject;
	}

	public void setSubproject(Long subproject) {
		if (subproject == null) {
			return;
		}
		clearKey();
		this.subproject = subproject;
	}

	public String getSublot() {
		return sublot;
	}

	public void setSublot(String sublot) {
		if (sublot == null) {
			return;
		}
		clearKey();
		this.sublot = sublot;
	}

	public long getCalckeycol() {
		return calckeycol;
	}

	public void setCalckeycol(Long calckeycol) {
		if (calckeycol == null) {
			return;
		}
		clearKey();
		this.calckeycol = calckeycol;
	}

	public long getSubcalckeycol() {
		return subcalckeycol;
	}

	public void setSubcalckeycol(Long subcalckeycol) {
		if (subcalckeycol == null) {
			return;
		}
		clearKey();
		this.subcalckeycol = subcalckeycol;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * Changing the level never invalidates a cached key.
	 */
	public void setLevel(int level) {
		this.level = level;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public String getNumberPath() {
		return numberPath;
	}
	
	public void setNumberPath(String numberPath) {
		this.numberPath = numberPath;
	}
	
	public boolean isIsleaf() {
		return isleaf;
	}
	
	/**
	 * Plain assignment with no validation against the level or the path.
	 */
	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

}
