/*
 * Static helpers over the parallel DataSetX API, plus one that builds a plain DataSet from RowX
 * rows. The union helpers treat the first dataset's field list as the target layout: they project
 * the second dataset onto it and, when asked, first add its missing columns with type-based
 * defaults. The other helpers add zero or fixed-string columns, copy named values between rows,
 * and chain grouped sum, max and min aggregates. Each DataSetX helper returns a new DataSetX, so
 * callers must keep the returned value.
 */
package kd.macc.sca.algox.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;

public class DataSetXHelper {

	public static DataSetX union(DataSetX dataSet1,DataSetX dataSet2) {
		// Projects dataSet2 onto dataSet1's field names, in dataSet1's order, so both sides of the
		// union have the same columns in the same order.
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		return dataSet1.union(dataSet2);
	}
	
	
	public static DataSetX unionIfRowDiff(DataSetX dataSet1,DataSetX dataSet2) {
		// A null default means any missing string column is filled with a single space.
		return unionIfRowDiff(dataSet1,dataSet2,null);
	}
	/**
	 * 指定字符串填充默认值：""
	 * @param dataSet1
	 * @param dataSet2
	 * @return
	 */
	public static DataSetX unionIfRowDiffStrDefaultEmpty(DataSetX dataSet1,DataSetX dataSet2) {
		return unionIfRowDiff(dataSet1,dataSet2,"");
	}

	//dataSet1 -表结构大 ； dataSet2 表结构小，dataSet2 补齐缺少字段后向 dataSet1合并
	public static DataSetX unionIfRowDiff(DataSetX dataSet1,DataSetX dataSet2,String defaultString) {
		List<Field> missingFields = Lists.newArrayList(dataSet1.getRowMeta().getFields());
		List<Field> destFields = Lists.newArrayList(dataSet2.getRowMeta().getFields());
		// Field.equals decides which fields count as already present; what remains are the columns
		// dataSet2 lacks.
		missingFields.removeAll(destFields);
		Object[] values = new Object[missingFields.size()];
		// Example: if dataSet1 has id(Long), qty(BigDecimal) and name(String) and dataSet2 only
		// id, values becomes {BigDecimal.ZERO, " "}, or {BigDecimal.ZERO, ""} via
		// unionIfRowDiffStrDefaultEmpty. A type not listed below leaves its value null.
		for (int i = 0; i < missingFields.size(); i++) {
			DataType dt =  missingFields.get(i).getDataType();
			if (dt.equals(DataType.BigDecimalType)) {
				values[i] = BigDecimal.ZERO;
			} else if (dt.equals(DataType.BooleanType)) {
				values[i] = false;
			} else if (dt.equals(DataType.DoubleType)) {
				values[i] = 0.0;
			} else if (dt.equals(DataType.IntegerType)) {
				values[i] = 0;
			} else if (dt.equals(DataType.LongType)) {
				values[i] = 0L;
			} else if (dt.equals(DataType.StringType)) {
				if (defaultString != null) {
					values[i] = defaultString;
				}else {
					values[i] = " ";
				}
			}else if (dt.equals(DataType.TimestampType)) {
					// Takes the current time at the moment of the call, so every filled row gets
					// the same timestamp.
					values[i] = new Date();
			}
		}
		// When nothing is missing, addFields is skipped and only the projection below runs.
		if (missingFields.size()>0) {
			dataSet2 = dataSet2.addFields(missingFields.toArray(new Field[0]), values);
		}
		// The projection also drops any extra columns dataSet2 has that dataSet1 does not.
		dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
		return dataSet1.union(dataSet2);
	}
	
	public static RowX copyRowX(RowX destRow,RowMeta destRowMeta,RowX srcRow,RowMeta srcRowMeta,String[] copyFields) {
		for (String key:copyFields) {
			// Fields are looked up by name in each RowMeta, so the source and destination rows may
			// order their fields differently.
			destRow.set(destRowMeta.getFieldIndex(key), srcRow.get(srcRowMeta.getFieldIndex(key)));
		}
		return destRow;
	}
	
