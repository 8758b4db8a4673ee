/*
 * Parses JSON text into an instance of the given class, using one shared Gson.
 */
package com.peldevo.www.utils;

import com.google.gson.Gson;

/**
 * JSON解析工具，解析失败时抛出Gson的异常
 */
public class JSONUtil {

    private static final Gson GSON = new Gson();

    public static <T> T json2Object(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
