/*
 * Forwards genBopHalfprdStructure unchanged to a new BopHalfprdStructureEngineV2 created on every
 * call.
 */
package kd.macc.sca.algox.costrec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BopHalfprdStructureEngine {
	private static final Log logger = LogFactory.getLog(BopHalfprdStructureEngine.class);
	private static final String ALGOKEY = "kd.macc.sca.mservice.recovery.BopHalfprdStructureEngine.";

	public void genBopHalfprdStructure(CostRecoveryParams crParams) {
		new BopHalfprdStructureEngineV2().genBopHalfprdStructure(crParams);
	}

}
