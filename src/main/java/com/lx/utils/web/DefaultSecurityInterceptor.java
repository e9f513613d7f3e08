/*
 * Gates each request to a controller method. It resolves the user through AuthUtil and finds @Auth
 * on the method, or failing that on its class. An anonymous request passes through the not-auth
 * pattern, the dev header, @Auth(false) or the second pattern; otherwise the interceptor writes
 * the TOKERPAST result as JSON and stops the request. A logged-in user is checked against the
 * allowed and denied user-type lists, then stored with OS.setUserInfo for later code.
 * LXWebConfigurer creates the instance as a bean, which is how authUtil gets injected.
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.web.annotation.Auth;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 权限拦截工具类
 */
public class DefaultSecurityInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(DefaultSecurityInterceptor.class);
    @Autowired
    private AuthUtil authUtil;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // 如果不是映射到方法直接通过
        if (!(handler instanceof HandlerMethod)) {
            // Static resources and other handlers that are not controller methods pass without a
            // token lookup.
            return true;
        }
        String url = request.getServletPath();
        // The Redis lookup runs before @Auth is inspected, so controller requests query Redis even
        // when they are marked @Auth(false).
        UserInfo userInfo = authUtil.getUserInfo(request);
        log.info("url==>" + url + " [用户信息]:" + userInfo);
        HandlerMethod handlerMethod = (HandlerMethod) handler;

        // The method-level annotation wins. The class-level one applies only when the method has
        // none, and auth is null when neither has it.
        Auth auth = Optional.ofNullable(handlerMethod.getMethod().getAnnotation(Auth.class)).orElse(handlerMethod.getMethod().getDeclaringClass().getAnnotation(Auth.class));
        //未登录时, 判断这个请求是否可以放行
        if (LX.isEmpty(userInfo)) {
            String notAuthPattern = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTH);
            if ((LX.isNotEmpty(notAuthPattern) && url.matches(notAuthPattern)) || isDev(request)) {
                return true;
            }
            // @Auth(false) opens the endpoint to anonymous users. For a logged-in user, value is
            // not consulted; only the type lists are.
            if (auth != null && !auth.value()) {
                return true;
            }
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            if (LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)) {
                return true;
            }
            // No status is set, so the error travels only in the JSON body.
            log.warn("请重新登录! 请检查是否使用 AuthUtil.createToken 创建用户登录信息!");
            setReturnInfo(response, Result.DefaultResult.TOKERPAST.getResult());
            return false;
        } else {
            if (auth != null) {
                // For example, with allowUserTypes {"1","2"} a user of type "3" gets ACCESSERROR.
                // The deny list is checked afterwards, so a type that appears in both lists is
                // rejected.
                if (LX.isNotEmpty(auth.allowUserTypes())) {
                    List<String> allowUserTypes = Arrays.asList(auth.allowUserTypes());
                    if (!allowUserTypes.contains(userInfo.getUserType())) {
                        setReturnInfo(response, Result.DefaultResult.ACCESSERROR.getResult());
                        return false;
                    }
                }
                if (LX.isNotEmpty(auth.dontAllowUserTypes())) {
                    List<String> dontAllowUserTypes = Arrays.asList(auth.dontAllowUserTypes());
                    if (dontAllowUserTypes.contains(userInfo.getUserType())) {
                        setReturnInfo(response, Result.DefaultResult.ACCESSERROR.getResult());
                        return false;
                    }
                }

            }
            // Only logged-in requests reach this line; anonymous requests that pass never set the
            // user.
            OS.setUserInfo(userInfo);
            return true;
        }
    }

    @Override
    public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o, Exception e) throws Exception {

    }


    private boolean isDev(HttpServletRequest request) {
        // Both conditions must hold: OS.getEnv() is "dev" and the Authorization header is exactly
        // "0". getUserInfo has already tried "0" as a token by this point.
        return "dev".equals(OS.getEnv()) && "0".equals(request.getHeader("Authorization"));
    }

    /**
     * A write failure is only logged, and the caller still returns false, so the handler does not
     * run.
     */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }
}
