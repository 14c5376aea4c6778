/*
 * Holds pollingtime (300), and every instance references the ResourceMap class.
 */
package com.lansalix.tongcheng;

import com.alipay.android.app.lib.ResourceMap;

public class Configs {

    public static int pollingtime = 300;

    public Configs() {
        // 引用 ResourceMap 类
        ResourceMap.class.getClass();
    }
}
