/*
 * Sample REST endpoints that use the library the way a caller would. Login turns posted user info
 * into a token through AuthUtil. Other endpoints read the user info held on the request, and @Auth
 * annotations narrow which user types may call them. Further endpoints put a custom database on
 * the request before querying, validate a body according to a client-type header, or throw
 * business exceptions for the library to turn into results.
 */
package com.lx.example;

import com.lx.entity.CustomDbInfo;
import com.lx.entity.UserInfo;
import com.lx.util.exception.ResultServiceException;
import com.lx.util.exception.ServiceException;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.web.AuthUtil;
import com.lx.utils.web.annotation.Auth;
import com.lx.utils.web.valid.ExEmpty;

import java.util.Collections;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口: 调用方使用本库的每个功能
 */
@RestController
public class ExampleController {

    @Autowired
    private AuthUtil authUtil;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Login has to be reachable without a token, so authentication is switched off for it.
     */
    @Auth(false)
    @PostMapping("/login")
    public String login(@RequestBody UserInfo userInfo) {
        return authUtil.createToken(userInfo);
    }

    @GetMapping("/me")
    public UserInfo me() {
        return OS.getUserInfo();
    }

    @PostMapping("/logout")
    public void logout() {
        // Deletes the calling user's token, after which that token gets 40001.
        authUtil.deleteToken(OS.getUserInfo());
    }

    @Auth(allowUserTypes = "admin")
    @GetMapping("/admin")
    public String admin() {
        return "admin";
    }

    @Auth(dontAllowUserTypes = "guest")
    @GetMapping("/member")
    public String member() {
        return "member";
    }

    @GetMapping("/public/hello")
    public String hello() {
        return "hello";
    }

    @PostMapping("/profile")
    public Profile profile(@Valid @RequestBody Profile profile) {
        return profile;
    }

    @GetMapping("/db")
    public String db(@RequestParam(required = false) String name) {
        if (name != null) {
            // Set before the query so the dynamic data source, which looks up this request
            // attribute, sends this request to the named database; the url is db.customUrl with
            // the name appended.
            OS.getRequest().setAttribute(DefaultBaseConstant.CUSTOM_DB_INFO, new CustomDbInfo(OS.getProperty("db.customUrl") + name, OS.getProperty("db.user"), OS.getProperty("db.pass")));
        }
        return jdbcTemplate.queryForObject("select database()", String.class);
    }

    @GetMapping("/fail")
    public void fail(@RequestParam int code) {
        // Code 0 throws a plain ServiceException and any other int throws a ResultServiceException
        // carrying that code, while a non-int code fails binding before this method runs.
        if (code == 0) {
            throw new ServiceException("业务出错!");
        }
        throw new ResultServiceException(code, "自定义错误!", Collections.singletonMap("code", code));
    }

    public static class Profile {

        // app 端可以不传
        @ExEmpty(headerKey = DefaultBaseConstant.CLIENT_TYPE, canNullValues = "app")
        private String nickname;

        // 只有 web 端必须传
        @ExEmpty(headerKey = DefaultBaseConstant.CLIENT_TYPE, notNullValues = "web")
        private String email;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }
}
