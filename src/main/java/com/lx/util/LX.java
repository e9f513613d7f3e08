/*
 * Static helpers shared across the library. They cover emptiness checks over strings, collections,
 * maps and arrays, a guard that turns emptiness into a ServiceException, MD5 hex digests,
 * 32-character random ids, and JSON conversion through one shared Jackson mapper. JSON failures
 * are rethrown as ServiceException with the cause's message appended, so callers only ever see the
 * business exception type.
 */
package com.lx.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.util.exception.ServiceException;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.DigestUtils;

/**
 * 常用工具方法
 */
public class LX {

    /**
     * One ObjectMapper instance can serve all threads once configured, so it is not rebuilt per
     * call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * null, 空字符串, 空集合, 空Map, 空数组 都视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other non-array object, such as 0 or a bean with no fields set, counts as not empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 对象为空时抛出业务异常
     */
    public static void exObj(Object obj, String message) {
        if (isEmpty(obj)) {
            throw new ServiceException(message);
        }
    }

    public static String md5(String str) {
        // Encodes as UTF-8 before hashing and yields 32 lowercase hex characters; null input
        // throws NullPointerException.
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    public static String uuid32() {
        // A random UUID string has 36 characters, and dropping its four hyphens leaves 32 hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String toJSONString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new ServiceException("对象转JSON失败!" + e.getMessage());
        }
    }

    /**
     * 字符串为空时返回null
     */
    public static <T> T toObj(Class<T> clazz, String json) {
        if (isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (Exception e) {
            throw new ServiceException("JSON转对象失败!" + e.getMessage());
        }
    }
}
