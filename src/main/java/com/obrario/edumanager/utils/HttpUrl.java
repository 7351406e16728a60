/*
 * Holds the absolute server addresses that the HTTP helpers send requests to, one public static
 * final String per server action. Every address shares the same scheme, host and path prefix and
 * differs only in its last two path segments, so pointing the client at another server means
 * editing each string. None of the values contains a query part, so when HttpUtils builds a GET,
 * download or POST_DATA request it takes the branch that appends "?" and the encoded parameters;
 * for example homework_detail called with ("id", 7) becomes that address followed by "?id=7".
 */
package com.obrario.edumanager.utils;

/**
 * Has only constants and no instance state. Each field is a static final String set from a
 * literal, which makes it a compile-time constant: Java copies its value into the calling class
 * when that class is compiled, so after changing an address every class that refers to it must be
 * rebuilt too. Nothing here checks that an address is reachable; a wrong one shows up only at
 * request time, as a non-200 status or an exception that HttpUtils turns into a code -1 error
 * result.
 */
public class HttpUrl
{
	/**
	 * 版本更新
	 */
	public static final String version_update = "http://www.school-platform.example/HYMIS/ClientApp/CheckUpdate";
	
	
	/**
	 * 获取地区
	 */
	public static final String areaList = "http://www.school-platform.example/HYMIS/ClientBaseInfo/QueryArea";
	
	/*
	 * 获取机构列表
	 */
	public static final String school_list = "http://www.school-platform.example/HYMIS/ClientEduOrg/QueryEduOrg";
	
	/*
	 * 获取机构信息
	 */
	public static final String school_info = "http://www.school-platform.example/HYMIS/ClientEduOrg/GetEduOrg";
	
	/*
	 * 获取活动
	 */
	public static final String activity_list = "http://www.school-platform.example/HYMIS/ClientActive/QueryActive";
	
	/*
	 * 获取个人作业
	 */
	public static final String homework_list = "http://www.school-platform.example/HYMIS/ClientTask/QueryTask";
	
	/*
	 * 获取推送信息
	 */
	public static final String notice_list = "http://www.school-platform.example/HYMIS/ClientPush/QueryPush";
	
	/*
	 * 获取个人通知
	 */
	public static final String person_notice_list = "http://www.school-platform.example/HYMIS/ClientNotice/QueryNotice";
	
	/*
	 * 获取专家列表
	 */
	public static final String expert_list = "http://www.school-platform.example/HYMIS/ClientExpert/QueryExpert";
	
	/*
	 * 获取专家信息
	 */
	public static final String expert_info = "http://www.school-platform.example/HYMIS/ClientExpert/GetExpert";
	
	/*
	 * 获取新闻
	 */
	public static final String news_list = "http://www.school-platform.example/HYMIS/ClientNews/QueryNews";
	
	/*
	 * 获取资源列表
	 */
	public static final String resource_list = "http://www.school-platform.example/HYMIS/ClientResource/QueryResource";
	
	/*
	 * 获取资源详情
	 */
	public static final String resource_detail = "http://www.school-platform.example/HYMIS/ClientResource/GetResource";
	
	/*
	 * 获取已发布作业
	 */
	public static final String GetSendTask = "http://www.school-platform.example/HYMIS/ClientTask/GetSendTask";
	
	/*
	 * 上传文件
	 */
	public static final String upload = "http://www.school-platform.example/HYMIS/ClientFile/UpFile";
	
	
	/*
	 * 问题发布
	 */
	public static final String advice = "http://www.school-platform.example/HYMIS/ClientCompany/Advice";
	
	/*
	 * 单个作业查询
	 */
	public static final String homework_detail = "http://www.school-platform.example/HYMIS/ClientTask/GetTask";
	
	/*
	 * 单个通知查询
	 */
	public static final String notice_detail = "http://www.school-platform.example/HYMIS/ClientNotice/GetNotice";
	
	/*
	 * 删除个人通知
	 */
	public static final String delete_notice = "http://www.school-platform.example/HYMIS/ClientNotice/DelNotice";
	
	/*
	 * 发布作业
	 */
	public static final String publish_homework = "http://www.school-platform.example/HYMIS/ClientTask/SendTask";
	
	/*
	 * 发布通知
	 */
	public static final String publish_notice = "http://www.school-platform.example/HYMIS/ClientNotice/SetNotice";
	
	/*
	 * 关于我们
	 */
	public static final String about = "http://www.school-platform.example/HYMIS/ClientCompany/CompanyInfo";
	
	/*
	 * 登录
	 */
	public static final String login = "http://www.school-platform.example/HYMIS/ClientLogin/Login";
	
	/*
	 * 注销登录
	 */
	public static final String login_out = "http://www.school-platform.example/HYMIS/ClientLogin/LogOut";
	
	/*
	 * 获取个人信息
	 */
	public static final String userDetail = "http://www.school-platform.example/HYMIS/ClientUserInfo/GetUserInfo";
	
	/*
	 * 获取通讯录
	 */
	public static final String contact_list = "http://www.school-platform.example/HYMIS/ClientUserInfo/GetUserBookDetail";
	
	/*
	 * 获取联系人详情
	 */
	public static final String contact_detail = "http://www.school-platform.example/HYMIS/ClientUserInfo/GetDetail";
	
	/*
	 * 家长确认关注
	 */
	public static final String concernParent = "http://www.school-platform.example/HYMIS/ClientUserInfo/ParentConfirm";

	/*
	 * 获取基础信息
	 */
	public static final String queryBaseInfo = "http://www.school-platform.example/HYMIS/ClientBaseInfo/QueryBaseInfos";
	
	/*
	 * 获取融云联系人
	 */
	public static final String ry_contact_list = "http://www.school-platform.example/HYMIS/ClientUserInfo/GetRCUserDetail";
	
	/*
	 * 修改密码
	 */
	public static final String modify_pwd = "http://www.school-platform.example/HYMIS/ClientUserInfo/ChangePassword";
	
	/*
	 * 修改头像
	 */
	public static final String EditUserImage = "http://www.school-platform.example/HYMIS/ClientUserInfo/EditUserImage";
	
	/*
	 * 重置密码
	 */
	public static final String reset_pwd = "http://www.school-platform.example/HYMIS/ClientLogin/ResetPws";
	
	/*
	 * 注册
	 */
	public static final String register = "http://www.school-platform.example/HYMIS/ClientLogin/Register";
	
	/*
	 * 发送验证码
	 */
	public static final String get_sms_code = "http://www.school-platform.example/HYMIS/ClientLogin/SendVer";
	
	/*
	 * 家长关注孩子
	 */
	public static final String concern_child = "http://www.school-platform.example/HYMIS/ClientUserInfo/RelChild";
	
	/*
	 * 关注的家长列表
	 */
	public static final String concernParentList = "http://www.school-platform.example/HYMIS/ClientUserInfo/ParentList";
	
	/*
	 * 删除作业
	 */
	public static final String delete_task = "http://www.school-platform.example/HYMIS/ClientTask/DelTask";
}
