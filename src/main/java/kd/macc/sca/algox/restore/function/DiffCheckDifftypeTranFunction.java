/*
 * Splits each input row into one copy per difference column that holds a nonzero amount and has a
 * type letter. Each copy gets that letter in difftype and the column's value in the amount column.
 * Copies are buffered and emitted only after the whole group has been read. The original rows are
 * never emitted, so a row whose difference columns are all null or zero, or all unmapped, yields
 * no output. The output schema is the input's.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * <p>
 * 还原差异检查：按差异字段拆分行，并转换difftype（差异类型）字段<br>
 * 每个非零差异字段生成一行，差异类型取该字段对应的类型，金额取该字段的值<br>
 */
public class DiffCheckDifftypeTranFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the column that receives each copy's amount; both constructors set it from their
	 * argument.
	 */
	private String amtField = "amount";
	/**
	 * When true, each row's noupdatecalfields setting is applied before splitting; the
	 * one-argument constructor leaves it false.
	 */
	private boolean isDealNoUpdateCalField = false;

	public DiffCheckDifftypeTranFunction(String amtField){
		this.amtField = amtField;
	}
	
	public DiffCheckDifftypeTranFunction(String amtField,boolean isDealNoUpdateCalField){
		this.amtField = amtField;
		this.isDealNoUpdateCalField = isDealNoUpdateCalField;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rowXs, Collector collector) {

		List<RowX> rows = new ArrayList<>(10);
		for (RowX row : rowXs) {
			// Runs before the copies are made, so every copy carries the zeroed tracknumber,
			// configuredcode and project.
			if(isDealNoUpdateCalField){
			  dealNonUpdateCalFields(row);
			}

			for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
				// compareTo is used for the zero test below, so 0 and 0.00 both count as zero and
				// produce no copy.
				BigDecimal val = row.getBigDecimal(sourceRowMeta.getFieldIndex(field));
				String type = getDiffType(field);
				if (val == null || BigDecimal.ZERO.compareTo(val) == 0) {
					continue;
				}
				// Example: orddiff 12.50, feediff 0, diffqty -3 give two copies, one with difftype
				// G and amount 12.50 and one with P and -3.
				if (type != null) {
					RowX newRow = row.copy();
					newRow.set(sourceRowMeta.getFieldIndex("difftype"), type);
					newRow.set(sourceRowMeta.getFieldIndex(amtField), val);
					rows.add(newRow);
				}
			}
		}

		for (RowX row : rows) {
			collector.collect(row);
		}
	}
	
	/**
	 * Fields listed under setnull are set to 0L, not null. Only tracknumber, configuredcode and
	 * project are recognised, and other names are ignored. Non-empty text must parse as a JSON
	 * object.
	 */
	private void dealNonUpdateCalFields(RowX row){
		String noupdatecalfields = row.getString(sourceRowMeta.getFieldIndex("noupdatecalfields"));

		//字段为空时，不处理
		if(StringUtils.isEmpty(noupdatecalfields)){
			return;
		}

		JSONObject jsonObj = JSON.parseObject(noupdatecalfields);
		JSONArray arr = jsonObj.getJSONArray("setnull");
		//array为空时，不处理
		if(arr == null || arr.isEmpty()){
			return;
		}

		Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
		for(int i = 0; i < arr.size(); i++){
			nullFields.add(arr.getString(i));
		}

		for(String nullField : nullFields){
			if("tracknumber".equals(nullField)){
				row.set(sourceRowMeta.getFieldIndex("tracknumber"), 0L);
			}

			if("configuredcode".equals(nullField)){
				row.set(sourceRowMeta.getFieldIndex("configuredcode"), 0L);
			}

			if("project".equals(nullField)){
				row.set(sourceRowMeta.getFieldIndex("project"), 0L);
			}
		}
		
	}
	
	/**
	 * Maps a difference column name to its one-letter type; null means the column is never split
	 * out by reduce.
	 */
	private String getDiffType(String diffField) {
	    switch (diffField) {
        case "orddiff":
          return "G";
        case "invoicediff":
          return "H";
        case "feediff":
          return "K";
        case "stdcostupamt":
          return "M";
        case "diffqty":
          return "P";
        case "madediff":
          return "Q";
        case "unjoindiffamt":
          return "R";
        case "madeupamt":
          return "S";
        case "otherdiff":
          return "T";
        case "falldiff":
          return "C";
        case "reservediffx":
          return "X";
        case "reservediffw":
          return "W";
        case "reservediffy":
          return "Y";

          default:
            return null;
      }
	}

}
