/*
 * Its single method, requestHqPush, is also called by the landscape detail fragment itself on
 * resume.
 */
package com.galrero.pbmobile.utils;

/**
 * 网络（行情连接）恢复后需要重新订阅行情的页面实现此接口。
 */
public interface PbAutoRefreshHqWithNetworkInter {
    void requestHqPush();
}
