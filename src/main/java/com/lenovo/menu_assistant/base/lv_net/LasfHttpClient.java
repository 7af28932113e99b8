package com.lenovo.menu_assistant.base.lv_net;

import java.io.File;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * 服务器请求接口.
 *
 */
public interface LasfHttpClient{
	/**
	 * 获取更新文件.
	 * @param querySmartUpdate 请求具体URL
	 * @return 字符串
	 * @throws Exception 
	 */
	public abstract String queryUpdate(HttpUriRequest querySmartUpdate) throws Exception;
	
	/**
	 * 下载文件.
	 * @param querySmartUpdate 请求的URL
	 * @param saveFile 保存为文件
	 * @throws Exception 下载出错，抛出异常
	 */
	public abstract void downloadFile(HttpUriRequest querySmartUpdate, File saveFile) throws Exception;
	
	/**
	 * 下载文件,并返回文件的内容.
	 * @param querySmartUpdate 请求的URL
	 * @return 下载的文件内容
	 */
	public abstract String downloadFile(HttpUriRequest querySmartUpdate) throws Exception;
	
	/**
	 * 获取云端的命令关键词, 命令树数据
	 * @param query 查询条件
	 * @return NLP定义的文本文件
	 * @throws Exception 
	 */
	public abstract String requestLasfNlp(String query) throws Exception;
	
	/**
	 * 同步对话.
	 * @param question 问题
	 * @param answer 答案
	 * @param src 引擎
	 * @return 服务器返回内容
	 * @throws Exception 
	 */
	public abstract String syncChat(String question, String answer, String src) throws Exception;
	
	/**
	 * 获取现网设置.
	 * @return JSONObject
	 * @throws Exception 
	 */
	public abstract JSONObject queryGreyCfg() throws Exception;
	
}
