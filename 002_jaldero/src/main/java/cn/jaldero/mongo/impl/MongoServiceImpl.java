/*
 * Implements MongoService on the synchronous MongoDB driver. The constructor opens one client and
 * database, and each method works on the collection named by ns, turning an Expression into a
 * filter, a Sort into a sort document and field lists into projections. The object methods store
 * each class in a collection named by its simple class name and take _id from the property named
 * like the class's first declared field. destroy() closes the client and must come last.
 */
package cn.jaldero.mongo.impl;

import cn.jaldero.mdb.builder.AggregationBuilder;
import cn.jaldero.mdb.builder.FindBuilder;
import cn.jaldero.mdb.operation.Expression;
import cn.jaldero.mongo.MongoResult;
import cn.jaldero.mongo.MongoService;
import cn.jaldero.support.ResultCode;
import cn.jaldero.support.Sort;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonReader;
import org.bson.BsonWriter;
import org.bson.Document;
import org.bson.codecs.Codec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.conversions.Bson;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

/**
 * MongoService 的驱动实现；java.sql.Timestamp 存为日期
 */
public class MongoServiceImpl implements MongoService {
    /**
     * Writes a java.sql.Timestamp as a BSON date of its epoch milliseconds and reads such a date
     * back as a Timestamp.
     */
    private static final Codec<Timestamp> TIMESTAMP_CODEC = new Codec<Timestamp>() {
        @Override
        public void encode(BsonWriter writer, Timestamp value, EncoderContext context) {
            writer.writeDateTime(value.getTime());
        }

        @Override
        public Timestamp decode(BsonReader reader, DecoderContext context) {
            return new Timestamp(reader.readDateTime());
        }

        @Override
        public Class<Timestamp> getEncoderClass() {
            return Timestamp.class;
        }
    };

    private final MongoClient client;
    private final MongoDatabase database;

    public MongoServiceImpl(String connectionString, String databaseName) {
        this.client = MongoClients.create(connectionString);
        // The Timestamp codec is listed before the driver's default registry, so it is found first
        // for Timestamp; every other type falls through to the defaults.
        this.database = client.getDatabase(databaseName).withCodecRegistry(CodecRegistries.fromRegistries(
                CodecRegistries.fromCodecs(TIMESTAMP_CODEC), MongoClientSettings.getDefaultCodecRegistry()));
    }

    public void destroy() {
        client.close();
    }

    private MongoCollection<Document> getCollection(String ns) {
        return database.getCollection(ns);
    }

    /**
     * A null Expression becomes an empty filter, which matches every document.
     */
    private static Bson toFilter(Expression expression) {
        return expression == null ? new Document() : expression.toDocument();
    }

    private FindIterable<Document> query(String ns, Expression expression, Sort sort, int from, int size) {
        // skip(from) drops the first from matches and limit(size) caps the rest; the driver treats
        // limit 0 as no limit, which the callers passing 0, 0 rely on to get all rows.
        FindIterable<Document> iterable = getCollection(ns).find(toFilter(expression)).skip(from).limit(size);
        if (sort != null) {
            // Only one field can be sorted on: ascending maps to 1 and descending to -1.
            iterable.sort(new Document(sort.getField(), sort.isAsc() ? 1 : -1));
        }
        return iterable;
    }

    @Override
    public List<Map> find(String ns, Expression expression) {
        return find(ns, expression, null, 0, 0);
    }

    @Override
    public List<Map> find(String ns, Expression expression, int from, int size) {
        return find(ns, expression, null, from, size);
    }

    @Override
    public List<Map> find(String ns, Expression expression, Sort sort, int from, int size) {
        return query(ns, expression, sort, from, size).into(new ArrayList<>());
    }

    @Override
    public List<Map> findFields(String ns, Expression expression, List<String> fields, Sort sort, int from, int size) {
        // The projection keeps only the listed fields, plus _id, which MongoDB returns unless it
        // is excluded.
        return query(ns, expression, sort, from, size).projection(getProjection(fields)).into(new ArrayList<>());
    }

