package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one check: pass flag, the result text and one detail row per finding.
 */
public class SingleCalcCheckContext {

	private boolean pass = true;

	private String checkResult;

	private List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}

	public String getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(String checkResult) {
		this.checkResult = checkResult;
	}

	public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
		return checkDetailResult;
	}
}
