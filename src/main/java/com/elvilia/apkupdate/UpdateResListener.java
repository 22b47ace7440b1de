package com.elvilia.apkupdate;

/**
 * Description:游戏资源更新的回调，由 app 实现
 */
public interface UpdateResListener {
    /**
     * @param progress 下载进度 0-100
     */
    void updateProgress(int progress);

    /**
     * @param state 1 资源可用，0 资源不可用
     */
    void updateEnd(int state);
}
