/*
 * Decides whether an empty field value is acceptable by checking the operator type found in a
 * header of the current request. initialize copies the annotation settings once, and isValid uses
 * them for each value.
 */
package com.lx.utils.web.valid;

import com.lx.util.LX;
import com.lx.utils.OS;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 非空校验实现
 */
public class ExEmptyValidator implements ConstraintValidator<ExEmpty,Object> {

    private static final Logger log = LoggerFactory.getLogger(ExEmptyValidator.class);

    // 请求头key
    private String headerKey;

    // 几种操作者类型下，当前参数可以为空
    private List<String> canNullValues;

    // 几种操作者类型下，当前参数不能为空
    private List<String> notNullValues;

    @Override
    public void initialize(ExEmpty constraintAnnotation){
        headerKey = constraintAnnotation.headerKey();
        canNullValues = Arrays.asList(constraintAnnotation.canNullValues());
        notNullValues = Arrays.asList(constraintAnnotation.notNullValues());
    }

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        // Non-empty values, as judged by LX.isEmpty, pass without reading the request.
        if (!LX.isEmpty(o)){
            return true;
        } else {
            try{
                HttpServletRequest request = OS.getRequest();
                String subjectType = request.getHeader(headerKey);
                // 判断当前主体是否可以忽略当前参数为空
                if (LX.isNotEmpty(canNullValues) && canNullValues.contains(subjectType)){
                    return true;
                }
                // 判断当前主体是否不能忽略当前参数为空
                if (LX.isNotEmpty(notNullValues) && !notNullValues.contains(subjectType)){
                    return true;
                }
            }catch (Exception e){
                log.info("验证参数是否非必传报错",e);
                // Failures getting the request or header are logged and rethrown instead of
                // returning a result.
                throw new RuntimeException("验证参数异常");
            }
        }
        // Reached whenever both lists are empty, so the default settings always reject empty
        // values.
        return false;
    }
}
