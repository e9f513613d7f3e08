/*
 * Issues and resolves login tokens in Redis using two keys: one maps a token to the user JSON, the
 * other maps userId:userType to that user's token. Both keys expire after
 * server.token.timeout.minutes, 600 by default. createToken writes both keys. When
 * server.atSameTimeLogin is "false" or unset, it first drops the token the user had before.
 * getUserInfo looks up the raw Authorization header value, and DefaultSecurityInterceptor calls it
 * on each request.
 */
package com.lx.utils.web;

import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 登录token的创建生成类
 */
@Component
public class AuthUtil {

    private static final Logger log = LoggerFactory.getLogger(AuthUtil.class);

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 创建一个新的token
     * 注意最后得到的是token字符串(不加密)
     *
     * @param userInfo 用户信息
     * @return 新生成的token
     */
    public String createToken(@Valid @NotNull(message = "用户信息不能为空!") UserInfo userInfo) {
        //1.首先生成uuid
        String token = LX.uuid32();
        //2. 存入到redis中(token => 登录信息)
        stringRedisTemplate.opsForValue().set("system-server:user_login_info:token:" + token, LX.toJSONString(userInfo), OS.getIntProperty(DefaultBaseConstant.SERVER_TOKEN_TIMEOUT_MINUTES, "600"), TimeUnit.MINUTES);
        // Must run before the user key below is overwritten, because deleteToken reads the old
        // token from that key. After the overwrite it would find the new token and delete the new
        // login instead.
        if (DefaultBaseConstant.Boolean.NO.equals(OS.getProperty(DefaultBaseConstant.SERVER_AT_SAME_TIME_LOGIN, DefaultBaseConstant.Boolean.NO))) {
            deleteToken(userInfo);
        }
        // User id and type are joined with ":", so id "1" type "23" and id "12" type "3" keep
        // keys of their own.
        stringRedisTemplate.opsForValue().set("system-server:user_login_info:user_id:user_type:token:" + userInfo.getUserId() + ":" + userInfo.getUserType(), token, OS.getIntProperty(DefaultBaseConstant.SERVER_TOKEN_TIMEOUT_MINUTES, "600"), TimeUnit.MINUTES);
        // Clients send this raw token back as the Authorization header.
        return token;
    }

    public void deleteToken(@Valid @NotNull(message = "用户信息不能为空!") UserInfo userInfo) {
        // When the user has no earlier login, token is null and the delete targets the key ending
        // in "null". The user-to-token key itself stays in place until createToken overwrites it.
        String token = stringRedisTemplate.opsForValue().get("system-server:user_login_info:user_id:user_type:token:" + userInfo.getUserId() + ":" + userInfo.getUserType());
        //删除旧的
        stringRedisTemplate.delete("system-server:user_login_info:token:" + token);
    }

    /**
     * 获取登陆用户的数据
     * 如果用户没有登录 返回null
     *
     * @param request 当前请求
     * @return 用户信息, 未登录或出错时为null
     */
    public UserInfo getUserInfo(HttpServletRequest request) {
        // Any Redis or parsing failure is logged and treated as not logged in, rather than failing
        // the request.
        try {
            //token不加密
            String token = request.getHeader("Authorization");
            // A missing header looks up the key ending in "null". Redis GET does not extend the
            // expiry, so a login lapses the configured number of minutes after it was created,
            // however active the user is.
            return LX.toObj(UserInfo.class, stringRedisTemplate.opsForValue().get("system-server:user_login_info:token:" + token));//拦截器需要判断用户权限
        } catch (Exception e) {
            log.error("登录验证错误! 请检查redis配置是否正确!", e);
            return null;
        }
    }
}
