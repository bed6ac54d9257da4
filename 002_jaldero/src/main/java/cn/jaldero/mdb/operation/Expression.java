package cn.jaldero.mdb.operation;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * 查询条件：各条件按 LogicRelate 组合，每个方法返回自身
 */
public class Expression {
    public enum LogicRelate {
        /**
         * NOT maps to $nor, so a document matches only when none of the conditions match.
         */
        AND("$and"), OR("$or"), NOT("$nor");

        private final String operator;

        LogicRelate(String operator) {
            this.operator = operator;
        }
    }

    private final LogicRelate relate;
    private final List<Document> conditions = new ArrayList<>();

    public Expression() {
        this(LogicRelate.AND);
    }

    public Expression(LogicRelate relate) {
        this.relate = relate;
    }

    public Expression eq(String field, Object value) {
        conditions.add(new Document(field, value));
        return this;
    }

    public Expression gt(String field, Object value) {
        conditions.add(new Document(field, new Document("$gt", value)));
        return this;
    }

    public Expression in(String field, List<?> values) {
        conditions.add(new Document(field, new Document("$in", values)));
        return this;
    }

    public Expression regex(String field, String regex) {
        conditions.add(new Document(field, new Document("$regex", regex)));
        return this;
    }

    public Expression exists(String field, boolean exists) {
        conditions.add(new Document(field, new Document("$exists", exists)));
        return this;
    }

    /**
     * 加入子条件，空的子条件不加
     */
    public Expression expression(Expression... expressions) {
        for (Expression expression : expressions) {
            // Skipping empty children keeps {} out of the list, where under $or it would match
            // every document.
            if (!expression.conditions.isEmpty()) {
                conditions.add(expression.toDocument());
            }
        }
        return this;
    }

    public Document toDocument() {
        // With no conditions the result is {}, which matches all documents; a single condition is
        // still wrapped in the operator array.
        if (conditions.isEmpty()) {
            return new Document();
        }
        return new Document(relate.operator, conditions);
    }
}
