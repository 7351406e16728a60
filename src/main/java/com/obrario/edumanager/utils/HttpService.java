/*
 * Static request builders for the app's server calls: each public method fills a parameter map and
 * passes it to EncryptHttpUtils.postData along with the caller's request code, handler and an
 * HttpUrl endpoint. Any reply is delivered through that handler, not returned here. Most methods
 * start from argMap, which adds the user's id, token and type when a UserInfo is given, plus the
 * area code and level read from the static EducationApplication.area. So that field must be set
 * before any argMap-based method is called. versionUpdate, resetPwd and areaList build their maps
 * without argMap and do not read it.
 */
package com.obrario.edumanager.utils;

import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.bean.HttpTargets;
import com.obrario.edumanager.bean.UserInfo;
import com.obrario.edumanager.utils.EncryptHttpUtils.EncryptHttpHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HttpService {
	/**获取基础参数
	 * @param info 用户信息对象
	 */
	private static Map argMap(UserInfo info){
		// A new map is made on every call, so callers may add to or overwrite keys without
		// affecting other requests.
		Map args = new HashMap();
		// A null UserInfo is allowed, as for login or registration before a session exists. The
		// request then carries only the area fields and the method's own keys.
		if(info != null){
			args.put("userid", info.getUserid());
			args.put("token", info.getToken());
			args.put("usertype", info.getUsertype());
		}
		// This dereferences EducationApplication.area on every call, so a null area throws
		// NullPointerException before any request is posted.
		args.put("areaid", EducationApplication.area.getAreaCode());
		args.put("areatype", EducationApplication.area.getLevel());
		return args;
	}
	
	// 行政区划
	public static void areaList(EncryptHttpHandler handler){
		// Passes a null parameter map and the fixed request code HttpTargets.AREA_LIST instead of
		// a caller-supplied one, so it also skips argMap and its area lookup.
		EncryptHttpUtils.postData(HttpTargets.AREA_LIST, handler, HttpUrl.areaList, null);
	}
	
	// 教育新闻列表
	public static void newsList(int what, EncryptHttpHandler handler, String keywords, String page, UserInfo info){
		Map args = argMap(info);
		// isNotBlank is false for null, "" and whitespace-only strings, so a blank search sends no
		// keywords key at all rather than an empty one. The braceless if covers only the next put.
		// pageindex is always sent.
		if(StringUtils.isNotBlank(keywords))
		args.put("keywords", keywords);
		args.put("pageindex", page);
		EncryptHttpUtils.postData(what, handler, HttpUrl.news_list, args);
	}
	
	// 校园动态列表
	public static void activityList(int what, EncryptHttpHandler handler, String keywords, String page, UserInfo info){
		Map args = argMap(info);
		if(StringUtils.isNotBlank(keywords))
		args.put("keywords", keywords);
		args.put("pageindex", page);
		EncryptHttpUtils.postData(what, handler, HttpUrl.activity_list, args);
	}
	
	// 学校机构数据
	public static void schoolList(int what, EncryptHttpHandler handler, String keywords, String page, UserInfo info){
		Map args = argMap(info);
		if(StringUtils.isNotBlank(keywords))
		args.put("keywords", keywords);
		args.put("pageindex", page);
		EncryptHttpUtils.postData(what, handler, HttpUrl.school_list, args);
	}
	
	// 学校机构详情
	public static void schoolInfo(int what, EncryptHttpHandler handler, String eduId, UserInfo info){
		Map args = argMap(info);
		args.put("eduorgid", eduId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.school_info, args);
	}
	
	// 名师地盘列表
	public static void expertList(int what, EncryptHttpHandler handler, String keywords, String page, UserInfo info){
		Map args = argMap(info);
		if(StringUtils.isNotBlank(keywords))
		args.put("keywords", keywords);
		args.put("pageindex", page);
		EncryptHttpUtils.postData(what, handler, HttpUrl.expert_list, args);
	}
	
	// 名师地盘搜索
	public static void expertSearch(int what, EncryptHttpHandler handler, String keywords, String subjectId, String stageId, String page, UserInfo info){
		Map args = argMap(info);
		if(StringUtils.isNotBlank(keywords))
		args.put("keywords", keywords);
		args.put("pageindex", page);
		// The key is sent as "subjected", spelled as written. This search posts to the same
		// expert_list endpoint as expertList and differs only by the subject and school type keys.
		args.put("subjected", subjectId);
		args.put("schooltypeid", stageId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.expert_list, args);
	}
	
	// 名师资料详情
	public static void expertInfo(int what,EncryptHttpHandler handler, String expertId, UserInfo info){
		Map args = argMap(info);
		args.put("expertid", expertId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.expert_info, args);
	}
	
	// 精品资源列表
	public static void resourceList(int what, EncryptHttpHandler handler, String subjectid,String stageId,String gradeId,String resourceType, String teachtypeid, String keywords, String page, UserInfo info){
		Map args = argMap(info);
		if(StringUtils.isNotBlank(keywords))
		args.put("keywords", keywords);
		// Each filter is added only when non-blank. For example, a call with only gradeId "3" and
		// page "1" sends classlevelid=3 and pageindex=1 besides the base fields.
		if(StringUtils.isNotBlank(resourceType))
			args.put("resourcetype", resourceType);
		if(StringUtils.isNotBlank(stageId))
			args.put("schooltypeid", stageId);
		if(StringUtils.isNotBlank(gradeId))
			args.put("classlevelid", gradeId);
		if(StringUtils.isNotBlank(subjectid))
			args.put("subjectid", subjectid);
		if(StringUtils.isNotBlank(teachtypeid))
			args.put("teachtypeid", teachtypeid);
		args.put("pageindex", page);
		EncryptHttpUtils.postData(what, handler, HttpUrl.resource_list, args);
	}
	
	// 精品资源搜索
	public static void resourceSearch(int what, EncryptHttpHandler handler, String keywords, String resourceclass, String classlevelid, String subjectid, String schooltypeid, String page, UserInfo info){
		Map args = argMap(info);
		if(StringUtils.isNotBlank(keywords))
			args.put("keywords", keywords);
		args.put("pageindex", page);
		// Unlike resourceList, these four filters are put unconditionally, so a null or empty
		// value is still sent under its key.
		args.put("resourceclass", resourceclass);
		args.put("classlevelid", classlevelid);
		args.put("subjectid", subjectid);
		args.put("schooltypeid", schooltypeid);
		EncryptHttpUtils.postData(what, handler, HttpUrl.resource_list, args);
	}
	
	// 资源文件详情
	public static void resourceDetail(int what, EncryptHttpHandler handler, String resourceId, UserInfo info){
		Map args = argMap(info);
		args.put("resourceid", resourceId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.resource_detail, args);
	}
	
	// 通知公告列表
	public static void noticeList(int what, EncryptHttpHandler handler, String page, UserInfo info){
		Map args = argMap(info);
		args.put("pageindex", page);
		// pagesize is put as an Integer (20) while pageindex stays whatever string the caller
		// passed.
		args.put("pagesize", 20);
		// This replaces the usertype that argMap took from getUsertype with getType. It also
		// dereferences info, so a null UserInfo throws here even though argMap accepted it.
		args.put("usertype", info.getType());
		EncryptHttpUtils.postData(what, handler, HttpUrl.notice_list, args);
	}
	
	// 通知公告详情
	public static void noticeDetail(int what, EncryptHttpHandler handler, String noticeId, UserInfo info){
		Map args = argMap(info);
		args.put("noticeid", noticeId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.notice_detail, args);
	}
	
	// 用户登录
	public static void commitLogin(int what, EncryptHttpHandler handler, String mobile, String password, UserInfo info){
		Map args = argMap(info);
		// Login credentials are sent under the keys "usercod" and "pws". Registration and the
		// SMS-code request use the same keys.
		args.put("usercod", mobile);
		args.put("pws", password);
		EncryptHttpUtils.postData(what, handler, HttpUrl.login, args);
	}
	
	// 用户退出
	public static void commitLoginOut(int what, EncryptHttpHandler handler, UserInfo info){
		Map args = argMap(info);
		EncryptHttpUtils.postData(what, handler, HttpUrl.login_out, args);
	}
	
	// 家长注册
	public static void commitRegister(int what, EncryptHttpHandler handler, String mobile, String name, String gender, String password, String smsCode, UserInfo info){
		Map args = argMap(info);
		args.put("usercod", mobile);
		args.put("pws", password);
		args.put("username", name);
		args.put("sex", gender);
		args.put("smscode", smsCode);
		EncryptHttpUtils.postData(what, handler, HttpUrl.register, args);
	}
	
	// 作业列表
	public static void homeworkList(int what, EncryptHttpHandler handler, String page, String requestDate, String currentDate, String classId, UserInfo info){
		Map args = argMap(info);
		// Like noticeList, this overwrites argMap's usertype with getType and requires a non-null
		// info. Pages are 7 entries each, bounded by the starttime to endtime range.
		args.put("usertype", info.getType());
		args.put("starttime", requestDate);
		args.put("endtime", currentDate);
		args.put("pagesize",7);
		args.put("pageindex", page);
		args.put("classid", classId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.homework_list, args);
	}
	
	// 上传教学作业
	public static void publish_homework(int what, EncryptHttpHandler handler, String title, String content, Object image, Object subjectid,String classIds, String videoId,
			String recordId,
			UserInfo info){
		Map args = argMap(info);
		// image and subjectid are typed Object and passed into the map unchanged. taskimage is
		// left out only when image is null, not when it is empty.
		if(image != null)
		args.put("taskimage", image);
		args.put("tasktitle", title);
		args.put("taskcontent", content);
		args.put("subjectid", subjectid);
		// Video and audio ids are optional and dropped when blank. classid is always sent and may
		// hold several class ids in one string, as the classIds name suggests.
		if(StringUtils.isNotBlank(videoId))
			args.put("taskvideoid", videoId);
		if(StringUtils.isNotBlank(recordId))
			args.put("taskaudioid", recordId);
		args.put("classid", classIds);
		EncryptHttpUtils.postData(what, handler, HttpUrl.publish_homework, args);
	}
	
	// 上传通知
	public static void publishNotice(int what, EncryptHttpHandler handler, String title, String content, Object image, Object classId,
			UserInfo info){
		Map args = argMap(info);
		// Unlike the homework upload, the title is optional here and sent only when non-blank.
		// noticecontent and classid are always put.
		if(image != null)
		args.put("noticeimage", image);
		if(StringUtils.isNotBlank(title))
		args.put("noticetitle", title);
		args.put("noticecontent", content);
		args.put("classid", classId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.publish_notice, args);
	}
	
	// 删除通知
	public static void deleteNotice(int what, EncryptHttpHandler handler, String id, UserInfo info){
		Map args = argMap(info);
		args.put("noticeid", id);
		EncryptHttpUtils.postData(what, handler, HttpUrl.delete_notice, args);
	}
	
	// 删除教学作业
	public static void deleteTask(int what, EncryptHttpHandler handler, String taskId, UserInfo info){
		Map args = argMap(info);
		args.put("taskid", taskId);
		EncryptHttpUtils.postData(what, handler, HttpUrl.delete_task, args);
	}
	
	// 家校互联通讯录
	public static void contactList(int what, EncryptHttpHandler handler, String page, UserInfo info,String classid){
		Map args = argMap(info);
		args.put("pageindex", page);
		args.put("classid", classid);
		EncryptHttpUtils.postData(what, handler, HttpUrl.contact_list, args);
	}
	// 融云通讯录
	public static <T> void ryContactList(T what, EncryptHttpHandler handler, String page, UserInfo info,String classid){
		// Same keys as contactList, but the request code is generic and handed through unchanged.
		// This posts to the separate ry_contact_list endpoint.
		Map args = argMap(info);
		args.put("pageindex", page);
		args.put("classid", classid);
		EncryptHttpUtils.postData(what, handler, HttpUrl.ry_contact_list, args);
	}
	
	// 家校互联通讯录详情
	public static void contactDetail(int what, EncryptHttpHandler handler, String bookuserid, String usertype, UserInfo info){
		Map args = argMap(info);
		// The usertype argument replaces argMap's usertype from the logged-in user, so it
		// describes the contact being looked up.
		args.put("usertype", usertype);
		args.put("bookuserid", bookuserid);		
		EncryptHttpUtils.postData(what, handler, HttpUrl.contact_detail, args);
	}
	
	// 用户修改密码
	public static void modifyPassword(int what, EncryptHttpHandler handler,String oldPasword, String newPassword, UserInfo info){
		Map args = argMap(info);
		args.put("oldpassword", oldPasword);
		args.put("newpassword", newPassword);
		EncryptHttpUtils.postData(what, handler, HttpUrl.modify_pwd, args);
	}
	
	// 版本更新
	public static void versionUpdate(int what, EncryptHttpHandler handler, String versionCode,UserInfo info){
		// Built without argMap, so no user or area fields are sent and EducationApplication.area
		// need not be set. The info parameter is not read. apptype is fixed at "1".
		Map args = new HashMap();
		args.put("versioncod", versionCode);
		args.put("apptype", "1");
		EncryptHttpUtils.postData(what, handler, HttpUrl.version_update, args);
	}
	//作业详情
		public static void taskDetail(int what,EncryptHttpHandler handler,String taskid,String subjectid,String date, UserInfo info){
			Map args = argMap(info);
			args.put("taskid", taskid);
			args.put("date", date);
			args.put("subjectid", subjectid);
				EncryptHttpUtils.postData(what, handler, HttpUrl.homework_detail, args);
		}
	// 基础信息
	public static void queryBaseInfo(int what, EncryptHttpHandler handler, UserInfo info){
		Map args = argMap(info);
		EncryptHttpUtils.postData(what, handler, HttpUrl.queryBaseInfo, args);
	}


	// 获取个人信息
	public static void getUserDetail(int what, EncryptHttpHandler handler, UserInfo info){
		Map args = argMap(info);
		// argMap already put userid and token for a non-null info; these puts write the same
		// values again. When info is null nothing is posted, so the handler receives no callback
		// for this request.
		if(info !=null){
			args.put("userid", info.getUserid());
			args.put("token", info.getToken());
			EncryptHttpUtils.postData(what, handler, HttpUrl.userDetail, args);
		}
	}
	
	// 查询老师发送消息
		public static void queryPublished(int what, EncryptHttpHandler handler, String page, String startTime, String endTime, UserInfo info){
			Map args = argMap(info);
			// Needs a non-null info whose getClasses() list has at least one entry. Only the first
			// class's "classid" is sent, and an empty list throws IndexOutOfBoundsException at
			// this point.
			args.put("usertype", info.getType());
			args.put("starttime", startTime);
			args.put("endtime", endTime);
			args.put("pagesize",7);
			args.put("pageindex", page);
			args.put("classid",info.getClasses().get(0).get("classid"));
			EncryptHttpUtils.postData(what, handler, HttpUrl.GetSendTask, args);
		}
	// 个人消息
	public static void personNotice(int what, EncryptHttpHandler handler,String page,UserInfo info){
		Map args = argMap(info);
		args.put("pageindex", page);
		// Page size is fixed at 20, matching noticeList. Unlike noticeList, usertype keeps
		// argMap's getUsertype value.
		args.put("pagesize", 20);
		EncryptHttpUtils.postData(what, handler, HttpUrl.person_notice_list, args);
	}
	
		/**
		 * 获取验证码
		 * 
		 * @param userCode
		 *            手机号码
		 */
		public static void requestMsCode(int what, String userCode, EncryptHttpHandler handler, UserInfo info) {
			// The parameter order differs from the other methods: the phone number comes before
			// the handler.
			Map args = argMap(info);
			args.put("usercod", userCode);
			EncryptHttpUtils.postData(what, handler, HttpUrl.get_sms_code, args);
		}
		
		// 重置找回密码
		public static void resetPwd(int what, EncryptHttpHandler handler,String userPhone,String username){
			// Built without argMap, so only phone and username reach the server, with no token,
			// user or area fields.
			Map args = new HashMap();
			args.put("phone", userPhone);
			args.put("username", username);

			EncryptHttpUtils.postData(what, handler, HttpUrl.reset_pwd, args);
		}
		
		/**
		 *  关联子女
		 * 
		 * @param userCode 亲子账号
		 * @param userName 亲子姓名
		 * @param relationId 亲子id
		 */
		public static void relChild(int what, EncryptHttpHandler handler, String userCode,String userName, String relationId, UserInfo info) {
			Map args = argMap(info);
			args.put("usercod", userCode);
			args.put("username", userName);
			// relationId is sent as childparentid, the same key that confirm uses for the relation
			// being accepted or rejected.
			args.put("childparentid", relationId);
			EncryptHttpUtils.postData(what, handler, HttpUrl.concern_child, args);
		}

		/**
		 * 待确认更多家长列表
		 */
		public static void confirmList(int what, EncryptHttpHandler handler, UserInfo info) {
			Map args = argMap(info);
			EncryptHttpUtils.postData(what, handler, HttpUrl.concernParentList, args);
		}
		
		/**
		 * 待确认关联状态更新接口
		 */
		public static void confirm(int what, EncryptHttpHandler handler, UserInfo info,String parentid,String childparentid,String flag) {
			Map args = argMap(info);
			// 申请者的userid
			args.put("parentid", parentid);
			args.put("childparentid", childparentid);
			// flag is passed through as given; this method does not check or map its value.
			args.put("flag", flag);
			EncryptHttpUtils.postData(what, handler, HttpUrl.concernParent, args);
		}

		/**
		 * 意见反馈
		 */
		public static void feedback(int what, EncryptHttpHandler handler, UserInfo info,String content) {
			Map args = argMap(info);
			// The content is sent as given; blank or null text is not filtered here, unlike
			// keywords in the list methods.
			args.put("content", content);
			EncryptHttpUtils.postData(what, handler, HttpUrl.advice, args);
		}
	
}
