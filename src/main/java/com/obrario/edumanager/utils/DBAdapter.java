/*
 * Singleton wrapper around one writable SQLite database whose version, file name, creation SQL and
 * upgrade SQL all come from string-array resources. getInstance builds the adapter and opens the
 * database on first use; close() releases it and clears the singleton, so the next getInstance
 * reopens it. Insert, update and delete accept either parallel column/value arrays or maps,
 * turning values into ContentValues and column names into "col = ? and ..." where clauses. Query
 * methods return rows as String arrays or column-name maps and close their cursors before
 * returning.
 */
package com.obrario.edumanager.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obrario.edumanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBAdapter {

	private static DBAdapter dbAdapter;
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private Context context;
	/**
	 * Read from R.array.DB_INFO: element 0 is parsed as the schema version and element 1 is the
	 * database name.
	 */
	private final String[] DB_INFO;
	private final String[] DB_CREATE_TABLE;
	private final String[] DB_UPDATE_TABLE;

	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// 创建表
			for (String sql : DB_CREATE_TABLE) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 升级数据库
			for (String str : DB_UPDATE_TABLE) {
				db.execSQL(str);
			}
		}

	}

	private DBAdapter(Context context) {
		this.context = context;
		// 初始化配置信息
		DB_INFO = this.context.getResources().getStringArray(R.array.DB_INFO);
		DB_CREATE_TABLE = this.context.getResources().getStringArray(
				R.array.DB_CREATE_TABLE);
		DB_UPDATE_TABLE = this.context.getResources().getStringArray(
				R.array.DB_UPDATE_TABLE);
		// 初始化DBHelper
		dbHelper = new DBHelper(this.context, DB_INFO[1], null,
				Integer.parseInt(DB_INFO[0]));
	}

	// 单例获取
	public static DBAdapter getInstance(Context context) {
		// The first caller's Context is kept for the life of the singleton; later calls return the
		// same open instance until close() resets it.
		if (dbAdapter == null) {
			dbAdapter = new DBAdapter(context);
			dbAdapter.open();
		}

		return dbAdapter;
	}

	// 打开
	public void open() {
		db = dbHelper.getWritableDatabase();
	}
	
	public SQLiteDatabase getDb(){
		return db;
	}

	// 关闭
	public void close() {
		db.close();
		dbHelper.close();
		// Clearing the static reference makes the next getInstance create a new adapter and reopen
		// the database.
		dbAdapter = null;
	}

	// 把数据放到contentVales中
	private void ContentValuesPut(ContentValues contentVales, String key,
			Object value) {
		// Null is stored as an empty string; values of types not listed below are skipped, so that
		// column is left out of the row.
		if (value == null) {
			contentVales.put(key, "");
		} else {
			String className = value.getClass().getName();
			if (className.equalsIgnoreCase("java.lang.String")) {
				contentVales.put(key, value.toString());
			} else if (className.equalsIgnoreCase("java.lang.Integer")) {
				contentVales.put(key, Integer.valueOf(value.toString()));
			} else if (className.equalsIgnoreCase("java.lang.Float")) {
				contentVales.put(key, Float.valueOf(value.toString()));
			} else if (className.equalsIgnoreCase("java.lang.Double")) {
				contentVales.put(key, Double.valueOf(value.toString()));
			} else if (className.equalsIgnoreCase("java.lang.Boolean")) {
				contentVales.put(key, Boolean.valueOf(value.toString()));
			} else if (className.equalsIgnoreCase("java.lang.Long")) {
				contentVales.put(key, Long.valueOf(value.toString()));
			} else if (className.equals("java.lang.Short")) {
				contentVales.put(key, Short.valueOf(value.toString()));
			}
		}
	}

	// 添加一新行
	public boolean insert(String tableName, String[] columns, Object[] values) {
		ContentValues content = new ContentValues();
		// columns and values are parallel arrays; values needs at least as many entries as
		// columns.
		for (int i = 0; i < columns.length; i++) {
			ContentValuesPut(content, columns[i], values[i]);
		}
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, so true means a row was
		// added.
		return db.insert(tableName, null, content) > 0;
	}

	// 添加一新行
	public boolean insert(String tableName, Map<String, Object> columnValues) {
		ContentValues content = new ContentValues();
		for (String key : columnValues.keySet()) {
			ContentValuesPut(content, key, columnValues.get(key));
		}
		return db.insert(tableName, null, content) > 0;
	}

	// 初始化where语句
	private String InitWhereSqlFromArray(String[] whereColumns) {
		// 整合WHERE语句
		String whereStr = "";
		// Example: {"id", "name"} yields "id = ? and name = ? ", whose placeholders bind to
		// whereParam in the same order.
		for (int i = 0; i < whereColumns.length; i++) {
			whereStr += (whereColumns[i] + " = ? ");
			if (i < whereColumns.length - 1) {
				whereStr += " and ";
			}
		}
		return whereStr;
	}

	// 使用Map方式整合where语句
	private Map<String, Object> InitWhereSqlFromMap(
			Map<String, String> whereParam, String whereSql,
			String[] whereSqlParam) {
		Set<String> set = whereParam.keySet();
		String[] temp = new String[whereParam.size()];
		int i = 0;
		// Builds the clause and the parameter array in the map's iteration order, so the i-th
		// placeholder matches temp[i]; both are returned in a map under the keys whereSql and
		// whereSqlParam.
		for (String key : set) {
			whereSql += (key + " = ? ");
			temp[i] = whereParam.get(key);
			if (i < set.size() - 1) {
				whereSql += " and ";
			}
			i++;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("whereSql", whereSql);
		map.put("whereSqlParam", temp);
		return map;
	}

	public boolean update(String tableName, String[] columns, Object[] values,
			String[] whereColumns, String[] whereParam) {
		ContentValues content = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			ContentValuesPut(content, columns[i], values[i]);
		}

		// 初始化where语句
		String whereStr = InitWhereSqlFromArray(whereColumns);

		// Returns true only when at least one row matched the where clause.
		int rows = db.update(tableName, content, whereStr, whereParam);

		return rows > 0;
	}

	public boolean update(String tableName, Map<String, Object> columnValues,
			Map<String, String> whereParam) {
		ContentValues content = new ContentValues();
		for (String key : columnValues.keySet()) {
			ContentValuesPut(content, key, columnValues.get(key));
		}

		// 初始化where语句
		String whereStr = "";
		String[] param = null;
		// whereStr starts empty, so the returned whereSql is only the generated clause.
		Map<String, Object> map = InitWhereSqlFromMap(whereParam, whereStr,
				param);

		int rows = db.update(tableName, content, map.get("whereSql").toString(),
				(String[]) map.get("whereSqlParam"));

		return rows > 0;
	}

	public boolean delete(String tableName, String[] whereColumns,
			String[] whereParam) {

		// 初始化where语句
		String whereStr = InitWhereSqlFromArray(whereColumns);

		int rows = db.delete(tableName, whereStr, whereParam);

		return rows > 0;
	}

	public boolean delete(String tableName, Map<String, String> whereParam) {

		// 初始化where语句
		String whereStr = "";
		String[] param = null;
		Map<String, Object> map = InitWhereSqlFromMap(whereParam, whereStr,
				param);

		int rows = db.delete(tableName, map.get("whereSql").toString(),
				(String[]) map.get("whereSqlParam"));

		return rows > 0;
	}

	// 查询列表
	public List<String[]> queryListArray(String sql, String[] params) {
		List<String[]> list = new ArrayList<String[]>();

		Cursor res = db.rawQuery(sql, params);
		while (res.moveToNext()) {
			String[] str = new String[res.getColumnCount()];
			for (int i = 0; i < res.getColumnCount(); i++) {
				str[i] = res.getString(i);
			}
			list.add(str);
		}

		res.close();

		return list;
	}

	// 查询结果并用map返回
	public List<Map> queryListMap(String sql, String[] params) {
		List<Map> list = new ArrayList<Map>();
		Cursor res = db.rawQuery(sql, params);
		int cl = res.getColumnCount();
		while (res.moveToNext()) {
			Map item = new HashMap();
			for (int i = 0; i < cl; i++) {
				// Values are boxed by SQLite storage type: REAL as Float, INTEGER via getInt as
				// Integer, TEXT as String, and NULL as a null entry; columns of any other type get
				// no entry.
				int type = res.getType(i);
				switch (type) {
				case Cursor.FIELD_TYPE_FLOAT:
					item.put(res.getColumnName(i), res.getFloat(i));
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					item.put(res.getColumnName(i), res.getInt(i));
					break;
				case Cursor.FIELD_TYPE_NULL:
					item.put(res.getColumnName(i), null);
					break;
				case Cursor.FIELD_TYPE_STRING:
					item.put(res.getColumnName(i), res.getString(i));
					break;
				}
			}
			list.add(item);
		}
		res.close();
		return list;
	}

	/**
	 * Returns only the first row as strings, or null when the query yields no rows.
	 */
	public String[] queryItemArray(String sql, String[] params) {
		Cursor res = db.rawQuery(sql, params);
		String[] str = null;
		if (res.moveToNext()) {
			str = new String[res.getColumnCount()];
			for (int i = 0; i < res.getColumnCount(); i++) {
				str[i] = res.getString(i);
			}
		}
		res.close();
		return str;
	}

	public String[] queryItemString(String sql, String[] params) {
		return queryItemArray(sql, params);
	}

	/**
	 * Unlike queryItemArray, this returns an empty map rather than null when no row matches.
	 */
	public Map queryItemMap(String sql, String[] params) {
		Cursor res = db.rawQuery(sql, params);
		Map map = new HashMap();
		if (res.moveToNext()) {
			for (int i = 0; i < res.getColumnCount(); i++) {
				int type = res.getType(i);
				switch (type) {
				case Cursor.FIELD_TYPE_FLOAT:
					map.put(res.getColumnName(i), res.getFloat(i));
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					map.put(res.getColumnName(i), res.getInt(i));
					break;
				case Cursor.FIELD_TYPE_NULL:
					map.put(res.getColumnName(i), null);
					break;
				case Cursor.FIELD_TYPE_STRING:
					map.put(res.getColumnName(i), res.getString(i));
					break;
				}
			}
		}
		res.close();
		return map;
	}

	// 统计数据
	public long count(String sql, String[] params) {
		// The statement must yield a single row and column, such as a COUNT query; each param is
		// bound as a string in order.
		SQLiteStatement ss = db.compileStatement(sql);
		ss.bindAllArgsAsStrings(params);

		return ss.simpleQueryForLong();
	}

	// 执行SQL
	public void execSQL(String sql) {
		db.execSQL(sql);
	}
	
	public void execSQL(String sql,Object[] params) {
		db.execSQL(sql,params);
	}
}
