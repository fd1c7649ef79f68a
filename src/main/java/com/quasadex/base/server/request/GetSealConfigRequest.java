/*
 * Builds the query for the seal configuration request by joining the configured item names into a
 * single "sn" parameter.
 */
package com.quasadex.base.server.request;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 获得印章配置
 *
 */
public class GetSealConfigRequest implements UrlParam {
	
	/**
	 * 印章的配置项目
	 */
	private List<String> configItem = new ArrayList<String>();

	/**
	 * 获得所有的项目
	 * @return List<String> 配置项目
	 */
	public List<String> getItems() {
		// Returns the live list, so adding to it changes what getParam sends.
		return configItem;
	}

	/**
	 * 添加印章的配置
	 * @param config String 添加新的配置
	 */
	public void addItem(String config) {
		this.configItem.add(config);
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		String configStr = "";
		
		BasicUrlParam param = new BasicUrlParam();
		for (String config : configItem) {
			// Every item gets a leading comma. For example, items "a" and "b" give ",a,b", which
			// renders as "?sn=%2Ca%2Cb". An empty list gives "?sn=".
			configStr += ("," + config);
		}
		
		param.addParam("sn", configStr);
		return param.getParam();
	}
}
