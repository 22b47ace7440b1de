package com.elvilia.apkupdate;

/**
 * Description:检查更新结束后的回调，由 app 实现
 */
public interface ApkUpdateListener {
    /**
     * @param url 要打开的入口页面
     */
    void showNextActivity(String url);
}
