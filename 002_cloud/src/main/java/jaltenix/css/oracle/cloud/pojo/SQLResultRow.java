package jaltenix.css.oracle.cloud.pojo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a query result, its values by upper-case column name.
 */
public class SQLResultRow implements Serializable {
    private final LinkedHashMap<String, Object> mAttributes;

    public SQLResultRow(Map<String, Object> pRow) {
        // The row copies the given map, so later changes to the caller's map do not reach it, and
        // its column order is kept.
        mAttributes = new LinkedHashMap<>(pRow);
    }

    /**
     * Lookup is case-sensitive, so names must match the stored keys exactly.
     */
    public Object getAttributeValue(String pName) {
        return mAttributes.get(pName);
    }

    /** The value as text, null when the column is null or absent. */
    protected String getString(String pName) {
        Object value = mAttributes.get(pName);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return mAttributes.toString();
    }
}
