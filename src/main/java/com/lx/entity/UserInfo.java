/*
 * Mutable bean for the logged-in user's id and type, filled from login JSON and kept as a request
 * attribute by OS.
 */
package com.lx.entity;

/**
 * 登录用户信息
 */
public class UserInfo {

    private String userId;

    private String userType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
