/*
 * Fixed values for the copy code: CopyChecker compares APK_PACKAGE_NAME with the running package
 * and parses getITotalSize as a byte count.
 */
package com.dalmeria.obb;

public class AppInfo {

    public static String APK_PACKAGE_NAME = "";

    public static final String getIApkSize() {
        return "25541103";
    }

    public static final String getITotalSize() {
        return "260188131";
    }

    public static final String getHanHuaInfo() {
        return "更多精品手游，尽在乐玩中心APP : https://app.playhub.example";
    }
}
