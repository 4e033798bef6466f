package com.welnorix.freight.entity;

/**
 * 图片上传的返回：与其他接口一样的 success、message，data 为文件的存放地址
 */
public class UpImageModel extends ApkResponse {
}
