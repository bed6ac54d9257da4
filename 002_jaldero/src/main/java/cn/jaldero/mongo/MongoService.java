/*
 * Declares the data access used against MongoDB: filtered queries with paging and sorting, lookup,
 * insert, upsert and delete by _id, counting, streaming rows to a callback, grouping, collection
 * copy, and collection and index administration. Rows travel as raw Maps, and the typed methods
 * map a Java object to and from such a Map. The implementation treats a null Expression as
 * match-all.
 */
package cn.jaldero.mongo;

import cn.jaldero.mdb.builder.AggregationBuilder;
import cn.jaldero.mdb.builder.FindBuilder;
import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.Sort;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Mongo 操作：ns 为集合名；对象每个类一个集合，第一个字段为主键，存为 _id
 */
public interface MongoService {

    List<Map> find(String ns, Expression expression);

    /**
     * The first from matches are skipped, then at most size rows are returned; the
     * implementation's callers pass size 0 to mean no limit.
     */
    List<Map> find(String ns, Expression expression, int from, int size);

    List<Map> find(String ns, Expression expression, Sort sort, int from, int size);

    List<Map> findFields(String ns, Expression expression, List<String> fields, Sort sort, int from, int size);

    Map findById(String ns, Serializable id);

    void addMap(Map map, String ns);

    /**
     * 按 _id 新增或替换
     */
    void saveOrUpdateMap(Map map, String ns);

    void removeObjectById(String ns, Serializable id);

    int getCount(String ns, Expression expression);

    MongoResult execQuery(FindBuilder builder);

    /**
     * Hands matches to processor one at a time instead of building a list; noCursorTimeout keeps
     * the server cursor open during slow processing.
     */
    void process(FindBuilder builder, Consumer<Map> processor, boolean noCursorTimeout);

    /**
     * @return 处理的行数
     */
    ResultCode<Integer> processData(String ns, Expression expression, Consumer<Map> processor, boolean noCursorTimeout);

    List<Map> group2MapList(AggregationBuilder builder);

    /**
     * @return 复制的行数
     */
    int copyCollection(String from, String to);

    Set<String> getCollections();

    Map getCollectionStat(String ns);

    List<Map> getIndexesByNamespace(String ns);

    /**
     * @param fields 一个索引，如 "a,b" 或 "a:1,b:-1"
     */
    void createIndex(String ns, String fields);

    void dropIndex(String ns, String indexName);

    <T> T getObjectById(Class<T> clazz, Serializable id);

    <T> List<T> getObjectList(Class<T> clazz);

    <T> List<T> getObjectList(Class<T> clazz, Sort sort);

    <T> List<T> getObjectList(Class<T> clazz, Expression expression);

    void saveOrUpdateObject(Object object);

    void removeObject(Object object);
}
