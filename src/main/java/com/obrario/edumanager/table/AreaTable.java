/*
 * Stores and queries a tree of administrative areas in the local "area" table through the
 * DBAdapter singleton, plus a short "areaHistory" list of areas the user picked. saveArea replaces
 * the whole table with a nested list, walked by recursionInsertArea, and stamps every row with one
 * save time that checkArea later reads to decide whether the cache has expired. The lookup methods
 * return rows as maps keyed by the column-name constants below. Name lookups, upward walks via
 * parentCode and fuzzy search turn free text or a single code into area rows.
 */
package com.obrario.edumanager.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.obrario.edumanager.R;
import com.obrario.edumanager.bean.Location;
import com.obrario.edumanager.bean.MetaData;
import com.obrario.edumanager.utils.DBAdapter;
import com.obrario.edumanager.utils.ResourcesUtils;
import com.obrario.edumanager.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AreaTable
{
	/**
	 * Created lazily on the first getInstance call and reused afterwards; the class holds no other
	 * state.
	 */
	private static AreaTable table = null;

	private AreaTable()
	{
		;
	}

	public static AreaTable getInstance()
	{
		if (table == null)
		{
			table = new AreaTable();
		}
		return table;
	}

	/**
	 * Column names of the area tables, also used as keys when reading row maps and the maps passed
	 * to saveHistoryArea.
	 */
	public static final String SHORT_NAME = "shortName";

	public static final String AREA_NAME = "areaName";

	public static final String AREA_CODE = "areaCode";

	public static final String PARENT_CODE = "parentCode";

	public static final String LETTER = "letter";

	public static final String SPELL = "spell";

	public static final String IS_SPECIAL = "isSpecial";

	public static final String IS_MUNICIPALITY = "isMunicipality";

	public static final String LEVEL = "level";

	public static final String LEAF = "leaf";

	/**
	 * 检测是否有更新数据
	 * 
	 * @return
	 */
	public MetaData checkArea(Context context)
	{
		// With a null context or no rows, the MetaData is returned as constructed, without setting
		// exist or expire.
		MetaData metaData = new MetaData();
		if (context != null)
		{
			DBAdapter db = DBAdapter.getInstance(context);
			
			// Reads only the first row, since saveArea writes the same updateTime into every row
			// of one save.
			String[] content = db.queryItemString("select updateTime from area limit 0,1 ", new String[] {});
			
			if (content != null)
			{
				metaData.setExist(true);
				metaData.setExpire(false);
				
				long updateTime = Long.parseLong(content[0]);
				long now = new Date().getTime();
				
				// The configured value is in hours and the long literals keep the product in long
				// arithmetic; e.g. 24 gives 24 * 3600 * 1000 = 86,400,000 ms, so data saved more
				// than one day ago is flagged expired.
				if ((now - updateTime) > ResourcesUtils.getInteger(context, R.integer.areaExpireTime) * 3600L * 1000l)
				{
					metaData.setExpire(true);
				}
			}
		}
		return metaData;
	}

	/**
	 * 保存数据
	 * 
	 * @param context
	 * @param areaList
	 */
	public boolean saveArea(Context context, List<Map> areaList)
	{
		if (context != null)
		{
			SQLiteDatabase db = DBAdapter.getInstance(context).getDb();
			
			Date now = new Date();
			
			// The save time is written into the SQL text rather than bound, so every inserted row
			// gets the same updateTime and the ten placeholders match the ten bound arguments in
			// recursionInsertArea.
			SQLiteStatement sst = db.compileStatement("insert into area(areaCode,areaName,shortName,parentCode,spell,letter,level,isMunicipality,isSpecial,leaf,updateTime) values(?,?,?,?,?,?,?,?,?,?," + now.getTime() + ")");
			
			db.beginTransaction();
			
			// The delete and all inserts share one transaction, so the old rows are replaced only
			// when setTransactionSuccessful is reached and endTransaction commits.
			db.execSQL("delete from area");
			
			recursionInsertArea(sst, areaList);
			
			db.setTransactionSuccessful();
			db.endTransaction();
			sst.close();
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 获得省，直辖市列表
	 * 
	 * @param context
	 * @return
	 */
	public List<Map> findAreaList(Context context)
	{
		if (context == null)
		{
			return null;
		}
		// Only rows whose level is 1 or 2 are returned.
		String sql = "select * from area where level in (1,2)";
		
		DBAdapter db = DBAdapter.getInstance(context);
		
		return db.queryListMap(sql, new String[] {});
	}
	
	public Map getArea(Context context, String areaCode)
	{
		String sql = "select * from area where areaCode = ? limit 0,1";
		
		DBAdapter db = DBAdapter.getInstance(context);
		
		return db.queryItemMap(sql, new String[]
		{
			areaCode
		});
	}

	/**
	 * 根据地址名字，查找行政区
	 * @param context
	 * @param areaName
	 * @return
	 */
	public Map findAreaByAreaName(Context context, String areaName)
	{
		String sql = "select * from area where areaName = ? or shortName = ? limit 0,1 ";
		
		DBAdapter db = DBAdapter.getInstance(context);
		
		return db.queryItemMap(sql, new String[]
		{
			areaName, areaName
		});
	}
	
	/**
	 * 根据地址名字，查找行政区
	 * @param context
	 * @param location
	 * @return
	 */
	public List<Map> findAreaByLocation(Context context, Location location)
	{
		String province = location.getProvince();
		String city = location.getCity();
		String district = location.getDistrict();
		
		List<Map> list = new ArrayList<Map>();
		
		Map map;
		// Lookups run from district to city to province, so the list holds the most specific
		// matches first; blank parts and names with no match are skipped.
		if(StringUtils.isNotBlank(district))
		{
			map = findAreaByAreaName(context, district);
			if(!map.isEmpty())
			{
				list.add(map);
			}
		}
		
		if(StringUtils.isNotBlank(city))
		{
			map = findAreaByAreaName(context, city);
			if(!map.isEmpty())
			{
				list.add(map);
			}
		}
		
		if(StringUtils.isNotBlank(province))
		{
			 // The province is matched on its first two characters only, against either areaName
			 // or shortName.
			 map = findAreaByAreaName(context, province.substring(0,2));
			 if(!map.isEmpty())
			 {
			 	list.add(map);
			 }
		}

		return list;
	}

	/**
	 * 根据上级，查找下级列表
	 * 
	 * @param context
	 * @param parent
	 * @return
	 */
	public List<Map> findAreaListByParent(Context context, String parent)
	{
		if (context == null)
		{
			return null;
		}
		String sql = "select * from area where parentCode = ?";
		
		DBAdapter db = DBAdapter.getInstance(context);
		
		return db.queryListMap(sql, new String[]
		{
			parent
		});
	}

	/**
	 * 递归向上找到，找到一直找到省份
	 * 
	 * @param context
	 * @param areaCode
	 * @param areaList
	 */
	public List<Map> recursionUpArea(Context context, String areaCode, List<Map> areaList)
	{
		if (areaList == null)
		{
			areaList = new ArrayList<Map>();
		}
		// Walks parentCode links upward, adding each found row after its child, until the code is
		// blank or getArea returns null; the list starts with the given area and ends at the
		// topmost one found.
		if (!StringUtils.isBlank(areaCode))
		{
			Map map = getArea(context, areaCode);
			if (map != null)
			{
				areaList.add(map);
				recursionUpArea(context, Utils.getString(map.get(PARENT_CODE)), areaList);
			}
		}
		return areaList;
	}
	
	/**
	 * 搜索行政区列表
	 * @param context
	 * @param key
	 */
	public List<Map> searchAreaList(Context context, String key)
	{
		// The spell column gets a looser pattern than the other three columns, and at most 20 rows
		// are returned.
		String sql = "select * from area where areaName like ? or shortName like ?  or spell like ? or letter like ? limit 0,20";
		
		DBAdapter db = DBAdapter.getInstance(context);
		
		String value = "%" + key + "%";
		
		char[] keyarray = value.toCharArray();
		
		// 拼音模糊匹配：每个字符之间插入通配符
		StringBuilder sb = new StringBuilder();
		if(keyarray != null && keyarray.length>0)
		{
			// The loop runs over the already wrapped value, so for key "bj" the chars are %, b, j,
			// % and the pattern becomes "%%%b%j%%%", matching any spell that contains b and later
			// j.
			for (int i = 0; i < keyarray.length; i++)
			{
				if(i==0)
				{
					sb.append("%");
				}
				sb.append(keyarray[i]+"%");
			}
		}
		return db.queryListMap(sql, new String[]
		{
				value,value,sb.toString(),value
		});
	}
	
	/**
	 * 查找历史经常查询的
	 * @return
	 */
	public List<Map> searchHistory(Context context)
	{
		String sql = "select * from areaHistory order by id desc limit 0,20";

		DBAdapter db = DBAdapter.getInstance(context);

		return db.queryListMap(sql, new String[]{});
	}
	
	public boolean saveHistoryArea(Context context, Map area)
	{
		if (context != null)
		{
			SQLiteDatabase db = DBAdapter.getInstance(context).getDb();
			
			String sql = "insert into areaHistory(areaCode,areaName,shortName,parentCode,spell,letter,level,isMunicipality,isSpecial,leaf) values(?,?,?,?,?,?,?,?,?,?)";
			
			db.beginTransaction();

			// Removing any earlier entry with the same areaCode first keeps each code at most
			// once; a repeated pick is re-added as a new row, and searchHistory orders rows by id
			// descending.
			db.execSQL("delete from areaHistory where areaCode = ? ", new String[] {Utils.getString(area.get(AREA_CODE))});
			
			String[] args = new String[]
			{
					Utils.getString(area.get(AREA_CODE)),
					Utils.getString(area.get(AREA_NAME)),
					Utils.getString(area.get(SHORT_NAME)),
					Utils.getString(area.get(PARENT_CODE)),
					Utils.getString(area.get(SPELL)),
					Utils.getString(area.get(LETTER)),
					Utils.getString(area.get(LEVEL)),
					Utils.getString(area.get(IS_MUNICIPALITY)),
					Utils.getString(area.get(IS_SPECIAL)),
					Utils.getString(area.get(LEAF))
			};

			db.execSQL(sql,args);
			
			db.setTransactionSuccessful();
			db.endTransaction();

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Depth-first insert: each area is written before its subAreas, all through the single
	 * compiled statement from saveArea.
	 */
	public void recursionInsertArea(SQLiteStatement sst, List<Map> areaList)
	{
		if (areaList == null || areaList.isEmpty())
		{
			return;
		}
		for (Map area : areaList)
		{
			List<Map> subList = (List<Map>) area.get("subAreas");
			
			// 判断是否为叶子节点
			String leaf = "0";
			
			// An area whose subAreas is missing or empty is stored with leaf "1", otherwise "0".
			if (subList == null || subList.isEmpty())
			{
				leaf = "1";
			}

			// The short name is read from the input key "areaShortName" rather than SHORT_NAME,
			// and spell is lower-cased before storage.
			String[] args = new String[] 
			{ 
				Utils.getString(area.get(AREA_CODE)),
				Utils.getString(area.get(AREA_NAME)),
				Utils.getString(area.get("areaShortName")),
				Utils.getString(area.get(PARENT_CODE)),
				Utils.getString(area.get(SPELL)).toLowerCase(),
				Utils.getString(area.get(LETTER)),
				Utils.getString(area.get(LEVEL)),
				Utils.getString(area.get(IS_MUNICIPALITY)),
				Utils.getString(area.get(IS_SPECIAL)),
				Utils.getString(leaf)
			};
			
			sst.bindAllArgsAsStrings(args);
			
			sst.executeInsert();
			
			recursionInsertArea(sst, subList);
		}
	}
}
