/*
 * Immutable single-field sort order, made only through asc or desc; MongoServiceImpl turns it into
 * a sort document with 1 for ascending and -1 for descending.
 */
package cn.jaldero.support;

public class Sort {
    private final String field;
    private final boolean asc;

    private Sort(String field, boolean asc) {
        this.field = field;
        this.asc = asc;
    }

    public static Sort asc(String field) {
        return new Sort(field, true);
    }

    public static Sort desc(String field) {
        return new Sort(field, false);
    }

    public String getField() {
        return field;
    }

    public boolean isAsc() {
        return asc;
    }
}
