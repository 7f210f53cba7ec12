/*
 * Holds the current login's user fields as nullable strings. LoginXJ keeps one instance, sets uid
 * and token on login success, and calls clear on logout, quit and cleanup.
 */
package com.pritario.h5game.sdk;

public class UserInfo {
    private String code;
    private String userId;
    private String userName;
    private String token;
    private String ext_info;
    private String channel;
    private String xx_game_secret;  // 游戏服密钥
    
    // Getters
    public String getCode() { return code; }
    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getToken() { return token; }
    public String getExtInfo() { return ext_info; }
    public String getChannel() { return channel; }
    public String getXxGameSecret() { return xx_game_secret; }
    
    // Setters
    public void setCode(final String code) { this.code = code; }
    public void setUserId(final String userId) { this.userId = userId; }
    public void setUserName(final String userName) { this.userName = userName; }
    public void setToken(final String token) { this.token = token; }
    public void setExtInfo(final String ext_info) { this.ext_info = ext_info; }
    public void setChannel(final String channel) { this.channel = channel; }
    public void setXxGameSecret(final String xx_game_secret) { this.xx_game_secret = xx_game_secret; }
    
    // 清理用户数据
    public void clear() {
        // Every field goes back to null, so afterwards isLoggedIn is false and every getter
        // returns null.
        code = null;
        userId = null;
        userName = null;
        token = null;
        ext_info = null;
        channel = null;
        xx_game_secret = null;
    }
    
    // 检查是否已登录
    public boolean isLoggedIn() {
        // Both userId and token must be non-null and non-empty; for example, userId "123" with
        // token "" gives false.
        return userId != null && !userId.isEmpty() && 
               token != null && !token.isEmpty();
    }
    
    @Override
    public String toString() {
        // Includes only userId, userName, channel and the login flag; code, token, ext_info and
        // xx_game_secret are left out.
        return "UserInfo{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", channel='" + channel + '\'' +
                ", isLoggedIn=" + isLoggedIn() +
                '}';
    }
}
