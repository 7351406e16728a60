/*
 * Process-wide holder of device, client and location details plus standard image sizes, all as
 * public static mutable fields with no synchronisation. Nothing in this class fills the device
 * fields, so they stay null or zero until other code assigns them. The image size fields start
 * with fixed defaults.
 */
package com.obrario.edumanager.utils;

public class DeviceInfo {
    public static String deviceIMSI;
    public static String deviceBrand;

    // SDK 配置部分数据存放
    public static String appId; // 应用产品ID
    public static String projectId; // 项目Id
    public static String clientOs;
    public static String clientBundleID; // 包名
    public static String clientType; // 设备类型
    public static String clientModel; // 设备型号
    public static String clientKeys;
    public static String partner; // 合作商标识
    public static String userId;
    public static int clientWidth; // 设备信息，宽
    public static int clientHeight; // 设备信息，高
    public static String clientVer; // 版本号
    public static String cert;
    public static String areaCode; // 地区编号
    public static int ts; // 时间戳
    /**
     * Latitude and longitude are 0.0 until assigned.
     */
    public static double clientLatitude; // 纬度
    public static double clientLongitude; // 经度
    public static String clientNet; // 网络类型GPRS,WIFI
    public static String clientMarket; // 渠道
    public static String clientId;
    public static String province; // 省份
    public static String address; // 地址
    
    
    // 标准图片大小
    public static int advImageWidth = 120;
    public static int advImageHeight = 50;
    public static int focusImageWidth = 100;
    public static int focusImageHeight = 80;
    public static int newsSingleImageWidth = 400;
    public static int newsSingleImageHeight = 250;
    public static int newsThreeImageWidth = 85;
    public static int newsThreeImageHeight = 85;
    public static int leftMenuImageWidth = 50;
    public static int leftMenuImageHeight = 50;
    public static int itemTxImageWidth = 40;
    public static int itemTxImageHeight = 40;
}
