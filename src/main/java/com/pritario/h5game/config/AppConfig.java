/*
 * Holds compile-time constants shared across the app: WebView file-access switches, the asset path
 * marker, preference keys and values, exit-type codes, the back key code, a load delay and the log
 * tag.
 */
package com.pritario.h5game.config;

/**
 * 应用配置类
 * 统一管理所有常量配置
 */
public class AppConfig {

    // WebView访问配置
    public static final boolean ENABLE_CONTENT_ACCESS = true;
    public static final boolean ENABLE_FILE_ACCESS = true;
    public static final boolean ENABLE_FILE_ACCESS_FROM_FILE_URLS = true;
    public static final boolean ENABLE_UNIVERSAL_ACCESS_FROM_FILE_URLS = true;
    /**
     * Request URLs are matched against this with String.contains, and the slashes on both sides
     * keep it from matching h32 inside a longer path segment.
     */
    public static final String ASSETS_RESOURCE_PATH = "/h32/";
    
    // SharedPreferences相关
    public static final String PREF_NAME = "conf";
    public static final String KEY_PROTECTION_AGREEMENT = "ProtectionAgreement";
    public static final String VALUE_PROTECTION_DISABLED = "0";
    
    // 退出游戏相关
    public static final int EXIT_TYPE_DEFAULT = 0;
    public static final int EXIT_TYPE_DIRECT = 1;
    
    // 按键相关
    public static final int KEY_CODE_BACK = 4;
    
    // 游戏加载相关
    public static final long GAME_LOAD_DELAY_MS = 0;
    
    // 日志标签
    public static final String TAG = "JSDK";
}
