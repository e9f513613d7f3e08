package com.lx.utils.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 访问受限标记
 *
 */
@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Auth {

    // 是否需要校验登录(不需要登录的用户也可以访问、不受访问权限控制)
    boolean value() default true;
    // 允许访问的用户类型
    String[] allowUserTypes() default {};
    // 不允许访问的用户类型
    String[] dontAllowUserTypes() default {};
}
