/*
 * Builds HTML markup as plain strings: single elements with optional attributes and children, and
 * tables with a header row and data rows. The shorter get overloads and the list-based getTable
 * all convert their input and delegate to the array-based versions.
 */
package com.calvodex.dsp.casb.gateway.portal;

import java.util.ArrayList;

class Tag {

	/**
	 * Output always has a space after the tag name, and after each attribute pair. For example,
	 * get("td", {"class"}, {"x"}, {"a","b"}) gives "<td class='x' >ab</td>", and with no
	 * attributes get("p", "hi") gives "<p >hi</p>". Attributes are skipped unless both arrays are
	 * non-null, and attributeValues must be at least as long as attributes.
	 */
	public static String get(String tag, String[] attributes, String[] attributeValues, String[] children){
		StringBuilder result = new StringBuilder();
		result.append("<"+tag).append(" ");
		if(attributes != null && attributeValues != null){
			for(int i=0; i<attributes.length; i++){
				result.append(attributes[i]).append("='").append(attributeValues[i]).append("' ");
			}
		}
		result.append(">");
		if(children != null){
			for(int i=0; i<children.length; i++){
				result.append(children[i]);
			}
		}
		result.append("</"+tag+">");
		return result.toString();
	}
	
	/**
	 * Calling toString on children throws NullPointerException when children is null.
	 */
	public static String get(String tag, String[] attributes, String[] attributeValues, Object children){
		return get(tag, attributes, attributeValues, new String[]{children.toString()});
	}
	
	public static String get(String tag, Object children){
		return get(tag, null, null, children);
	}
	
	public static String get(String tag, String[] children){
		return get(tag, null, null, children);
	}
	
	/**
	 * Rows are copied into a grid as wide as the header list. A row longer than the headers throws
	 * ArrayIndexOutOfBoundsException. A shorter row leaves null cells, which the array version
	 * writes as "null".
	 */
	public static String getTable(ArrayList<String> columnHeaders, ArrayList<ArrayList<Object>> tableDate){
		String[] tableHeaders = new String[columnHeaders.size()];
		String[][] tableRows = new String[tableDate.size()][columnHeaders.size()];
		
		for(int i=0; i<columnHeaders.size(); i++){
			tableHeaders[i] = columnHeaders.get(i);
		}
		for(int i=0; i<tableDate.size(); i++){
			ArrayList<Object> row = tableDate.get(i);
			for(int j=0; j<row.size(); j++){
				tableRows[i][j] = row.get(j).toString();
			}
		}
		
		return getTable(tableHeaders, tableRows);
	}
	
	/**
	 * The header row is always emitted, even when there are no data rows. Each row may have its
	 * own length, since only row.length bounds the inner loop.
	 */
	public static String getTable(String[] columnHeaders, Object[][] tableDate){
		StringBuilder table = new StringBuilder();
		table.append("<table>").append("<tr>");
		for(int i=0; i<columnHeaders.length; i++){
			table.append("<th>").append(columnHeaders[i]).append("</th>");
		}
		table.append("</tr>");
		
		for(int i=0; i<tableDate.length; i++){
			Object[] row = tableDate[i];
			table.append("<tr>");
			for(int j=0; j<row.length; j++){
				table.append("<td>").append(row[j]).append("</td>");
			}
			table.append("</tr>");
		}
		table.append("</table>");
		return table.toString();
	}

}
