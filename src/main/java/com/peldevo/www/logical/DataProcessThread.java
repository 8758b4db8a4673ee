/*
 * A named HandlerThread, giving a background looper that a handler can run on.
 */
package com.peldevo.www.logical;

import android.os.HandlerThread;

/**
 * 数据处理线程
 */
public class DataProcessThread extends HandlerThread {

    public DataProcessThread(String name) {
        super(name);
    }
}
