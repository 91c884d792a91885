/*
 * Wraps one row of a key flexfield segment query, a row that carries both the segment's setup and
 * its value set's table details, and reads each column as a String through the base class's
 * getString with fixed upper-case keys.
 */
package jaltenix.css.oracle.cloud.applicationSpecific.keyflexfield;

import jaltenix.css.oracle.cloud.pojo.SQLResultRow;

import java.util.Map;

/**
 * One enabled segment of a key flexfield structure instance, with its value set's table details.
 */
public class KeyFlexFieldStructureSegment extends SQLResultRow {

    public KeyFlexFieldStructureSegment(Map<String, Object> pRow) {
        super(pRow);
    }

    /**
     * The structure instance number comes back as text, not as a number, like every other getter
     * here.
     */
    public String getStructureInstanceNumber() {
        return getString("STRUCTURE_INSTANCE_NUMBER");
    }

    public String getColumnName() {
        return getString("COLUMN_NAME");
    }

    public String getPrompt() {
        return getString("PROMPT");
    }

    public String getValueColumnName() {
        return getString("VALUE_COLUMN_NAME");
    }

    public String getFromClause() {
        return getString("FROM_CLAUSE");
    }

    public String getWhereClause() {
        return getString("WHERE_CLAUSE");
    }

    public String getIdColumnName() {
        return getString("ID_COLUMN_NAME");
    }

    public String getValidationType() {
        return getString("VALIDATION_TYPE");
    }
}
