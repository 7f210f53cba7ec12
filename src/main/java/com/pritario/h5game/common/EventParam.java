/*
 * Carries one event: an int type code plus up to three untyped payload objects, all set in a
 * constructor and then only read through getters. Type codes come from the nested EventType
 * constants, each BASE plus a small offset, so the defined codes run from 10001 (BASE + 1) to
 * 10008 (BASE + 8).
 */
package com.pritario.h5game.common;

/**
 * 事件参数封装类
 * 用于传递事件类型和相关参数
 */
public class EventParam {
    /**
     * 事件类型常量
     */
    public interface EventType {
        // 基础偏移量
        int BASE = 10000;
        
        // 通知JS: 登录成功
        int ToJsLoginSucc = BASE + 1;       // 10001
        
        // 通知JS: 登录失败
        int ToJsLoginFail = BASE + 2;       // 10002
        
        // 通知JS: 登出
        int ToJsLogout = BASE + 3;          // 10003
        
        // 通知JS: 防沉迷认证
        int ToJsIdentification = BASE + 4;  // 10004
        
        // 通知JS: 支付结果
        int ToJsPayResult = BASE + 5;       // 10005
        
        // 通知JS: 退出游戏
        int ToJsExitGame = BASE + 6;        // 10006
        
        // 通知JS: 游戏内退出
        int ToJsExitInGame = BASE + 7;      // 10007
        
        // 通知JS: 是否支持切换账户
        int ToJsIsSupportAccountSwitch = BASE + 8;  // 10008
    }

    // 事件类型
    private int type;
    
    // 事件参数1
    private Object args;
    
    // 事件参数2
    private Object args2;
    
    // 事件参数3
    private Object args3;

    /**
     * 构造函数 - 带一个参数
     */
    public EventParam(int type, Object args) {
        // Only args is set here, so args2 and args3 keep their default null and getArgs2 and
        // getArgs3 return null for an event built this way.
        this.type = type;
        this.args = args;
    }

    /**
     * 构造函数 - 带两个参数
     */
    public EventParam(int type, Object args, Object args2) {
        this.type = type;
        this.args = args;
        this.args2 = args2;
    }

    /**
     * 构造函数 - 带三个参数
     */
    public EventParam(int type, Object args, Object args2, Object args3) {
        this.type = type;
        this.args = args;
        this.args2 = args2;
        this.args3 = args3;
    }

    public int getType() {
        return type;
    }

    /**
     * The payload comes back as Object, and the caller must cast it to whatever type the producer
     * stored for this event type.
     */
    public Object getArgs() {
        return args;
    }

    public Object getArgs2() {
        return args2;
    }

    public Object getArgs3() {
        return args3;
    }
}
