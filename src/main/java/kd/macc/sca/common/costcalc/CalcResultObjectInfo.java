/*
 * Accumulates the quantities of one cost object for splitting cost among main, joint and
 * by-products. Callers set the identifying dimensions, then call the add methods any number of
 * times. The end quantity is computed from the running totals on each read and is never stored.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 成本对象的计算结果（主联副产品分配用）：数量从 0 开始累加，期末在产数量 = 期初 + 本期投入（计划产量） - 完工
 */
public class CalcResultObjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bizStatus;
	private Long manuorgId;
	private Long costObjectId;
	private Long costCenterId;
	private Long materialId;
	private Long matversion;
	private Long auxpty;
	private Long productgroupId;
	/** C 主产品，A 联产品，B 副产品 */
	private String productType;
	/**
	 * Every quantity starts at zero so the add methods can sum from the first call with no null
	 * check. Weight also starts at zero until setWeight replaces it.
	 */
	private BigDecimal weight = BigDecimal.ZERO;
	private BigDecimal startQty = BigDecimal.ZERO;
	private BigDecimal planQty = BigDecimal.ZERO;
	private BigDecimal finishQty = BigDecimal.ZERO;
	private BigDecimal stdQty = BigDecimal.ZERO;
	private BigDecimal totalQty = BigDecimal.ZERO;

	/**
	 * Worked example: start 2, plan 5 and finish 4 give 3. Because it is computed on each call, it
	 * reflects every earlier add. It goes negative when finished exceeds start plus plan.
	 */
	public BigDecimal getEndQty() {
		return startQty.add(planQty).subtract(finishQty);
	}

	/**
	 * Passing null throws NullPointerException from BigDecimal.add. The sum takes the larger scale
	 * of the two operands.
	 */
	public void addStartQty(BigDecimal qty) {
		startQty = startQty.add(qty);
	}

	public void addPlanQty(BigDecimal qty) {
		planQty = planQty.add(qty);
	}

	public void addFinishQty(BigDecimal qty) {
		finishQty = finishQty.add(qty);
	}

	public void addStdQty(BigDecimal qty) {
		stdQty = stdQty.add(qty);
	}

	public void addTotalQty(BigDecimal qty) {
		totalQty = totalQty.add(qty);
	}

	public BigDecimal getFinishQty() {
		return finishQty;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

	public void setManuorgId(Long manuorgId) {
		this.manuorgId = manuorgId;
	}

	public void setCostObjectId(Long costObjectId) {
		this.costObjectId = costObjectId;
	}

	public void setCostCenterId(Long costCenterId) {
		this.costCenterId = costCenterId;
	}

	public Long getCostCenterId() {
		return costCenterId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public Long getMatversion() {
		return matversion;
	}

	public void setMatversion(Long matversion) {
		this.matversion = matversion;
	}

	public Long getAuxpty() {
		return auxpty;
	}

	public void setAuxpty(Long auxpty) {
		this.auxpty = auxpty;
	}

	public Long getProductgroupId() {
		return productgroupId;
	}

	public void setProductgroupId(Long productgroupId) {
		this.productgroupId = productgroupId;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public BigDecimal getWeight() {
		return weight;
	}

	/**
	 * Replaces the zero default, and a null passed here stays null.
	 */
	public void setWeight(BigDecimal weight) {
		this.weight = weight;
	}

	@Override
	public String toString() {
		// Includes the derived end quantity, so a log line shows it beside the quantities it comes
		// from.
		return "CalcResultObjectInfo [costObjectId=" + costObjectId + ", costCenterId=" + costCenterId
				+ ", manuorgId=" + manuorgId + ", materialId=" + materialId + ", matversion=" + matversion
				+ ", auxpty=" + auxpty + ", productgroupId=" + productgroupId + ", productType=" + productType
				+ ", bizStatus=" + bizStatus + ", weight=" + weight + ", startQty=" + startQty + ", planQty="
				+ planQty + ", finishQty=" + finishQty + ", endQty=" + getEndQty() + ", stdQty=" + stdQty
				+ ", totalQty=" + totalQty + "]";
	}
}
