// Stand-in for the host platform (kd.bos.algo): parser and evaluator of the data-set expression language.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public final class Expr {

	private final String text;

	private Expr(String text) {
		this.text = text;
	}

	public static Expr parse(String text) {
		return new Expr(text.trim());
	}

	public String alias() {
		return text;
	}

	public Object eval(RowMeta meta, Object[] row) {
		return row[meta.getFieldIndex(text)];
	}

	public DataType type(RowMeta meta) {
		return meta.getField(text).getDataType();
	}

	public static List<String> splitTopLevel(String commaSeparated) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < commaSeparated.length(); i++) {
			char c = commaSeparated.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				parts.add(commaSeparated.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(commaSeparated.substring(start).trim());
		return parts;
	}
}
