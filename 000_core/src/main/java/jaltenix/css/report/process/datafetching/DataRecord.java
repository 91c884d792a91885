package jaltenix.css.report.process.datafetching;

import jaltenix.css.core.metadata.pojo.ModuleStep;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** One row of a module step: its fields by column name, in column order. */
public class DataRecord implements Serializable {
   private final ModuleStep mModuleStep;
   private final Map<String, DataRecordField> mRecordFields = new LinkedHashMap<>();

   public record DataRecordField(String name, Serializable value) implements Serializable {
      public String getStringValue() {
         return value == null ? null : value.toString();
      }
   }

   public DataRecord(ModuleStep pModuleStep) {
      mModuleStep = pModuleStep;
   }

   public ModuleStep getModuleStep() {
      return mModuleStep;
   }

   /**
    * Adding a name again replaces its value but keeps the field's first position in column order.
    */
   public void addRecordField(String pName, Serializable pValue) {
      mRecordFields.put(pName, new DataRecordField(pName, pValue));
   }

   /** The field's value, or pDefault when the record has no such field or its value is null. */
   public Serializable getRecordFieldValue(String pName, Serializable pDefault) {
      DataRecordField field = mRecordFields.get(pName);
      // So a field with a null value reads the same as an absent one: getRecordFieldValue("X",
      // "d") gives "d" in both cases.
      return field == null || field.value() == null ? pDefault : field.value();
   }

   @Override
   public String toString() {
      return "DataRecord(" + mRecordFields.values() + ")";
   }
}
