package kd.macc.sca.algox.costrec.input;

/**
 * Cost recovery input of actual costing: finished products from aca_calcresult.
 */
public class AcaCostRecDataInputService extends CostRecBaseDataInputService {

	@Override
	protected String getCalcResultEntity() {
		return "aca_calcresult";
	}
}