    private static Document getProjection(List<String> fields) {
        Document projection = new Document();
        fields.forEach(field -> projection.append(field, 1));
        return projection;
    }

    @Override
    public Map findById(String ns, Serializable id) {
        return getCollection(ns).find(Filters.eq("_id", id)).first();
    }

    @Override
    public void addMap(Map map, String ns) {
        getCollection(ns).insertOne(new Document(map));
    }

    @Override
    public void saveOrUpdateMap(Map map, String ns) {
        Object id = map.get("_id");
        // Without _id the row is inserted and the driver generates the id. With _id, the upsert
        // overwrites the stored document or inserts it, so two saves with the same _id leave one
        // row.
        if (id == null) {
            addMap(map, ns);
        } else {
            getCollection(ns).replaceOne(Filters.eq("_id", id), new Document(map), new ReplaceOptions().upsert(true));
        }
    }

    @Override
    public void removeObjectById(String ns, Serializable id) {
        getCollection(ns).deleteOne(Filters.eq("_id", id));
    }

    @Override
    public int getCount(String ns, Expression expression) {
        return (int) getCollection(ns).countDocuments(toFilter(expression));
    }

    private FindIterable<Document> query(FindBuilder builder) {
        // Follows the same path as find but never sorts; includeFields, when set, becomes a
        // projection.
        FindIterable<Document> iterable = query(builder.getNamespace(), builder.getCondition(), null,
                builder.getFrom(), builder.getSize());
        if (builder.getIncludeFields() != null) {
            iterable.projection(getProjection(Arrays.asList(builder.getIncludeFields())));
        }
        return iterable;
    }

    @Override
    public MongoResult execQuery(FindBuilder builder) {
        return new MongoResult(query(builder).into(new ArrayList<>()));
    }

    @Override
    public void process(FindBuilder builder, Consumer<Map> processor, boolean noCursorTimeout) {
        process(query(builder).noCursorTimeout(noCursorTimeout), processor);
    }

    /**
     * The count rises only after processor returns, so it equals the rows fully handled. An
     * exception from processor propagates, and try-with-resources still closes the cursor.
     */
    private static int process(FindIterable<Document> iterable, Consumer<Map> processor) {
        int count = 0;
        try (MongoCursor<Document> cursor = iterable.iterator()) {
            while (cursor.hasNext()) {
                processor.accept(cursor.next());
                count++;
            }
        }
        return count;
    }

    @Override
    public ResultCode<Integer> processData(String ns, Expression expression, Consumer<Map> processor, boolean noCursorTimeout) {
        // No skip or limit is applied, so every matching row is streamed.
        int count = process(getCollection(ns).find(toFilter(expression)).noCursorTimeout(noCursorTimeout), processor);
        return ResultCode.getSuccessReturn(count);
    }

    @Override
    public List<Map> group2MapList(AggregationBuilder builder) {
        // Each group field f becomes _id.f = "$f" in $group and is lifted back to a top-level f in
        // $project, which also hides _id and keeps count.
        Document groupId = new Document();
        Document project = new Document("_id", 0).append("count", 1);
        for (String field : builder.getGroupFields()) {
            groupId.append(field, "$" + field);
            project.append(field, "$_id." + field);
        }
        // The query runs before grouping and the having filter runs last, on projected fields such
        // as count. For example, bj rows aged 10, 30 and 50 and sh rows aged 20 and 40 group to bj
        // 3 and sh 2, and having count > 2 keeps only bj.
        List<Document> pipeline = Arrays.asList(
                new Document("$match", toFilter(builder.getQuery())),
                new Document("$group", new Document("_id", groupId).append("count", new Document("$sum", 1))),
                new Document("$project", project),
                new Document("$match", toFilter(builder.getHaving())));
        return getCollection(builder.getNamespace()).aggregate(pipeline).into(new ArrayList<>());
    }

    @Override
    public int copyCollection(String from, String to) {
        // Every source row has an _id, so each takes the upsert path: rerunning replaces target
        // rows instead of duplicating them. The result is the number of rows streamed.
        return processData(from, null, row -> saveOrUpdateMap(row, to), false).getData();
    }

