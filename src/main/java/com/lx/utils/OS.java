/*
 * Gives static access to Spring configuration and to the HTTP request bound to the current thread.
 * Spring calls the constructor when it creates the bean, and the constructor stores the
 * Environment in a static field. Property getters therefore work only after that bean exists, and
 * they read from the last context created. User info and an optional custom database are kept as
 * attributes of the current request.
 */
package com.lx.utils;

import com.lx.entity.CustomDbInfo;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.MDC;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前应用的配置和当前请求的信息
 */
@Component
public class OS {

    private static Environment environment;

    public OS(Environment environment) {
        OS.environment = environment;
    }

    public static String getProperty(String key) {
        return environment.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return environment.getProperty(key, defaultValue);
    }

    public static int getIntProperty(String key, String defaultValue) {
        // The default is a string so it can pass through getProperty; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getProperty(key, defaultValue));
    }

    public static String getApplicationName() {
        return getProperty("spring.application.name");
    }

    public static String getEnv() {
        return getProperty("spring.profiles.active");
    }

    public static String getFirmId() {
        return getProperty(DefaultBaseConstant.FIRM_ID);
    }

    /**
     * 当前请求, 不在请求中时抛出异常
     */
    public static HttpServletRequest getRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound to the
        // thread, unlike getRequestAttributes used in getCustomDbInfo.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public static void setUserInfo(UserInfo userInfo) {
        getRequest().setAttribute(DefaultBaseConstant.USER_INFO, userInfo);
    }

    public static UserInfo getUserInfo() {
        return (UserInfo) getRequest().getAttribute(DefaultBaseConstant.USER_INFO);
    }

    /**
     * 当前请求指定的数据库, 不在请求中或未指定时为null
     */
    public static CustomDbInfo getCustomDbInfo() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : (CustomDbInfo) attributes.getAttribute(DefaultBaseConstant.CUSTOM_DB_INFO, RequestAttributes.SCOPE_REQUEST);
    }

    public static void setLogTraceId() {
        // Puts a fresh 32-character id into the logging MDC under requestId for the current
        // thread, where it stays until it is replaced or cleared.
        MDC.put("requestId", LX.uuid32());
    }
}
