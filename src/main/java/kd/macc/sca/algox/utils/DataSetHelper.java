package kd.macc.sca.algox.utils;

import kd.bos.algo.DataSet;

public class DataSetHelper {

	/**
	 * 按 a 的字段（名称与顺序）取 b 的列后合并；b 可多列、列序可不同
	 */
	public static DataSet union(DataSet a, DataSet b) {
		return a.union(b.select(a.getRowMeta().getFieldNames()));
	}
}
