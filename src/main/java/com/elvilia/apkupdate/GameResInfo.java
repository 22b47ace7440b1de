/*
 * One game's entry from the config's resList: its name, its resource version number and the URL of
 * its zip.
 */
package com.elvilia.apkupdate;

/**
 * Description:后台配置 resList 中一个游戏的资源信息
 */
public class GameResInfo {
    public String name;
    public int version;
    public String url;

    public GameResInfo(String name, int version, String url) {
        this.name = name;
        this.version = version;
        this.url = url;
    }
}
