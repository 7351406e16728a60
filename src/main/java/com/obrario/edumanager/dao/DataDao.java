/*
 * Stores cached text blobs and contact records in a local database reached through DBAdapter, and
 * reads them back. Each method takes a Context and fetches DBAdapter.getInstance(context) itself.
 * When the context is null it does nothing, or returns null, 0 or false, so the singleton holds no
 * database state of its own. The insert methods for news, experts, schools, books, activities,
 * collections, contacts and the single-row tables delete the matching rows first and then insert,
 * so the paired find methods read back the last value written for that key. userInfo and
 * contactList rows are only appended, and are removed only by deleteUserInfo and
 * deleteContactsList.
 */
package com.obrario.edumanager.dao;

import android.content.Context;

import com.obrario.edumanager.utils.DBAdapter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class DataDao {

	/**
	 * Shared instance, created on the first getInstance call and returned unchanged afterwards.
	 */
	private static DataDao dataDao;

	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private DataDao() {
	}

	public static DataDao getInstance() {
		if (dataDao == null) {
			dataDao = new DataDao();
		}
		return dataDao;
	}

	// 插入新闻
	public void insertNews(Context context, String area, String focus,
			String data) {
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			// Deleting every row for the area before inserting keeps one news row per area for
			// findNewsFocus, findNewsData and findNewsFreshTime. updateTime holds milliseconds
			// since the epoch from new Date().getTime().
			dbAdapter.execSQL("delete from news where area = ? ",
					new String[] { area });
			dbAdapter.insert("news",
					new String[] { "focus", "data", "updateTime","area" }, new Object[] {
							focus, data, new Date().getTime(),area });
		}
	}

	// 插入专家
	public void insertExpert(Context context, String area, String data) {
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			dbAdapter.execSQL("delete from expert where area = ? ",
					new String[] { area });
			// Focus is written as an empty string because only data is read back, by
			// findExpertData.
			dbAdapter.insert("expert",
					new String[] { "focus", "data", "updateTime","area" }, new Object[] {
							"", data, new Date().getTime(),area });
		}
	}

	// 插入学校
	public void insertSchool(Context context, String area, String data) {
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			dbAdapter.execSQL("delete from school where area = ? ",
					new String[] { area });
			// Same one-row-per-area replacement as insertExpert, read back by findSchoolData;
			// focus is again left empty.
			dbAdapter.insert("school",
					new String[] { "focus", "data", "updateTime","area" }, new Object[] {
							"", data, new Date().getTime(),area });
		}
	}

	// 插入名师
	public void insertBooks(Context context, String userId, String focus,
			String data) {
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			// Keyed by userId rather than area, so each user keeps one cached book row for
			// findBookData and findBookFocus.
			dbAdapter.execSQL("delete from book where userId = ? ",
					new String[] { userId });
			dbAdapter.insert("book",
					new String[] { "focus", "data", "updateTime","userId" }, new Object[] {
							focus, data, new Date().getTime(),userId });
		}
	}

	// 插入活动
	public void insertActivity(Context context, String area, String focus,
			String data) {
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			dbAdapter.execSQL("delete from activity where area = ? ",
					new String[] { area });
			// Mirrors insertNews for the activity table; the updateTime written here is what
			// findActivityFreshTime returns.
			dbAdapter.insert("activity",
					new String[] { "focus", "data", "updateTime","area" }, new Object[] {
							focus, data, new Date().getTime(), area});
		}
	}

	public String findNewsFocus(Context context, String area) {
		String focus = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			String[] tempString = dbAdapter.queryItemString(
					"select focus from news where area = ? ",
					new String[] { area });
			// A null array leaves focus null. Otherwise only index 0 of the returned array is
			// read.
			if (tempString != null) {
				focus = tempString[0];
			}
		}
		return focus;
	}

	public String findNewsData(Context context, String area) {
		String data = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			// Reads the data column of the row insertNews wrote for this area, with the same null
			// handling as findNewsFocus.
			String[] tempString = dbAdapter.queryItemString(
					"select data from news where area = ? ",
					new String[] { area });
			if (tempString != null) {
				data = tempString[0];
			}
		}
		return data;
	}

	// find activity data
	public String findActivityData(Context context, String area) {
		String data = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			String[] tempString = dbAdapter.queryItemString(
					"select data from activity where area = ? ",
					new String[] { area });
			if (tempString != null) {
				data = tempString[0];
			}
		}
		return data;
	}

	// find book data
	public String findBookData(Context context, String userId) {
		String data = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			// Looks up by userId, the same key insertBooks deletes and inserts on.
			String[] tempString = dbAdapter.queryItemString(
					"select data from book where userId = ? ",
					new String[] { userId });
			if (tempString != null) {
				data = tempString[0];
			}
		}
		return data;
	}

	// find book focus
	public String findBookFocus(Context context, String userId) {
		String data = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			String[] tempString = dbAdapter.queryItemString(
					"select focus from book where userId = ? ",
					new String[] { userId });
			if (tempString != null) {
				data = tempString[0];
			}
		}
		return data;
	}

	// find school data
	public String findSchoolData(Context context, String area) {
		String data = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			// Reads the row insertSchool stores per area.
			String[] tempString = dbAdapter.queryItemString(
					"select data from school where area = ? ",
					new String[] { area });
			if (tempString != null) {
				data = tempString[0];
			}
		}
		return data;
	}

	// find expert data
	public String findExpertData(Context context, String area) {
		String data = null;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			// Reads the row insertExpert stores per area.
			String[] tempString = dbAdapter.queryItemString(
					"select data from expert where area = ? ",
					new String[] {area });
			if (tempString != null) {
				data = tempString[0];
			}
		}
		return data;
	}

	/**
	 * Returns the stored updateTime in milliseconds, or 0 when the context is null or no value
	 * comes back. For example, a row written at millis 5000 gives 5000. With no row, a caller
	 * computing now minus the result gets the whole current time, so an age check sees the cache
	 * as long expired.
	 */
	public long findNewsFreshTime(Context context,String area) {
		long time = 0;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			String[] tempString = dbAdapter.queryItemString(
					"select updateTime from news where area = ? ",
					new String[] {area });
			if (tempString != null) {
				// Long.parseLong throws NumberFormatException if the stored text is null or not a
				// decimal integer.
				time = Long.parseLong(tempString[0]);
			}
		}
		return time;
	}

	/**
	 * Same rule and 0 default as findNewsFreshTime, for the activity table.
	 */
	public long findActivityFreshTime(Context context, String area) {
		long time = 0;
		if (context != null) {
			DBAdapter dbAdapter = DBAdapter.getInstance(context);
			String[] tempString = dbAdapter.queryItemString(
					"select updateTime from activity where area = ? ",
					new String[] { area });
			if (tempString != null) {
				time = Long.parseLong(tempString[0]);
			}
		}
		return time;
	}

	public void insertColletions(Context context, String type,
			String subType, String id, String content) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// The triple type, subType and newsId identifies one entry. Deleting it first means
			// saving the same item again replaces its content and refreshes updateTime instead of
			// adding a second row.
			adapter.execSQL("delete from collections where type = ? and subType = ? and newsId = ? ",
					new String[] { type, subType, id });
			adapter.insert("collections", new String[] { "type", "subType",
					"newsId", "content", "updateTime" }, new Object[] { type,
					subType, id, content, new Date().getTime() });
		}
	}

	public void deleteCollections(Context context, String type,
			String subType, String id) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Removes the same row that insertColletions would replace for this triple.
			adapter.execSQL("delete from collections where type = ? and subType = ? and newsId = ? ",
					new String[] { type, subType, id });
		}
	}

	public List<Map> findCollectionsByType(Context context, String type) {
		if (context == null) {
			return null;
		} else {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// One map per row, holding only the content column, across every subType of the type.
			return adapter.queryListMap(
					"select content from collections where type = ? ",
					new String[] { type });
		}
	}

	public boolean ExistNewsOrActivity(Context context, String type, String id) {
		boolean flag = false;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			String[] tempStrings = adapter
					.queryItemString(
							"select count(*) from collections where type = ? and newsId = ?",
							new String[] { type, id });
			if (tempStrings != null) {
				String temp = tempStrings[0];
				// count(*) comes back as text. For example "2" parses to 2 and gives true, "0"
				// gives false, and no result keeps the default false.
				int count = Integer.parseInt(temp);
				flag = count > 0;
			}

		}
		return flag;
	}

	public void insertStage(Context context, String data) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// The whole table is emptied before the insert, so stage, like resourceType, teachType
			// and relation below, holds at most one row. That is why the matching find methods
			// take no key.
			adapter.execSQL("delete from stage");
			adapter.insert("stage", new String[] { "content", "updateTime" },
					new Object[] { data, new Date().getTime() });
		}
	}

	public void insertResourceType(Context context, String data) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			adapter.execSQL("delete from resourceType");
			adapter.insert("resourceType",
					new String[] { "content", "updateTime" }, new Object[] {
							data, new Date().getTime() });
		}
	}

	public void insertTeachType(Context context, String data) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			adapter.execSQL("delete from teachType");
			adapter.insert("teachType", new String[] { "content", "updateTime" },
					new Object[] { data, new Date().getTime() });
		}
	}

	public void insertRelation(Context context, String data) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			adapter.execSQL("delete from relation");
			adapter.insert("relation", new String[] { "content", "updateTime" },
					new Object[] { data, new Date().getTime() });
		}
	}
	
	public String findRelation(Context context){
		String data = null;
		if(context != null){
			DBAdapter adapter = DBAdapter.getInstance(context);
			// The query has no placeholders, so no bind arguments are passed.
			String[] temp = adapter.queryItemString("select content from relation", null);
			if(temp != null){
				data = temp[0];
			}
		}
		return data;
	}
	

	public String findStage(Context context) {
		String data = null;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			String[] temp = adapter.queryItemString(
					"select content from stage", null);
			if (temp != null) {
				data = temp[0];
			}
		}
		return data;
	}

	public String findResourceType(Context context) {
		String data = null;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			String[] temp = adapter.queryItemString(
					"select content from resourceType", null);
			if (temp != null) {
				data = temp[0];
			}
		}
		return data;
	}

	public String findTeachType(Context context) {
		String data = null;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			String[] temp = adapter.queryItemString(
					"select content from teachType", null);
			if (temp != null) {
				data = temp[0];
			}
		}
		return data;
	}

	public void insertContacts(Context context, String userId, String classId,
			String data) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// One row per userId and classId pair; findContacts matches the same two.
			adapter.execSQL(
					"delete from contacts where userId = ? and classId = ? ",
					new String[] { userId, classId });
			adapter.insert("contacts", new String[] { "userId", "classId",
					"content" }, new Object[] { userId, classId, data });
		}
	}
	
	public void insertRyContacts(Context context, String userId, String classId,
			String data) {
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Same one-row-per-userId-and-classId rule as insertContacts, in the ryContacts table
			// that findRyContacts and findAllRyContacts read.
			adapter.execSQL(
					"delete from ryContacts where userId = ? and classId = ? ",
					new String[] { userId, classId });
			adapter.insert("ryContacts", new String[] { "userId", "classId",
					"content" }, new Object[] { userId, classId, data });
		}
	}
	
	public void insertUserInfo(Context context,String userId, String classId,String rongUserId,String username,String photo){
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Appends without deleting, so two calls with the same userId and classId leave two
			// rows, and findUserInfoById may then match more than one.
			adapter.insert("userInfo", new String[]{"userId","classId","rongUserId","username","photo"}, new Object[]{userId,classId,rongUserId,username,photo});
		}
	}
	
	public void deleteUserInfo(Context context,String userId, String classId){
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Removes every userInfo row for the pair, whatever its rongUserId, which clears the
			// rows insertUserInfo appended.
			adapter.execSQL("delete from userInfo where userId = ? and classId = ? ",  new String[] { userId, classId });
		}
	}

	public String findContacts(Context context, String userId, String classId) {
		String data = null;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			String[] temp = adapter
					.queryItemString(
							"select content from contacts where userId = ? and classId = ?",
							new String[] { userId, classId });
			if (temp != null) {
				data = temp[0];
			}
		}
		return data;
	}
	/**
	 * 获取此用户下面的联系人
	 * @param context
	 * @param userId
	 * @param classId
	 * @return
	 */
	public String findRyContacts(Context context, String userId, String classId) {
		String data = null;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			String[] temp = adapter
					.queryItemString(
							"select content from ryContacts where userId = ? and classId = ?",
							new String[] { userId, classId });
			if (temp != null) {
				data = temp[0];
			}
		}
		return data;
	}
	/**
	 * 获取所有联系人数据
	 * @param context
	 * @param userId
	 * @return
	 */
	public String findAllRyContacts(Context context, String userId) {
		String data = null;
		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Matches every classId of the user, yet only the first value is kept. Because the
			// query has no ORDER BY, the SQL does not fix which classId's content that is.
			String[] temp = adapter
					.queryItemString(
							"select content from ryContacts where userId = ?",
							new String[] { userId });
			if (temp != null) {
				data = temp[0];
			}
		}
		return data;
	}
	
	public void deleteContactsList(Context context,String userId,String classId){
		if(context != null){
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Rows of the same user under other classIds are left untouched.
			adapter.execSQL("delete from contactList where userId = ? and classId = ?",new String[]{userId,classId});
		}
	}

	public void insertContactsList(Context context, String userId,
			String type, String classId, String username, String data) {

		if (context != null) {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// No delete here; repeated calls add rows until deleteContactsList clears that userId
			// and classId.
			adapter.insert("contactList", new String[] { "userId", "type",
					"classId", "username", "content" }, new Object[] { userId,
					type, classId, username, data });
		}
	}

	public List<Map> findContactsList(Context context, String userId,
			String type, String classId, String keyword) {

		if (context == null) {
			return null;
		} else {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// The keyword is wrapped as %keyword%, so username matches on any substring: "ab"
			// becomes "%ab%" and matches "cabin". A null keyword becomes the text "%null%", and
			// any % or _ inside the keyword keep their LIKE wildcard meaning.
			return adapter
					.queryListMap(
							"select content from contactList where userId = ? and  type = ?  and classId = ? and username like ?",
							new String[] { userId, type, classId,
									"%" + keyword + "%" });
		}
	}
	
	public List<Map> findUserInfoList(Context context,String userId){
		if (context == null) {
			return null;
		} else {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// select * gives every userInfo column that insertUserInfo writes (userId, classId,
			// rongUserId, username, photo), for all classIds of the user.
			return adapter
					.queryListMap(
							"select * from userInfo where userId = ? ",
							new String[] { userId });
		}
	}
	
	public Map findUserInfoById(Context context,String userId,String rongUserId){
		if (context == null) {
			return null;
		} else {
			DBAdapter adapter = DBAdapter.getInstance(context);
			// Returns a single map for the userId and rongUserId pair. When insertUserInfo has
			// appended duplicates, the SQL does not fix which of them that map describes.
			return adapter
					.queryItemMap(
							"select * from userInfo where userId = ? and rongUserId = ? ",
							new String[] {userId, rongUserId });
		}
	}

}
