/*
 * Gives each kind of network request a fixed integer code, as public static final int constants
 * with no methods or state. Codes are grouped in hundreds, and a follow-on request usually takes
 * the next number, as with MATERIAL_LIST 1200 and MATERIAL_LIST_MORE 1201; NEWS_LIST 3400 and
 * NEWS_LIST_MORE 3500 are the exception, a hundred apart. No two constants share a value, so all
 * of them can appear as case labels in one switch statement. Because they are compile-time
 * constants, their values are copied into the code that reads them when that code is compiled, so
 * changing one means recompiling its users.
 */
package com.obrario.edumanager.bean;

/**
 * 网络请求目标编号
 */
public class HttpTargets {

    /* 注册获取验证码 */
    public static final int REGISTER_CODE = 1001;
    /* 登陆 */
    public static final int LOGIN = 1100;
    /* 素材列表 */
    public static final int MATERIAL_LIST = 1200;
    /* 素材列表更多 */
    public static final int MATERIAL_LIST_MORE = 1201;
    /* 公告列表 */
    public static final int PERSON_NOTICE_LIST = 1300;
    /* 公告列表更多 */
    public static final int PERSON_NOTICE_LIST_MORE = 1301;

    /* 新闻搜索 */
    public static final int NEWS_SEARCH = 1700;
    /* 任务详细 */
    public static final int TASK_DETAIL = 1800;
    /* 获取用户信息 */
    public static final int GET_USER_DETAIL = 1900;
    /* 专家信息 */
    public static final int EXPERT_INFO = 2000;
    /* 修改密码 */
    public static final int REQUEST_MODIFY_PWD = 2100;
    /* 修改头像 */
    public static final int REQUEST_MODIFY_LOGO = 2200;
    /* 目录列表 */
    public static final int CATELOG_LIST = 2300;
    /* 联系人列表 */
    public static final int CONTACT_LIST_SAVE = 2301;
    /**
     * Has no label comment; together with DELETE_TASK it fills the 2400 block, the same way a list
     * and its follow-on share a block elsewhere.
     */
    public static final int DELETE_NOTICE = 2400;
    /**
     * Takes 2401, one above DELETE_NOTICE, so a new code added to this block must avoid both 2400
     * and 2401.
     */
    public static final int DELETE_TASK = 2401;
    /* 师资介绍 */
    public static final int BOOK_INFO = 2500;

    /* 查询基础信息 */
    public static final int QUERY_BASE_INFO = 2700;
    /* 历史发布 */
    public static final int HISTORY_PUBLISHED = 2800;
    /* 学校简介 */
    public static final int SCHOOL_INFO = 2900;
    /* 作业列表 */
    public static final int HOMEWORK_LIST = 3000;
    /* 作业列表更多 */
    public static final int HOMEWORK_LIST_MORE = 3001;
    /* 联系人列表 */
    public static final int CONTACT_LIST = 3100;
    /* 上传头像 */
    public static final int uploadHeadTarget = 3200;
    /* 联系人详细 */
    public static final int CONTACT_DETAIL = 3300;
    /* 新闻公告列表 */
    public static final int NEWS_LIST = 3400;
    /* 新闻公告列表更多 */
    public static final int NEWS_LIST_MORE = 3500;
    /* 新闻搜索更多 */
    public static final int NEWS_SEARCH_MORE = 3501;
    /* 检查版本 */
    public static final int VERSION_UPDATE = 3700;
    /* 通知列表 */
    public static final int NOTICE_LIST = 3800;
    /* 通知列表更多 */
    public static final int NOTICE_LIST_MORE = 3801;
    /* 活动列表 */
    public static final int ACTIVITY_LIST = 3600;
    /* 活动列表更多 */
    public static final int ACTIVITY_LIST_MORE = 3601;
    /* 活动搜索 */
    public static final int ACTIVITY_SEARCH = 3602;
    /* 教育单位 */
    public static final int ORGANIZATION_LIST = 3900;
    /* 教育单位更多 */
    public static final int ORGANIZATION_LIST_MORE = 3901;
    /* 专家列表 */
    public static final int EXPERT_LIST = 4000;
    /* 专家列表更多 */
    public static final int EXPERT_LIST_MORE = 4001;
    /* 发布通知 */
    public static final int PUBLISH_NOTICE = 4100;
    /* 发布作业 */
    public static final int PUBLISH_HOMWWORK = 4200;
    /* 重置密码 */
    public static final int RESET_PWD = 4300;
    /* 区域列表 */
    public static final int AREA_LIST = 5001;

    /* 发送验证码 */
    public static final int MESSAGE_CODE = 5200;
    /* 退出系统 */
    public static final int LOGIN_OUT = 5100;
    /* 确认列表 */
    public static final int CONFIRM_LIST = 5400;
    /* 亲子关系认证 */
    public static final int CONFIRM_REQUEST = 5500;
    /* 亲子关系 */
    public static final int REL_CHILD = 5300;

    /* 意见反馈 */
    public static final int FEED_BACK = 5600;
    /* 通知详情 */
    public static final int NOTICE_DETAIL = 5700;
}
