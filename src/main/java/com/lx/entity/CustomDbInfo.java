/*
 * Holds the database address and credentials that one request names for its own connection; the
 * url can be changed after construction, while username and password stay as built.
 */
package com.lx.entity;

/**
 * 自定义数据库连接信息
 */
public class CustomDbInfo {

    private String url;

    private String username;

    private String password;

    public CustomDbInfo(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
