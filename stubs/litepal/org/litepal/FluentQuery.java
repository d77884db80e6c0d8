// Stand-in for the LitePal library, written for this project (LitePal is not served by any registry here).
// A query built by LitePal.where(...): conditions, an optional limit, then find(Class).
package org.litepal;

import java.util.List;

public class FluentQuery {
    private final String[] conditions;
    private int limit = -1;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** At most n rows. */
    public FluentQuery limit(int n) {
        limit = n;
        return this;
    }

    /** The matching rows of modelClass's table, in the order they were inserted. */
    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, conditions, limit);
    }
}
