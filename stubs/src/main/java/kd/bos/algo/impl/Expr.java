// Stand-in for the host platform (kd.bos.algo): parser and evaluator of the data-set expression language (fields, literals, comparisons, and/or/!, in, is [not] null, + - /, concat, cast, case when, aliases).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public final class Expr {

	/** Scale of a division result. */
	private static final int DIVIDE_SCALE = 10;

	private final Node root;
	private final String alias;

	private Expr(Node root, String alias) {
		this.root = root;
		this.alias = alias;
	}

	/** Parses an expression with an optional alias: {@code e as a}, {@code e a}, {@code cast(...)as a}. */
	public static Expr parse(String text) {
		Parser p = new Parser(text);
		Node n = p.or();
		String alias;
		if (p.peekWord("as")) {
			p.next();
			alias = p.ident();
		} else if (p.peek() != null && p.peek().kind == Kind.WORD) {
			alias = p.ident();
		} else if (n instanceof FieldRef) {
			alias = ((FieldRef) n).name;
		} else {
			alias = text.trim();
		}
		if (p.peek() != null) {
			throw new IllegalArgumentException("unexpected '" + p.peek().text + "' in expression: " + text);
		}
		return new Expr(n, alias);
	}

	/** The name of an aliased expression, else the text of a plain field or of the expression. */
	public String alias() {
		return alias;
	}

	/** True when the expression is a plain field name. */
	boolean isField() {
		return root instanceof FieldRef;
	}

	public Object eval(RowMeta meta, Object[] row) {
		return root.eval(meta, row);
	}

	/** The type of the values this expression gives on rows of the given meta. */
	public DataType type(RowMeta meta) {
		return root.type(meta);
	}

	/** Splits on the commas that are outside parentheses and quotes; the parts are trimmed. */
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

	// ---------------------------------------------------------------- lexer

	private enum Kind {
		WORD, NUMBER, STRING, OP
	}

	private static final class Token {
		final Kind kind;
		final String text;

		Token(Kind kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	private static List<Token> lex(String s) {
		List<Token> out = new ArrayList<>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				int j = i;
				while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
					j++;
				}
				out.add(new Token(Kind.NUMBER, s.substring(i, j)));
				i = j;
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$' || s.charAt(j) == '.')) {
					j++;
				}
				out.add(new Token(Kind.WORD, s.substring(i, j)));
				i = j;
			} else if (c == '\'') {
				StringBuilder sb = new StringBuilder();
				int j = i + 1;
				while (true) {
					if (j >= n) {
						throw new IllegalArgumentException("unclosed string in expression: " + s);
					}
					char d = s.charAt(j);
					if (d == '\'') {
						if (j + 1 < n && s.charAt(j + 1) == '\'') {
							sb.append('\'');
							j += 2;
							continue;
						}
						break;
					}
					sb.append(d);
					j++;
				}
				out.add(new Token(Kind.STRING, sb.toString()));
				i = j + 1;
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (two.equals("==") || two.equals("!=") || two.equals("<>")) {
					out.add(new Token(Kind.OP, two));
					i += 2;
				} else if ("=<>!+-/(),".indexOf(c) >= 0) {
					out.add(new Token(Kind.OP, String.valueOf(c)));
					i++;
				} else {
					throw new IllegalArgumentException("unexpected character '" + c + "' in expression: " + s);
				}
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- parser

	private static final class Parser {
		private final String text;
		private final List<Token> tokens;
		private int pos;

		Parser(String text) {
			this.text = text;
			this.tokens = lex(text);
		}

		Token peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		Token next() {
			Token t = peek();
			if (t == null) {
				throw new IllegalArgumentException("unexpected end of expression: " + text);
			}
			pos++;
			return t;
		}

		boolean peekWord(String word) {
			Token t = peek();
			return t != null && t.kind == Kind.WORD && t.text.equalsIgnoreCase(word);
		}

		boolean peekOp(String op) {
			Token t = peek();
			return t != null && t.kind == Kind.OP && t.text.equals(op);
		}

		void expectWord(String word) {
			if (!peekWord(word)) {
				throw new IllegalArgumentException("expected '" + word + "' in expression: " + text);
			}
			pos++;
		}

		void expectOp(String op) {
			if (!peekOp(op)) {
				throw new IllegalArgumentException("expected '" + op + "' in expression: " + text);
			}
			pos++;
		}

		String ident() {
			Token t = next();
			if (t.kind != Kind.WORD) {
				throw new IllegalArgumentException("expected a name, found '" + t.text + "' in expression: " + text);
			}
			return t.text;
		}

		Node or() {
			Node n = and();
			while (peekWord("or")) {
				pos++;
				n = new Logic(false, n, and());
			}
			return n;
		}

		Node and() {
			Node n = not();
			while (peekWord("and")) {
				pos++;
				n = new Logic(true, n, not());
			}
			return n;
		}

		Node not() {
			if (peekOp("!")) {
				pos++;
				return new Not(not());
			}
			return comparison();
		}

		Node comparison() {
			Node left = additive();
			Token t = peek();
			if (t == null) {
				return left;
			}
			if (t.kind == Kind.OP && ("=".equals(t.text) || "==".equals(t.text) || "!=".equals(t.text) || "<>".equals(t.text)
					|| ">".equals(t.text) || "<".equals(t.text))) {
				pos++;
				return new Compare(t.text, left, additive());
			}
			if (peekWord("is")) {
				pos++;
				boolean negated = false;
				if (peekWord("not")) {
					pos++;
					negated = true;
				}
				expectWord("null");
				return new IsNull(left, negated);
			}
			if (peekWord("in")) {
				pos++;
				expectOp("(");
				List<Node> items = new ArrayList<>();
				items.add(additive());
				while (peekOp(",")) {
					pos++;
					items.add(additive());
				}
				expectOp(")");
				return new In(left, items);
			}
			return left;
		}

		Node additive() {
			Node n = multiplicative();
			while (peekOp("+") || peekOp("-")) {
				char op = next().text.charAt(0);
				n = new Arith(op, n, multiplicative());
			}
			return n;
		}

		Node multiplicative() {
			Node n = unary();
			// Only '/' is handled at this level, and the lexer does not accept '*', so a product
			// such as a * b fails to parse in this stub, whereas the platform's expression
			// language accepts multiplication.
			while (peekOp("/")) {
				pos++;
				n = new Arith('/', n, unary());
			}
			return n;
		}

		Node unary() {
			if (peekOp("-")) {
				pos++;
				return new Negate(unary());
			}
			return primary();
		}

		Node primary() {
			Token t = next();
			switch (t.kind) {
			case NUMBER:
				return new Literal(number(t.text));
			case STRING:
				return new Literal(t.text);
			case OP:
				if ("(".equals(t.text)) {
					Node n = or();
					expectOp(")");
					return n;
				}
				throw new IllegalArgumentException("unexpected '" + t.text + "' in expression: " + text);
			default:
				break;
			}
			String w = t.text.toLowerCase();
			if ("case".equals(w)) {
				return caseWhen();
			}
			if ("concat".equals(w) && peekOp("(")) {
				pos++;
				List<Node> args = new ArrayList<>();
				args.add(or());
				while (peekOp(",")) {
					pos++;
					args.add(or());
				}
				expectOp(")");
				return new Concat(args);
			}
			if ("cast".equals(w) && peekOp("(")) {
				pos++;
				Node e = or();
				expectWord("as");
				String typeName = ident();
				expectOp(")");
				return new Cast(e, castType(typeName));
			}
			return new FieldRef(t.text);
		}

		Node caseWhen() {
			List<Node> conds = new ArrayList<>();
			List<Node> values = new ArrayList<>();
			while (peekWord("when")) {
				pos++;
				conds.add(or());
				expectWord("then");
				values.add(or());
			}
			if (conds.isEmpty()) {
				throw new IllegalArgumentException("expected 'when' in expression: " + text);
			}
			Node otherwise = null;
			if (peekWord("else")) {
				pos++;
				otherwise = or();
			}
			expectWord("end");
			return new Case(conds, values, otherwise);
		}

		private DataType castType(String name) {
			switch (name.toLowerCase()) {
			case "string":
				return DataType.StringType;
			case "long":
				return DataType.LongType;
			default:
				throw new IllegalArgumentException("unknown cast type '" + name + "' in expression: " + text);
			}
		}

		private static Object number(String s) {
			if (s.endsWith("L") || s.endsWith("l")) {
				return Long.valueOf(s.substring(0, s.length() - 1));
			}
			if (s.indexOf('.') >= 0) {
				return new BigDecimal(s);
			}
			long v = Long.parseLong(s);
			return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
		}
	}

	// ---------------------------------------------------------------- nodes

	private abstract static class Node {
		abstract Object eval(RowMeta meta, Object[] row);

		abstract DataType type(RowMeta meta);
	}

	/** A node giving true or false. */
	private abstract static class Condition extends Node {
		@Override
		DataType type(RowMeta meta) {
			return DataType.BooleanType;
		}
	}

	/** The wider of two number types (Integer < Long < BigDecimal); text if either is text. */
	private static DataType promote(DataType a, DataType b) {
		if (a == null) {
			return b;
		}
		if (b == null || a.equals(b)) {
			return a;
		}
		if (DataType.StringType.equals(a) || DataType.StringType.equals(b)) {
			return DataType.StringType;
		}
		if (DataType.BigDecimalType.equals(a) || DataType.BigDecimalType.equals(b) || DataType.DoubleType.equals(a)
				|| DataType.DoubleType.equals(b)) {
			return DataType.BigDecimalType;
		}
		if (DataType.LongType.equals(a) || DataType.LongType.equals(b)) {
			return DataType.LongType;
		}
		return a;
	}

	private static final class FieldRef extends Node {
		final String name;
		private volatile Object[] cache = { null, -1 };

		FieldRef(String name) {
			this.name = name;
		}

		private int index(RowMeta meta) {
			Object[] c = cache;
			if (c[0] != meta) {
				c = new Object[] { meta, meta.getFieldIndex(name) };
				cache = c;
			}
			return (Integer) c[1];
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			return row[index(meta)];
		}

		@Override
		DataType type(RowMeta meta) {
			return meta.getField(index(meta)).getDataType();
		}
	}

	private static final class Literal extends Node {
		final Object value;

		Literal(Object value) {
			this.value = value;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			return value;
		}

		@Override
		DataType type(RowMeta meta) {
			if (value instanceof Integer) {
				return DataType.IntegerType;
			}
			if (value instanceof Long) {
				return DataType.LongType;
			}
			if (value instanceof BigDecimal) {
				return DataType.BigDecimalType;
			}
			return DataType.StringType;
		}
	}

	/** Equality across number types; a number and a numeric text compare by value. */
	private static boolean same(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			return Values.compare(a, b) == 0;
		}
		return a.equals(b);
	}

	private static final class Compare extends Condition {
		final String op;
		final Node left;
		final Node right;

		Compare(String op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			Object a = left.eval(meta, row);
			Object b = right.eval(meta, row);
			if (a == null || b == null) {
				return false;
			}
			switch (op) {
			case "=":
			case "==":
				return same(a, b);
			case "!=":
			case "<>":
				return !same(a, b);
			case ">":
				return Values.compare(a, b) > 0;
			default:
				return Values.compare(a, b) < 0;
			}
		}
	}

	private static final class IsNull extends Condition {
		final Node operand;
		final boolean negated;

		IsNull(Node operand, boolean negated) {
			this.operand = operand;
			this.negated = negated;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			return (operand.eval(meta, row) == null) != negated;
		}
	}

	private static final class In extends Condition {
		final Node operand;
		final List<Node> items;

		In(Node operand, List<Node> items) {
			this.operand = operand;
			this.items = items;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			Object v = operand.eval(meta, row);
			if (v == null) {
				return false;
			}
			for (Node item : items) {
				Object itemValue = item.eval(meta, row);
				if (itemValue != null && same(v, itemValue)) {
					return true;
				}
			}
			return false;
		}
	}

	private static final class Logic extends Condition {
		final boolean and;
		final Node left;
		final Node right;

		Logic(boolean and, Node left, Node right) {
			this.and = and;
			this.left = left;
			this.right = right;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			boolean a = Boolean.TRUE.equals(left.eval(meta, row));
			if (and ? !a : a) {
				return a;
			}
			return Boolean.TRUE.equals(right.eval(meta, row));
		}
	}

	private static final class Not extends Condition {
		final Node operand;

		Not(Node operand) {
			this.operand = operand;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			return !Boolean.TRUE.equals(operand.eval(meta, row));
		}
	}

	private static final class Arith extends Node {
		final char op;
		final Node left;
		final Node right;

		Arith(char op, Node left, Node right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			Object a = left.eval(meta, row);
			Object b = right.eval(meta, row);
			if (a == null || b == null) {
				return null;
			}
			if (op == '/') {
				return Values.toBigDecimal(a).divide(Values.toBigDecimal(b), DIVIDE_SCALE, RoundingMode.HALF_UP);
			}
			boolean whole = (a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer);
			if (whole) {
				long x = ((Number) a).longValue();
				long y = ((Number) b).longValue();
				long r = op == '+' ? x + y : x - y;
				return a instanceof Integer && b instanceof Integer ? (Object) (int) r : (Object) r;
			}
			BigDecimal x = Values.toBigDecimal(a);
			BigDecimal y = Values.toBigDecimal(b);
			return op == '+' ? x.add(y) : x.subtract(y);
		}

		@Override
		DataType type(RowMeta meta) {
			if (op == '/') {
				return DataType.BigDecimalType;
			}
			DataType t = promote(left.type(meta), right.type(meta));
			return DataType.StringType.equals(t) ? DataType.BigDecimalType : t;
		}
	}

	private static final class Negate extends Node {
		final Node operand;

		Negate(Node operand) {
			this.operand = operand;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			Object v = operand.eval(meta, row);
			if (v == null) {
				return null;
			}
			if (v instanceof Integer) {
				return -(Integer) v;
			}
			if (v instanceof Long) {
				return -(Long) v;
			}
			return Values.toBigDecimal(v).negate();
		}

		@Override
		DataType type(RowMeta meta) {
			DataType t = operand.type(meta);
			return DataType.IntegerType.equals(t) || DataType.LongType.equals(t) ? t : DataType.BigDecimalType;
		}
	}

	private static final class Concat extends Node {
		final List<Node> args;

		Concat(List<Node> args) {
			this.args = args;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			StringBuilder sb = new StringBuilder();
			for (Node a : args) {
				Object v = a.eval(meta, row);
				if (v != null) {
					sb.append(Values.toText(v));
				}
			}
			return sb.toString();
		}

		@Override
		DataType type(RowMeta meta) {
			return DataType.StringType;
		}
	}

	private static final class Cast extends Node {
		final Node operand;
		final DataType target;

		Cast(Node operand, DataType target) {
			this.operand = operand;
			this.target = target;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			return Values.convert(operand.eval(meta, row), target);
		}

		@Override
		DataType type(RowMeta meta) {
			return target;
		}
	}

	private static final class Case extends Node {
		final List<Node> conds;
		final List<Node> values;
		final Node otherwise;

		Case(List<Node> conds, List<Node> values, Node otherwise) {
			this.conds = conds;
			this.values = values;
			this.otherwise = otherwise;
		}

		@Override
		Object eval(RowMeta meta, Object[] row) {
			Object v = null;
			boolean matched = false;
			for (int i = 0; i < conds.size() && !matched; i++) {
				if (Boolean.TRUE.equals(conds.get(i).eval(meta, row))) {
					v = values.get(i).eval(meta, row);
					matched = true;
				}
			}
			if (!matched && otherwise != null) {
				v = otherwise.eval(meta, row);
			}
			return Values.convert(v, type(meta));
		}

		@Override
		DataType type(RowMeta meta) {
			DataType t = null;
			for (Node v : values) {
				t = promote(t, v.type(meta));
			}
			return otherwise == null ? t : promote(t, otherwise.type(meta));
		}
	}
}
