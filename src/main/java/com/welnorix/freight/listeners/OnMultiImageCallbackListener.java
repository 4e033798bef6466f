package com.welnorix.freight.listeners;

import java.util.List;

/**
 * 拍照返回参数
 */
public interface OnMultiImageCallbackListener {
    /**
     * @param imgUrls 图片路径list
     */
    void onCallback(List<String> imgUrls);
}
