package kd.macc.cad.common.check;

/**
 * One calculation check. The runner hands it the shared context and reads back the result of this
 * check: it starts as passed with no detail rows, and doCheck only ever marks it failed.
 */
public abstract class AbstractSingleCalcCheckAction {

	private CalcCheckContext context;

	private SingleCalcCheckContext singleCheckContext;

	protected abstract void doCheck();

	public SingleCalcCheckContext check(CalcCheckContext context) {
		this.context = context;
		this.singleCheckContext = new SingleCalcCheckContext();
		doCheck();
		return singleCheckContext;
	}

	public CalcCheckContext getContext() {
		return context;
	}

	public SingleCalcCheckContext getSingleCheckContext() {
		return singleCheckContext;
	}

	protected String getAlgoKey(String method) {
		return getClass().getName() + "." + method;
	}
}
