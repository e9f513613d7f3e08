/*
 * Registers DefaultSecurityInterceptor for all paths except the default doc and static patterns.
 * It also adds an exception resolver that turns each exception reaching it into an HTTP 200 JSON
 * Result. The resolver first makes sure a request id is in the MDC, then walks the cause chain for
 * a ServiceException. Failing that, it maps known validation, request and MyBatis exceptions to
 * codes 50002 to 50005, and outside dev it hides every other message behind a generic one. The
 * configuration is active unless webConfigurer.enable is set to something other than "true".
 */
package com.lx.utils.web;

import com.lx.entity.Result;
import com.lx.util.LX;
import com.lx.util.exception.ResultServiceException;
import com.lx.util.exception.ServiceException;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolationException;

import org.apache.ibatis.reflection.ReflectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 预处理
 */
@Configuration
@ConditionalOnProperty(name = "webConfigurer.enable", havingValue = "true", matchIfMissing = true)
public class LXWebConfigurer implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(LXWebConfigurer.class);

    @Bean
    public DefaultSecurityInterceptor defaultSecurityInterceptor() {
        return new DefaultSecurityInterceptor();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Only the built-in default paths are excluded here. The property-driven not-auth patterns
        // are handled inside preHandle.
        registry.addInterceptor(defaultSecurityInterceptor())
                .excludePathPatterns(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS)//部分路径排除
                .addPathPatterns("/**");//表示要拦截的请求路径
    }

    /**
     * For example, a RuntimeException whose cause is a ResultServiceException yields that
     * exception's status code, message and data. A plain ServiceException anywhere in the chain
     * yields 50001 with the request id, and its own message is kept out of the Result. The method
     * returns null when the chain holds no ServiceException.
     */
    private Result serviceExceptionLog(String method, Throwable e) {
        do {
            if (e instanceof ServiceException) {
                Result result;
                if (e instanceof ResultServiceException) {
                    result = Result.err(((ResultServiceException) e).getStatusCode(), e.getMessage(), ((ResultServiceException) e).getData());
                } else {
                    result = Result.err(50001, "网络异常,请稍后重试! " + MDC.get("requestId"));
                }
                log.error("接口 [" + method + "] 业务层出错" + "[" + result.getCode() + "]=>", e);
                return result;
            }
            e = e.getCause();
        } while (e != null);
        return null;
    }

    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
        // Once any resolver is added here, Spring does not register its default resolvers. This
        // one therefore handles every handler exception, including those the defaults would map to
        // HTTP status codes.
        exceptionResolvers.add(new HandlerExceptionResolver() {
            @Override
            public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {

                // Must run before serviceExceptionLog, because the 50001 and generic messages
                // include the MDC requestId.
                setRequestId(request);
                String method = OS.getApplicationName() + request.getRequestURI();
                // Checking ServiceException first means one wrapped inside any of the types below
                // still gets its own code.
                Result result = serviceExceptionLog(method, e);
                if (result == null) {
                    if (e instanceof ConstraintViolationException) {
                        // The whole toString of the exception is appended, class name included.
                        result = Result.err(50002, "接口 [" + method + "] 参数验证出错:" + e);
                        log.error(result.getMessage(), e);
                    } else if (e instanceof MethodArgumentNotValidException) {
                        // 参数没有校验通过
                        String res = ((MethodArgumentNotValidException) e).getBindingResult().getAllErrors().stream()
                                .map(cv -> {
                                    // An object-level error has no field and is named by its object.
                                    String name = cv instanceof FieldError ? ((FieldError) cv).getField() : cv.getObjectName();
                                    // For example, field "name" with the message "must not be
                                    // blank" becomes "name: must not be blank", and entries are
                                    // joined with ", ".
                                    return name + ": " + cv.getDefaultMessage();
                                }).collect(Collectors.joining(", "));
                        result = Result.err(50002, "接口 [" + method + "] 参数验证出错:" + res);
                        log.error(result.getMessage(), e);

                    } else if (e instanceof MissingServletRequestParameterException) {
                        result = Result.err(50003, "接口 [" + method + "] 缺少参数:" + e.getMessage());
                        log.error(result.getMessage(), e);
                    } else if (e instanceof HttpMessageNotReadableException) {
                        result = Result.err(50004, "接口 [" + method + "] 参数解析异常:" + e.getMessage());
                        log.error(result.getMessage(), e);
                    } else if (e instanceof NoHandlerFoundException) {
                        result = Result.err(50005, "接口 [" + method + "] 不存在");
                        log.error(result.getMessage(), e);
                    } else if (e instanceof ReflectionException) {
                        // Uses the same code, 50005, as the missing-endpoint and constraint cases.
                        result = Result.err(50005, "接口 [" + method + "] 实体缺少字段!");
                        log.error(result.getMessage(), e);
                    } else if (!"dev".equals(OS.getEnv())) {
                        //非开发模式，直接要所有的错误替换为一个默认的错误
                        result = Result.err("网络异常,请稍后重试! " + MDC.get("requestId"));
                        log.error(result.getMessage(), e);
                    } else if (e instanceof DataIntegrityViolationException) {
                        //开发模式，得到一个数据约束异常
                        result = Result.err(50005, "接口 [" + method + "] 违反约束!" + e.getCause().getMessage());
                        // Reached only in dev, because the non-dev branch above takes everything
                        // left over.
                        log.error(result.getMessage(), e);
                    } else {
                        String message;
                        if (handler instanceof HandlerMethod) {
                            HandlerMethod handlerMethod = (HandlerMethod) handler;
                            // Names the handler bean class and method, for example /user/list in
                            // UserController.list, followed by the exception message.
                            message = String.format("接口 [%s] 出现异常，方法：%s.%s，异常摘要：%s", request.getRequestURI(), handlerMethod.getBean().getClass().getName(), handlerMethod.getMethod().getName(), e.getMessage());
                        } else {
                            // A handler that is not a HandlerMethod, such as null, gets the bare
                            // exception message.
                            message = e.getMessage();
                        }
                        result = Result.err(message);
                        log.error(message, e);
                    }
                }
                responseResult(response, result);
                // An empty ModelAndView tells DispatcherServlet the exception was handled and no
                // view is rendered. The JSON already written becomes the response.
                return new ModelAndView();
            }
        });
    }

    private void setRequestId(HttpServletRequest request) {
        try {
            // An existing id is kept, so one request logs under a single id; otherwise
            // OS.setLogTraceId is asked to set one.
            if (MDC.get("requestId") == null) {
                if (request != null) {
                    OS.setLogTraceId();
                }
            }
        } catch (Exception e) {
            log.error("解析日志信息错误", e);
        }
    }

    private void responseResult(HttpServletResponse response, Result result) {
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-type", "application/json;charset=UTF-8");
        // The status is always 200, so clients must read the code in the body.
        response.setStatus(HttpStatus.OK.value());
        try {
            response.getWriter().write(LX.toJSONString(result));
        } catch (IOException ex) {
            // Only the message is logged here, not the stack trace.
            log.error(ex.getMessage());
        }
    }

}