    @Override
    public Set<String> getCollections() {
        // Names are collected into a new TreeSet, so they come back sorted, and
        // MongoAdminServiceImpl removes names from the returned set.
        return database.listCollectionNames().into(new TreeSet<>());
    }

    @Override
    public Map getCollectionStat(String ns) {
        // Runs the collStats command for this collection and returns the server's reply.
        return database.runCommand(new Document("collStats", ns));
    }

    @Override
    public List<Map> getIndexesByNamespace(String ns) {
        return getCollection(ns).listIndexes().into(new ArrayList<>());
    }

    @Override
    public void createIndex(String ns, String fields) {
        Document keys = new Document();
        // For example, "a, b:-1" yields {a:1, b:-1}, one compound index. A missing direction
        // defaults to 1, StringUtils.split drops empty tokens, and a non-numeric direction throws
        // NumberFormatException.
        for (String field : StringUtils.split(fields, ",")) {
            String[] pair = StringUtils.split(field.trim(), ":");
            keys.append(pair[0].trim(), pair.length > 1 ? Integer.parseInt(pair[1].trim()) : 1);
        }
        getCollection(ns).createIndex(keys);
    }

    @Override
    public void dropIndex(String ns, String indexName) {
        getCollection(ns).dropIndex(indexName);
    }

    /**
     * 对象的第一个字段为主键
     */
    private static String getIdName(Class<?> clazz) {
        // A class with no declared fields makes this throw ArrayIndexOutOfBoundsException.
        return clazz.getDeclaredFields()[0].getName();
    }

    private static Document toDocument(Object object) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
        // _id is set first so it leads the document; the loop then writes the id property again
        // under its own name.
        Document document = new Document("_id", wrapper.getPropertyValue(getIdName(object.getClass())));
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            // Only properties with both a getter and a setter are stored, which leaves out
            // getClass.
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                document.append(pd.getName(), wrapper.getPropertyValue(pd.getName()));
            }
        }
        return document;
    }

    private static <T> T toObject(Document document, Class<T> clazz) {
        if (document == null) {
            return null;
        }
        T object = BeanUtils.instantiateClass(clazz);
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
        document.forEach((key, value) -> {
            // Keys with no setter, _id among them, are skipped, so the id field is filled from its
            // own stored key; values go through BeanWrapper type conversion.
            if (wrapper.isWritableProperty(key)) {
                wrapper.setPropertyValue(key, value);
            }
        });
        return object;
    }

    private static <T> List<T> toObjectList(FindIterable<Document> iterable, Class<T> clazz) {
        List<T> result = new ArrayList<>();
        iterable.forEach(document -> result.add(toObject(document, clazz)));
        return result;
    }

    @Override
    public <T> T getObjectById(Class<T> clazz, Serializable id) {
        return toObject(getCollection(clazz.getSimpleName()).find(Filters.eq("_id", id)).first(), clazz);
    }

    @Override
    public <T> List<T> getObjectList(Class<T> clazz) {
        return getObjectList(clazz, (Expression) null);
    }

    @Override
    public <T> List<T> getObjectList(Class<T> clazz, Sort sort) {
        return toObjectList(query(clazz.getSimpleName(), null, sort, 0, 0), clazz);
    }

    @Override
    public <T> List<T> getObjectList(Class<T> clazz, Expression expression) {
        return toObjectList(query(clazz.getSimpleName(), expression, null, 0, 0), clazz);
    }

    @Override
    public void saveOrUpdateObject(Object object) {
        // The document always has an _id key; a null id property sends it down the insert path of
        // saveOrUpdateMap.
        saveOrUpdateMap(toDocument(object), object.getClass().getSimpleName());
    }

    @Override
    public void removeObject(Object object) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
        removeObjectById(object.getClass().getSimpleName(),
                (Serializable) wrapper.getPropertyValue(getIdName(object.getClass())));
    }
}
