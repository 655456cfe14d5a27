package kd.macc.cad.common.check;

/**
 * One detail row of a check result.
 */
public class CalcCheckDetailResultInfo {

	private String checkDetailResult;

	public String getCheckDetailResult() {
		return checkDetailResult;
	}

	public void setCheckDetailResult(String checkDetailResult) {
		this.checkDetailResult = checkDetailResult;
	}
}
