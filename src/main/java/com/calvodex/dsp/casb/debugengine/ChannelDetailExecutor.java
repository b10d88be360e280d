/*
 * Keeps rolling value series in one shared static JSON object, keyed first by chart key and then
 * by data key; addChartData appends a sample to a series and addAdditionalKey sets a plain field
 * on the same chart object, both while holding the chartData lock.
 */
package com.calvodex.dsp.casb.debugengine;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelDetailExecutor {

	public static int maxSize = 20;

	public static JSONObject chartData = new JSONObject();

	public static JSONObject appendValue(JSONObject chart,String dataKey,Object value)
	{
		JSONArray list;
		synchronized (chart) {
			list = chart.optJSONArray(dataKey);
			if(list == null){
				list = new JSONArray();
			}else{
				// A full series drops its oldest value first, so with maxSize 20 the length stays
				// at 20 after each append.
				if(list.length() == maxSize)
				{
					list.remove(0);
				}
			}
			list.put(value);
			chart.put(dataKey, list);
		}
		return chart;
	}
	
	public static void addChartData(String chartKey,String dataKey,Object value)
	{
		synchronized (chartData) {
			JSONObject chart = chartData.optJSONObject(chartKey);
			if(chart == null){
				chart = new JSONObject();
			}
			chartData.put(chartKey,appendValue(chart,dataKey,value));
		}
	}

	public static void addAdditionalKey(String responseKey,String dataKey,Object value)
	{
		synchronized (chartData) {
			JSONObject chart = chartData.optJSONObject(responseKey);
			if(chart == null){
				chart = new JSONObject();
			}
			chart.put(dataKey,value);
			chartData.put(responseKey,chart);
		}
	}
}
