/*
 * Maps a property type's Class.getName() to the ResultSet getter that POQLViewStatementSupport
 * calls by reflection. Types with no entry are logged and skipped there.
 */
package jp.co.alnevik.powerql;

import java.util.HashMap;
import java.util.Map;

/**
 * Beanのプロパティ型(Class#getName())から、ResultSetの取得メソッド名へのマップ
 */
public class TypeMappings {

	public static final Map java2ResultsetGetter = new HashMap();

	static {
		// Primitive and wrapper keys share one getter. java.util.Date uses getTimestamp so the
		// time of day is kept, and [B is the runtime name of byte[].
		String[][] map = {
			{"int", "getInt"}, {"java.lang.Integer", "getInt"},
			{"long", "getLong"}, {"java.lang.Long", "getLong"},
			{"short", "getShort"}, {"java.lang.Short", "getShort"},
			{"byte", "getByte"}, {"java.lang.Byte", "getByte"},
			{"double", "getDouble"}, {"java.lang.Double", "getDouble"},
			{"float", "getFloat"}, {"java.lang.Float", "getFloat"},
			{"boolean", "getBoolean"}, {"java.lang.Boolean", "getBoolean"},
			{"java.lang.String", "getString"},
			{"java.math.BigDecimal", "getBigDecimal"},
			{"java.util.Date", "getTimestamp"},
			{"java.sql.Date", "getDate"},
			{"java.sql.Time", "getTime"},
			{"java.sql.Timestamp", "getTimestamp"},
			{"[B", "getBytes"},
			// BLOB列は byte[] で取得し PoqlBlob に変換する
			{"java.sql.Blob", "getBytes"}, {"jp.co.alnevik.powerql.PoqlBlob", "getBytes"},
			{"java.lang.Object", "getObject"},
		};
		for (int i = 0; i < map.length; i++) {
			java2ResultsetGetter.put(map[i][0], map[i][1]);
		}
	}
}
