/*
 * Serializable holder for the variance reconciliation report's filters and display options, read
 * by DiffCheckQueryHelper. Every field has a plain getter and setter; only muldisplaymodel gets a
 * default when it is read.
 */
package kd.macc.sca.algox.restore.report;

import java.io.Serializable;
import java.util.List;

public class DiffCheckReportArgs implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 成本核算组织
	 */
	private Long orgId;
	/**
	 * 成本核算账簿
	 */
	private Long costaccountId;
	/**
	 * 计算期间
	 */
	private Long period;
	/**
	 * 成本币
	 */
	private Long currencyId;
	/**
	 * 金额精度
	 */
	private int amtprecision = 2;
	/**
	 * 成本中心
	 */
	private List<Long> costcenters;
	/**
	 * 物料过滤
	 */
	private List<Long> products;
	/**
	 * 仅显示有差异对象
	 */
	private boolean showdiffonly = true;
	/**
	 * 显示差异明细
	 */
	private boolean showdiffdetail = true;
	/**
	 * 差异类型过滤
	 */
	private String[] diffTypes;
	/**
	 * 显示模式
	 */
	private String displaymodel = "1";

	/**
	 * Comma-delimited tokens for optional grouping and sort dimensions (auxpty, configuredcode,
	 * tracknumber, project, wbs, lot). The query helper matches each one by substring, so the
	 * order of tokens does not matter.
	 */
	private String muldisplaymodel;

	/**
	 * 包含未分配差异
	 */
	private boolean displayunallocdiff = true;

	
	public Long getOrgId() {
		return orgId;
	}

	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	
	public Long getCostaccountId() {
		return costaccountId;
	}

	
	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}

	
	public Long getPeriod() {
		return period;
	}

	
	/**
	 * The period is used as a filter on three sources, turned into a book-date range for
	 * adjustment bills, and written into adjustment rows that lack one.
	 */
	public void setPeriod(Long period) {
		this.period = period;
	}

	
	public Long getCurrencyId() {
		return currencyId;
	}

	
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	
	public List<Long> getCostcenters() {
		return costcenters;
	}

	
	public void setCostcenters(List<Long> costcenters) {
		this.costcenters = costcenters;
	}

	
	public List<Long> getProducts() {
		return products;
	}

	
	public void setProducts(List<Long> products) {
		this.products = products;
	}

	
	public boolean isShowdiffonly() {
		return showdiffonly;
	}

	
	public void setShowdiffonly(boolean showdiffonly) {
		this.showdiffonly = showdiffonly;
	}

	
	public boolean isShowdiffdetail() {
		return showdiffdetail;
	}

	
	public void setShowdiffdetail(boolean showdiffdetail) {
		this.showdiffdetail = showdiffdetail;
	}


	
	public String[] getDiffTypes() {
		return diffTypes;
	}

	
	public void setDiffTypes(String[] diffTypes) {
		this.diffTypes = diffTypes;
	}


	
	public int getAmtprecision() {
		return amtprecision;
	}


	
	public void setAmtprecision(int amtprecision) {
		this.amtprecision = amtprecision;
	}


	
	/**
	 * When false, allocation, finish and unabsorbed rows are joined to cost objects with allocated
	 * variance, and adjustment entries must come from cost objects.
	 */
	public boolean isDisplayunallocdiff() {
		return displayunallocdiff;
	}


	
	public void setDisplayunallocdiff(boolean displayunallocdiff) {
		this.displayunallocdiff = displayunallocdiff;
	}


	
	public String getDisplaymodel() {
		return displaymodel;
	}


	
	public void setDisplaymodel(String displaymodel) {
		this.displaymodel = displaymodel;
	}


	
	/**
	 * A null value is replaced by ",material," and stored, so later reads and serialization see
	 * it. That value matches none of the optional tokens, so grouping uses only org, account,
	 * period, material and difftype.
	 */
	public String getMuldisplaymodel() {
		if (this.muldisplaymodel == null) {
			this.muldisplaymodel = ",material,";
		}
		return muldisplaymodel;
	}


	
	public void setMuldisplaymodel(String muldisplaymodel) {
		this.muldisplaymodel = muldisplaymodel;
	}

	
}
