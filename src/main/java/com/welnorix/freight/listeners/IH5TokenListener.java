/*
 * Callback through which the result of an update check arrives as a CheckUpdateBean.
 */
package com.welnorix.freight.listeners;

import com.welnorix.freight.entity.CheckUpdateBean;

/**
 * Description: H5 token回调接口类
 */
public interface IH5TokenListener {

    void checkUpdate(CheckUpdateBean bean);

}
