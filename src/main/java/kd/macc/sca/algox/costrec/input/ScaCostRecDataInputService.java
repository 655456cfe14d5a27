package kd.macc.sca.algox.costrec.input;

/**
 * Cost recovery input of standard costing: finished products from sca_calcresult.
 */
public class ScaCostRecDataInputService extends CostRecBaseDataInputService {

	@Override
	protected String getCalcResultEntity() {
		return "sca_calcresult";
	}
}