    /**
     * 把RowX集合转换成DataSet
     *
     * @param rows
     * @param orderArr
     * @param rowMeta
     * @return
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
        List<Object[]> dataList = new ArrayList<>(10);
        for (RowX row : rows) {
            // Stores each row's raw values; rowMeta must describe them in the same order.
            dataList.add(row.values());
        }

        DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils").createDataSet(dataList.iterator(), rowMeta);
        // A null orderArr keeps the rows in iteration order.
        if (orderArr == null) {
            return ds;
        } else {
            return ds.orderBy(orderArr);
        }
    }

	public static DataSetX addBigDecimalFields(DataSetX srcDataSetX, String[] fields) {
		// A null or empty field list returns the input unchanged.
		if (fields == null || fields.length == 0) {
			return srcDataSetX;
		}
		int length = fields.length;
		Field[] dsfields = new Field[length];
		Object[] defaultValues = new Object[length];
		for (int i = 0; i < fields.length; i++) {
			dsfields[i] = new Field(fields[i], DataType.BigDecimalType);
			defaultValues[i] = BigDecimal.ZERO;
		}
		return srcDataSetX.addFields(dsfields, defaultValues);
	}
	
	public static DataSetX addBgAndStrFields(DataSetX srcDataSetX, String[] fields,String[] strFields ,String[] defVals) {
		// Only fields is checked here. With no BigDecimal fields, the string fields are not added
		// either. defVals is read in step with strFields and needs at least as many entries.
		// Example: fields {a,b} and strFields {c} give length 3, and c lands at index 2 with
		// defVals[0].
		if (fields == null || fields.length == 0) {
			return srcDataSetX;
		}
		int length = fields.length+strFields.length;
		Field[] dsfields = new Field[length];
		Object[] defaultValues = new Object[length];
		for (int i = 0; i < fields.length; i++) {
			dsfields[i] = new Field(fields[i], DataType.BigDecimalType);
			defaultValues[i] = BigDecimal.ZERO;
		}
		for (int i = 0; i < strFields.length; i++) {
			dsfields[i+ fields.length] = new Field(strFields[i], DataType.StringType);
			defaultValues[i+ fields.length] = defVals[i];
		}
		return srcDataSetX.addFields(dsfields, defaultValues);
	}
	
	public static DataSetX groupBySum(DataSetX srcDataSetX, String[] groupfields, String[] sumfields) {
		 // Sums only, with no max or min fields.
		 return groupByAndDataDeal(srcDataSetX, groupfields,sumfields ,null,null);
	}
	
	
	
    /**
     * 并行计算专用分组汇总统计，支持同时汇总，最大值，最小值。
     * 特别注意，groupfields不能为空
     * @param srcDataSetX
     * @param groupfields 维度字段。
     * @param sumfields   汇总字段。
     * @param maxfields   最大值字段。
     * @param minFields   最小值字段。
     * @return
     */
	public static DataSetX groupByAndDataDeal(DataSetX srcDataSetX, String[] groupfields, String[] sumfields, String[] maxfields,String[] minFields) {
		// An empty group field array is rejected before grouping.
		if (groupfields.length == 0) {
			throw new KDBizException("group field is null");
		}
		
		DataSetX dataDsx = null;
		Grouper detailGrouper = srcDataSetX.groupBy(groupfields);
		if (null != sumfields) {
			for (String sumField : sumfields) {
				// The first aggregate starts from the Grouper and each later one is chained onto
				// its result, in the order sums, then max, then min.
				if (dataDsx == null) {
					dataDsx = detailGrouper.sum(sumField);
				} else {
					dataDsx = dataDsx.sum(sumField);
				}
			}
		}
		
		if (null != maxfields) {
			for (String maxField : maxfields) {
				if (dataDsx == null) {
					dataDsx = detailGrouper.max(maxField);
				} else {
					dataDsx = dataDsx.max(maxField);
				}
			}
		}
		
		if (null != minFields) {
			for (String minField : minFields) {
				if (dataDsx == null) {
					dataDsx = detailGrouper.min(minField);
				} else {
					dataDsx = dataDsx.min(minField);
				}
			}
		}
		
		// With no aggregate fields at all, the source comes back ungrouped.
		if (dataDsx == null) {
			return srcDataSetX;
		}
		return dataDsx;
	}
}
