/*
 * Field constraint that rejects an empty value unless the operator type, read from the named
 * request header, is allowed to leave it empty; ExEmptyValidator applies the rules.
 */
package com.lx.utils.web.valid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * 可扩展的非空校验
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ExEmptyValidator.class)
public @interface ExEmpty {

    // 通过请求头获取当前的操作者类型
    String headerKey();

    // 几种操作者类型下，当前参数可以为空(优先级最高)
    String[] canNullValues() default {};

    // 几种操作者类型下，当前参数不能为空
    String[] notNullValues() default {};

    // message, groups and payload are the members Bean Validation requires on every constraint
    // annotation.
    String message() default "参数不能为空!";
    Class<?>[] groups() default {};
    Class<? extends Payload>[] payload() default {};

}
