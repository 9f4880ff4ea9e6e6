/*
 * Stands in for the rule-generation server (the SQLFpc and SQLMutation services of the maker),
 * which is not available. A small HTTP server on localhost, JDK only, that computes the rules
 * from the SQL of each request:
 *   POST /sqlfpc       full predicate coverage rules: all conditions of the WHERE true, each
 *                      top-level condition false, each compared column IS NULL
 *   POST /sqlmutation  mutants: each comparison operator replaced by each other one, each
 *                      top-level AND/OR swapped
 *   GET  /health       "ok"
 * The body of a POST is the JSON object {"sql","schema","options"} (schema and options are not
 * used); the answer is the rules XML. A body that is not such an object gives HTTP 400.
 * Start: java stubs/rulesservice/SqlRulesStubServer.java 8765
 */
package rulesservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlRulesStubServer {
	public static final String VERSION = "stand-in-1.0";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		String base = "http://localhost:" + server.getAddress().getPort();
		System.out.println("Rule service stand-in: " + base + "/sqlfpc " + base + "/sqlmutation");
	}

	/** Starts the server on localhost; port 0 takes a free port. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", SqlRulesStubServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		try {
			if (path.equals("/health"))
				reply(ex, method.equals("GET") ? 200 : 405, "text/plain", "ok");
			else if (!path.equals("/sqlfpc") && !path.equals("/sqlmutation"))
				reply(ex, 404, "text/plain", "Not found: " + path);
			else if (!method.equals("POST"))
				reply(ex, 405, "text/plain", "Use POST for " + path);
			else {
				Map<String, String> request = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).object();
				String sql = request.get("sql");
				if (sql == null || sql.trim().isEmpty())
					throw new IllegalArgumentException("the request has no sql");
				Rules rules = new Rules(sql);
				reply(ex, 200, "application/xml; charset=utf-8", path.equals("/sqlfpc") ? rules.fpc() : rules.mutants());
			}
		} catch (IllegalArgumentException e) {
			reply(ex, 400, "text/plain", "Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", "Can't compute the rules: " + e);
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** Reads a JSON object whose values are strings or null. */
	static class Json {
		private final String s;
		private int pos = 0;

		Json(String s) {
			this.s = s;
		}

		Map<String, String> object() {
			Map<String, String> map = new HashMap<>();
			expect('{');
			if (peek() == '}')
				pos++;
			else
				do {
					String key = string();
					expect(':');
					if (peek() == 'n' && s.startsWith("null", pos)) {
						pos += 4;
						map.put(key, null);
					} else
						map.put(key, string());
				} while (next(',', '}') == ',');
			if (peek() != 0)
				throw new IllegalArgumentException("text after the JSON object at " + pos);
			return map;
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (pos < s.length() && s.charAt(pos) != '"') {
				char c = s.charAt(pos++);
				if (c == '\\') {
					if (pos >= s.length())
						break;
					char e = s.charAt(pos++);
					int i = "\"\\/bfnrt".indexOf(e);
					if (i >= 0)
						c = "\"\\/\b\f\n\r\t".charAt(i);
					else if (e == 'u' && pos + 4 <= s.length()) {
						c = (char) Integer.parseInt(s.substring(pos, pos + 4), 16);
						pos += 4;
					} else
						throw new IllegalArgumentException("bad escape at " + pos);
				}
				sb.append(c);
			}
			expect('"');
			return sb.toString();
		}

		private char peek() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
			return pos < s.length() ? s.charAt(pos) : 0;
		}

		private void expect(char c) {
			next(c, c);
		}

		private char next(char a, char b) {
			char c = peek();
			if (c != a && c != b || c == 0)
				throw new IllegalArgumentException("expected " + a + " at " + pos + " of the JSON body");
			pos++;
			return c;
		}
	}

	/** A token of the SQL text: its position, kind, parenthesis depth and whether it is in a subquery. */
	static class Token {
		int start, end, depth;
		char kind; // w word, o comparison operator, s string, ( ) parentheses, x other
		boolean inSubquery;
		String text;

		boolean is(String word) {
			return kind == 'w' && text.equalsIgnoreCase(word);
		}
	}

	/** Computes the FPC rules and the mutants of a query from its text. */
	static class Rules {
		private static final List<String> OPS = Arrays.asList("=", "<>", "<", ">", "<=", ">=");
		private static final List<String> END_WHERE = Arrays.asList("GROUP", "HAVING", "ORDER", "UNION",
				"INTERSECT", "EXCEPT", "LIMIT", "FETCH");
		private static final List<String> NOT_COLUMNS = Arrays.asList("NULL", "TRUE", "FALSE", "NOT", "AND", "OR",
				"SELECT", "EXISTS", "CASE");

		private final String sql; // as requested
		private final String text; // without leading comment lines and trailing ;
		private final List<Token> tokens = new ArrayList<>();
		private int where = -1; // token index of WHERE
		private int whereEnd; // token index where the predicate ends
		private final List<Integer> connectors = new ArrayList<>(); // top-level AND/OR of the predicate

		Rules(String sql) {
			this.sql = sql;
			String t = sql.trim();
			while (t.startsWith("--"))
				t = t.indexOf('\n') < 0 ? "" : t.substring(t.indexOf('\n') + 1).trim();
			while (t.endsWith(";"))
				t = t.substring(0, t.length() - 1).trim();
			this.text = t;
			tokenize();
			for (int i = 0; i < tokens.size() && where < 0; i++)
				if (tokens.get(i).depth == 0 && tokens.get(i).is("WHERE"))
					where = i;
			whereEnd = tokens.size();
			boolean between = false;
			for (int i = where + 1; where >= 0 && i < tokens.size(); i++) {
				Token tk = tokens.get(i);
				if (tk.depth != 0)
					continue;
				if (tk.kind == 'w' && END_WHERE.contains(tk.text.toUpperCase())) {
					whereEnd = i;
					break;
				}
				if (tk.is("BETWEEN"))
					between = true;
				else if (tk.is("AND") && between)
					between = false;
				else if (tk.is("AND") || tk.is("OR"))
					connectors.add(i);
			}
		}

		private void tokenize() {
			Deque<Boolean> parens = new ArrayDeque<>(); // per open parenthesis: is it a subquery
			int i = 0;
			while (i < text.length()) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				}
				Token tk = new Token();
				tk.start = i;
				tk.depth = parens.size();
				if (c == '-' && text.startsWith("--", i)) {
					i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i);
					continue;
				} else if (c == '\'' || c == '"') {
					i = i + 1;
					while (i < text.length() && (text.charAt(i) != c || text.startsWith("" + c + c, i)))
						i += text.charAt(i) == c ? 2 : 1;
					i = Math.min(i + 1, text.length());
					tk.kind = c == '"' ? 'w' : 's';
				} else if (Character.isLetterOrDigit(c) || c == '_') {
					while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || "_$#.".indexOf(text.charAt(i)) >= 0))
						i++;
					tk.kind = Character.isDigit(c) ? 'x' : 'w';
				} else if (text.startsWith("<>", i) || text.startsWith("<=", i) || text.startsWith(">=", i) || text.startsWith("!=", i)) {
					i += 2;
					tk.kind = 'o';
				} else if ("=<>".indexOf(c) >= 0) {
					i++;
					tk.kind = 'o';
				} else {
					i++;
					tk.kind = c == '(' || c == ')' ? c : 'x';
				}
				tk.end = i;
				tk.text = text.substring(tk.start, tk.end);
				if (!tokens.isEmpty() && tokens.get(tokens.size() - 1).kind == '(' && tk.is("SELECT")) {
					parens.pop();
					parens.push(true);
				}
				tk.inSubquery = parens.contains(true);
				if (c == '(')
					parens.push(false);
				else if (c == ')' && !parens.isEmpty()) {
					tk.depth--;
					parens.pop();
				}
				tokens.add(tk);
			}
		}

		// the conditions of the predicate as [first token, end token) ranges, split at the top-level
		// OR connectors if any, otherwise at the AND connectors
		private List<int[]> conditions() {
			List<Integer> at = new ArrayList<>();
			for (int c : connectors)
				if (tokens.get(c).is("OR"))
					at.add(c);
			if (at.isEmpty())
				at = connectors;
			List<int[]> conds = new ArrayList<>();
			int from = where + 1;
			for (int c : at) {
				conds.add(new int[] { from, c });
				from = c + 1;
			}
			conds.add(new int[] { from, whereEnd });
			return conds;
		}

		private String between(int from, int to) {
			return text.substring(tokens.get(from).start, tokens.get(to - 1).end).trim();
		}

		private String head() {
			return text.substring(0, tokens.get(where).end) + " ";
		}

		private String tail() {
			return whereEnd < tokens.size() ? " " + text.substring(tokens.get(whereEnd).start) : "";
		}

		// the columns compared in a condition, outside subqueries
		private Set<String> columns(int[] cond) {
			Set<String> cols = new LinkedHashSet<>();
			for (int i = cond[0]; i < cond[1]; i++) {
				Token tk = tokens.get(i);
				if (tk.kind != 'w' || tk.inSubquery || NOT_COLUMNS.contains(tk.text.toUpperCase()))
					continue;
				Token prev = i > cond[0] ? tokens.get(i - 1) : null;
				Token next = i + 1 < cond[1] ? tokens.get(i + 1) : null;
				boolean compared = prev != null && prev.kind == 'o' || next != null && (next.kind == 'o'
						|| next.is("BETWEEN") || next.is("LIKE") || next.is("IN") || next.is("NOT"));
				if (compared)
					cols.add(tk.text);
			}
			return cols;
		}

		/**
		 * Rules come only from the top-level WHERE of the text: it is split at its top-level OR
		 * connectors, or at its AND connectors if there is no OR. Joins, GROUP BY, HAVING and the
		 * conditions inside subqueries give no rules here, unlike the SQLFpc service, which
		 * derives coverage rules from them too. A query with no WHERE, or with an empty one, gets
		 * a single rule that only asks for rows.
		 */
		String fpc() {
			StringBuilder rules = new StringBuilder();
			if (where < 0 || whereEnd == where + 1) {
				rule(rules, "fpcrule", 1, "S", "T", "all", "SELECT", text, "the query returns rows");
				return document("sqlfpc", "fpcrules", rules);
			}
			List<int[]> conds = conditions();
			List<String> texts = new ArrayList<>();
			for (int[] c : conds)
				texts.add(between(c[0], c[1]));
			int id = 0;
			rule(rules, "fpcrule", ++id, "S", "T", "all", "WHERE", query(texts, -1, null), "all conditions are true");
			for (int i = 0; i < conds.size(); i++) {
				rule(rules, "fpcrule", ++id, "S", "F", "c" + (i + 1), "WHERE", query(texts, i, "NOT (" + texts.get(i) + ")"),
						"condition " + (i + 1) + " is false, others true: " + texts.get(i));
				for (String col : columns(conds.get(i)))
					rule(rules, "fpcrule", ++id, "S", "N", "c" + (i + 1), "WHERE", query(texts, i, col + " IS NULL"),
							"column " + col + " of condition " + (i + 1) + " is null, others true");
			}
			return document("sqlfpc", "fpcrules", rules);
		}

		// the query whose WHERE holds every condition true, but condition i replaced by the given text
		private String query(List<String> conds, int i, String replaced) {
			StringBuilder where = new StringBuilder();
			for (int j = 0; j < conds.size(); j++)
				where.append(j > 0 ? " AND " : "").append("(").append(j == i ? replaced : conds.get(j)).append(")");
			return head() + where + tail();
		}

		/**
		 * Only two kinds of mutant are made here. One replaces each comparison operator of the
		 * WHERE with each of the other five. The other swaps each top-level AND or OR. The
		 * SQLMutation service also makes mutants of other clauses, operators, nulls and
		 * identifiers, and none of those appear here.
		 */
		String mutants() {
			StringBuilder rules = new StringBuilder();
			int id = 0;
			for (int i = where + 1; where >= 0 && i < whereEnd; i++) {
				Token tk = tokens.get(i);
				if (tk.kind != 'o')
					continue;
				String op = tk.text.equals("!=") ? "<>" : tk.text;
				for (String other : OPS)
					if (!other.equals(op))
						rule(rules, "mutant", ++id, "SC", "ROR", "ROR", "WHERE", replace(tk, other), tk.text + " to " + other);
			}
			for (int c : connectors) {
				Token tk = tokens.get(c);
				String other = tk.is("AND") ? "OR" : "AND";
				rule(rules, "mutant", ++id, "SC", "LCR", "LCR", "WHERE", replace(tk, other), tk.text.toUpperCase() + " to " + other);
			}
			return document("sqlmutation", "mutants", rules);
		}

		private String replace(Token tk, String by) {
			return text.substring(0, tk.start) + by + text.substring(tk.end);
		}

		private static void rule(StringBuilder sb, String element, int id, String category, String type, String subtype,
				String location, String sql, String description) {
			sb.append("<").append(element).append("><id>").append(id).append("</id><category>").append(category)
					.append("</category><type>").append(type).append("</type><subtype>").append(subtype)
					.append("</subtype><location>").append(location).append("</location><sql>").append(escape(sql))
					.append("</sql><description>").append(escape(description)).append("</description></")
					.append(element).append(">");
		}

		private String document(String root, String section, StringBuilder rules) {
			return "<" + root + " version=\"" + VERSION + "\"><sql>" + escape(sql) + "</sql><parsedsql>" + escape(text)
					+ "</parsedsql><" + section + ">" + rules + "</" + section + "></" + root + ">";
		}

		private static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}
}
