/*
 * Mutable query outcome: success stays false unless rows were fetched, and msg holds the error.
 */
package cn.jaldero.web.action.admin.mongo;

import java.util.List;
import java.util.Map;

public class QueryResult {
	public Integer count;

	public List<Map> rowList;
	public String msg;
	public boolean success = false;

	public String title;

	public String[] groupFields;
}
