/*
 * Runs an admin query on one Mongo namespace, shaped by a script. The script gets the find and
 * aggregation builders and several Expression objects in its context, fills them, and returns the
 * builder to run. execMongoQuery then either pages a find or runs the aggregation, and packs the
 * rows into a QueryResult. parseExp runs the same kind of script only to build a filter
 * Expression. The setters return this for chaining, and mongoService must be set before
 * execMongoQuery.
 */
package cn.jaldero.web.action.admin.mongo;

import cn.jaldero.mdb.builder.AggregationBuilder;
import cn.jaldero.mdb.builder.FindBuilder;
import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.mdb.operation.Expression.LogicRelate;
import cn.jaldero.mongo.MongoService;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.ResultCodeHelper;
import cn.jaldero.util.CachedScript;
import cn.jaldero.util.DateUtil;
import cn.jaldero.util.ScriptEngineUtil;
import cn.jaldero.util.VmBaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;

public class MongoQueryUtil {

	/**
	 * Script text; when blank, execMongoQuery runs a plain find filtered by where.
	 */
	private String expression;

	private String namespace;

	/**
	 * Comma-separated field names to include; it applies only on the find path.
	 */
	private String fields;

	/**
	 * Zero-based page index.
	 */
	private Integer pageNo;

	private Integer rows;

	private Expression where;

	private MongoService mongoService;

	/**
	 * When true, the find path copies the total match count into the result.
	 */
	private boolean queryCount = false;

	public MongoQueryUtil() {

	}

	public MongoQueryUtil(String expression, String namespace, String fields, Integer pageNo, Integer rows,
			Expression where) {

		this.expression = expression;
		this.namespace = namespace;
		this.fields = fields;
		this.pageNo = pageNo;
		this.rows = rows;
		this.where = where;
	}

	public MongoQueryUtil setMongoService(MongoService mongoService) {
		this.mongoService = mongoService;
		return this;
	}

	public MongoQueryUtil setQueryCount(boolean queryCount) {
		this.queryCount = queryCount;
		return this;
	}

	/**
	 * Null where, pageNo and rows are written back as defaults, so a reused instance keeps them.
	 */
	public QueryResult execMongoQuery() {
		FindBuilder fb = new FindBuilder(namespace);
		if (where == null) {
			where = new Expression();
		}
		// Filled only by the script and applied only on the aggregation path.
		Expression having = new Expression();
		AggregationBuilder agg = new AggregationBuilder(namespace);

		if (pageNo == null) {
			pageNo = 0;
		}

		if (rows == null) {
			rows = 5000;
		}

		// For example, pageNo 2 with rows 50 skips the first 100 documents.
		int firstRow = pageNo * rows;

		List<Map> rowList = new ArrayList<Map>();
		QueryResult qryResult = new QueryResult();

		// Stays fb when there is no script, which selects the find path.
		Object exec = fb;

		if (StringUtils.isNotBlank(expression)) {
			CachedScript script = ScriptEngineUtil.buildCachedScript(expression, false);

			Expression or1 = new Expression(LogicRelate.OR);
			Expression or2 = new Expression(LogicRelate.OR);
			Expression not = new Expression(LogicRelate.NOT);

			// exp is the same object as where, so conditions the script adds go straight into the
			// query filter.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("find", fb);
			context.put("agg", agg);
			context.put("exp", where);
			context.put("exp1", or1);
			context.put("exp2", or2);
			context.put("exp3", not);
			context.put("having", having);
			context.put("VmUtils", new VmBaseUtil());
			context.put("DateUtil", new DateUtil());
			CachedScript.ScriptResult<Object> result = script.run(context);
			// The script error is returned as msg, and success stays false.
			if (result.hasError()) {
				qryResult.msg = result.getErrorMsg();
				return qryResult;
			}

			// Afterwards, the OR and NOT groups the script filled are attached to where.
			exec = result.getRetval();

			where.expression(or1, or2, not);

		}

		String title = namespace + "数据";

		// Compares by reference, so the script must return the very object it got as find, exp or
		// agg; any other value falls through to the error branch.
		if (exec == fb || exec == where) {
			fb.setFrom(firstRow);
			fb.setSize(rows);
			fb.setCondition(where);
			if (StringUtils.isNotBlank(fields)) {
				String[] fieldArray = StringUtils.split(fields, ",");
				fb.setIncludeFields(fieldArray);
			}
			rowList = mongoService.execQuery(fb).toMapList();

			// A second query over the same filter without paging; its count goes into the title
			// even when queryCount is false.
			int count = mongoService.getCount(namespace, where);
			title += ", 共" + count;

			if (queryCount) {
				qryResult.count = count;
			}

		} else if (exec == agg) {
			agg.setQuery(where);
			agg.setHaving(having);
			// The aggregation path leaves the title without a count.
			qryResult.groupFields = agg.getGroupFields();

			rowList = mongoService.group2MapList(agg);
		} else {
			qryResult.msg = "必须返回 agg 或者 find";
			return qryResult;
		}

		qryResult.title = title;

		processId(rowList);

		qryResult.rowList = rowList;
		qryResult.success = true;

		return qryResult;
	}

	/**
	 * Only the first row's _id type is checked; if it is an ObjectId, each non-null _id is
	 * replaced by its string form, and an empty list is left as is.
	 */
	private static void processId(List<Map> rowList) {
		if (rowList.size() > 0) {
			if (rowList.get(0).get("_id") instanceof ObjectId) {
				for (Map row : rowList) {
					Object id = row.get("_id");
					if (id != null) {
						row.put("_id", id.toString());
					}
				}
			}
		}
	}

	/**
	 * A blank input yields an empty Expression; a script error yields a parameter-error
	 * ResultCode.
	 */
	public static ResultCode<Expression> parseExp(String express) {
		Expression exp = new Expression();

		if (StringUtils.isNotBlank(express)) {
			CachedScript script = ScriptEngineUtil.buildCachedScript(express, false);

			Expression or1 = new Expression(LogicRelate.OR);
			Expression or2 = new Expression(LogicRelate.OR);
			Expression not = new Expression(LogicRelate.NOT);

			Map<String, Object> context = new HashMap<String, Object>();

			// No builders are exposed here and the script's return value is ignored; only the
			// expressions it fills matter.
			context.put("exp", exp);
			context.put("exp1", or1);
			context.put("exp2", or2);
			context.put("exp3", not);
			context.put("VmUtils", new VmBaseUtil());
			context.put("DateUtil", new DateUtil());
			CachedScript.ScriptResult<Object> result = script.run(context);
			if (result.hasError()) {
				return ResultCodeHelper.CODE11_PARAMS_ERROR(result.getErrorMsg());
			}

			exp.expression(or1, or2, not);
		}

		return ResultCode.getSuccessReturn(exp);
	}
}
