/*
 * Keeps per-user download tasks in the MyDownLoad table, each row identified by a random UUID
 * seqId. addDownLoadInfo queues a task as waiting, findCanRunningData picks waiting or downloading
 * rows not already running, and changeDownLoadStatus, saveFilePath and updateDownLoadInfo update
 * that row by seqId as it progresses. Finished rows have status done, which splits
 * findDoneDownLoadInfo from findUnDoneDownLoadInfo. deleteDownLoadInfo removes the row and then
 * the file at its stored path.
 */
package com.obrario.edumanager.table;

import android.content.Context;

import com.obrario.edumanager.utils.DBAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MyDownLoadTable
{
	/**
	 * Created lazily on the first getInstance call and reused; the class keeps no other state.
	 */
	private static MyDownLoadTable table = null;

	private MyDownLoadTable()
	{
		;
	}

	public static MyDownLoadTable getInstance()
	{
		if (table == null)
		{
			table = new MyDownLoadTable();
		}
		return table;
	}

	public static final String TABLE_NAME = "MyDownLoad";

	public static final String ID = "id";

	public static final String SEQ_ID = "seqId";

	public static final String USER_ID = "userId";

	public static final String DATA_ID = "dataId";

	public static final String STATUS = "status";

	public static final String PATH = "path";

	public static final String PERCENT = "percent";

	public static final String SPEED = "speed";

	public static final String TYPE = "type";

	public static final String TITLE = "title";
	
	public static final String SUB_TITLE = "subTitle";

	public static final String FILE_SIZE = "fileSize";

	public static final String CUR_SIZE = "curSize";

	public static final String DOWN_URL = "downUrl";

	public static final String OTHER = "other";

	/**
	 * Status values stored in the status column; rows start as waiting.
	 */
	public static final String STATUS_WAITING = "waiting";
	
	public static final String STATUS_DOWNLOADING = "downloading";

	public static final String STATUS_STOP = "stop";

	public static final String STATUS_DONE = "done";

	/**
	 * 查询没有完成的数据
	 * 
	 * @param context
	 * @param userId
	 * @return
	 */
	public List<Map> findUnDoneDownLoadInfo(Context context, String userId)
	{
		// Any status other than done matches, so waiting, downloading and stop rows are all
		// returned.
		String sql = "select * from " + TABLE_NAME + " where userId = ? and status != ? ";
		
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		return dbAdapter.queryListMap(sql, new String[] { userId, STATUS_DONE });
	}
	
	/**
	 * 查询已经下载完成的数据
	 * 
	 * @param context
	 * @param userId
	 * @return
	 */
	public List<Map> findDoneDownLoadInfo(Context context, String userId)
	{
		String sql = "select * from " + TABLE_NAME + " where userId = ? and status = ? ";
		
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		return dbAdapter.queryListMap(sql, new String[] { userId, STATUS_DONE });
	}
	
	/**
	 * 删除下载信息
	 * 
	 * @param context
	 * @param seqId
	 * @return
	 */
	public boolean deleteDownLoadInfo(Context context, String seqId)
	{
		// The row is read first to obtain its file path; a seqId with no row counts as already
		// deleted and returns true.
		Map data = getDownLoadInfo(context, seqId);
		
		if (data == null || data.isEmpty())
		{
			return true;
		}
		
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		Map<String, String> map = new HashMap<String, String>();
		
		map.put(SEQ_ID, String.valueOf(seqId));
		
		boolean bool = dbAdapter.delete(TABLE_NAME, map);
		
		// The file is removed only after the row delete succeeds, and the result of file.delete is
		// not checked.
		if (bool)
		{
			String path = (String)data.get(PATH);
			
			if(StringUtils.isNotBlank(path))
			{
				File file = new File(path);
				
				if(file.exists())
				{
					file.delete();
				}
			}
		}
		
		return bool;
	}
	
	/**
	 * 获取下载信息
	 * 
	 * @param context
	 * @param seqId
	 * @return
	 */
	public Map getDownLoadInfo(Context context, String seqId)
	{
		String sql = "select * from " + TABLE_NAME + " where seqId = ?";
		
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		return dbAdapter.queryItemMap(sql, new String[] 
		{ 
			String.valueOf(seqId) 
		});
	}

	public boolean changeDownLoadStatus(Context context, String seqId, String status)
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put(STATUS, status);
		
		Map<String, String> where = new HashMap<String, String>();
		
		// When seqId is null no condition is put into the where map.
		if (seqId != null)
		{
			where.put(SEQ_ID, seqId);
		}
		
		return dbAdapter.update(TABLE_NAME, map, where);
	}

	public boolean existDownLoadInfo(Context context, String userId, String dataId)
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		// Counts rows for this user and data item; addDownLoadInfo does not make this check
		// itself.
		String sql = "select count(*) from " + TABLE_NAME + " where userId = ? and dataId = ? ";
		
		long row = dbAdapter.count(sql, new String[] { userId, dataId });
		
		return row > 0;
	}

	/**
	 * 查找最可以下载的数据
	 * 
	 * @param context
	 * @param runningIds
	 * @return
	 */
	public List<Map> findCanRunningData(Context context, Object[] runningIds)
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		StringBuilder sql = new StringBuilder();
		
		sql.append("select * from " + TABLE_NAME + " where status in ( ? , ? ) ");
		
		List<String> paramsList = new ArrayList<String>();
		
		paramsList.add(STATUS_WAITING);
		
		paramsList.add(STATUS_DOWNLOADING);
		
		// Each running id adds a " ?," placeholder and a parameter after the two status values;
		// e.g. two ids give "seqId not in (  ?, ? ) " with parameters waiting, downloading, id1,
		// id2.
		if (runningIds != null)
		{
			sql.append(" and seqId not in ( ");
			
			for (int i = 0; i < runningIds.length; i++)
			{
				Object obj = runningIds[i];
				sql.append(" ?,");
				paramsList.add(obj.toString());
			}
			
			// 去掉最后一个逗号
			sql.setLength(sql.length() - 1);
			
			sql.append(" ) ");
		}

		String[] arg = paramsList.toArray(new String[] {});
		
		return dbAdapter.queryListMap(sql.toString(), arg);
	}

	/**
	 * 加入批量下载
	 * 
	 * @param context
	 * @param userId
	 * @param dataId
	 * @param type
	 * @param downUrl
	 * @param title
	 * @param subTitle
	 * @param other
	 * @return
	 */
	public boolean addDownLoadInfo(Context context,String userId,String dataId, String type, String downUrl, String title,String subTitle, String other)
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		// A new random UUID becomes the seqId that every other method uses to address this row.
		map.put(SEQ_ID, UUID.randomUUID().toString());
		
		map.put(USER_ID, userId);
		
		map.put(DATA_ID, dataId);
		
		map.put(DOWN_URL, downUrl);
		
		map.put(TITLE, title);
		
		map.put(SUB_TITLE, subTitle);
		
		map.put(OTHER, other);
		
		map.put(TYPE, type);
		
		map.put(STATUS, STATUS_WAITING);
		
		return dbAdapter.insert(TABLE_NAME, map);
	}
	
	/**
	 * 保存文件路径
	 * @param context
	 * @param seqId
	 * @param path
	 * @return
	 */
	public boolean saveFilePath(Context context, String seqId, String path)
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put(PATH, path);
		
		Map<String, String> where = new HashMap<String, String>();
		
		where.put(SEQ_ID, seqId);

		return dbAdapter.update(TABLE_NAME, map, where );
	}
	
	/**
	 * 保存下载信息
	 * 
	 * @param context
	 * @param seqId
	 * @param fileSize
	 * @param curSize
	 * @param speed
	 */
	public boolean updateDownLoadInfo(Context context,String seqId, long fileSize, long curSize, float speed)
	{
		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		// Percent is stored as a fraction, not out of 100; e.g. curSize 512 and fileSize 2048 give
		// 0.25. Float division means a zero fileSize yields NaN or Infinity instead of an
		// exception.
		float percent = (float) curSize / (float) fileSize;
		
		map.put(FILE_SIZE, String.valueOf(fileSize));
		
		map.put(CUR_SIZE, String.valueOf(curSize));
		
		map.put(PERCENT, String.valueOf(percent));
		
		// Speed is put as a Float object, while the size and percent values are put as strings.
		map.put(SPEED, speed);
		
		Map<String, String> where = new HashMap<String, String>();
		
		where.put(SEQ_ID, seqId);

		return dbAdapter.update(TABLE_NAME, map, where );
	}
}
