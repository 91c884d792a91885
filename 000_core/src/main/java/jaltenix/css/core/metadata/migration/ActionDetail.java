package jaltenix.css.core.metadata.migration;

/**
 * One value of a level: a CSV column, or one browser action.
 */
public class ActionDetail {
   /**
    * Boxed fields: metadata that is absent stays null, not 0 or false.
    */
   private Integer mSequenceNo;
   /** Groovy expression giving the value, run on the step's binding (record values, defaults, functions). */
   private String mValue;
   /** Set when the value is worked out for its effects only and written to no file. */
   private Boolean mNoOutputFlag;
   /** Column header; a Groovy GString template, so "Name_${Language}" is resolved from the binding. */
   private String mCsvColumnName;
   private String mCsvColumnDataType;
   /** Position in the setup XML attribute list; null or 0 leaves the column out. */
   private Integer mCsvXmlAttributeNum;
   /** DO_NAVIGATE (url = value), DO_CLICK (element), DO_FILL (element, value) or a plug-in function. */
   private String mBrowserFunction;
   /** Groovy expression giving the element selector. */
   private String mBrowserElement;
   private String mFlexfieldName;

   public Integer getSequenceNo() {
      return mSequenceNo;
   }

   public void setSequenceNo(Integer pSequenceNo) {
      mSequenceNo = pSequenceNo;
   }

   public String getValue() {
      return mValue;
   }

   public void setValue(String pValue) {
      mValue = pValue;
   }

   /**
    * May return null; unboxing it straight into a boolean throws NullPointerException.
    */
   public Boolean getNoOutputFlag() {
      return mNoOutputFlag;
   }

   public void setNoOutputFlag(Boolean pNoOutputFlag) {
      mNoOutputFlag = pNoOutputFlag;
   }

   public String getCsvColumnName() {
      return mCsvColumnName;
   }

   public void setCsvColumnName(String pCsvColumnName) {
      mCsvColumnName = pCsvColumnName;
   }

   public String getCsvColumnDataType() {
      return mCsvColumnDataType;
   }

   public void setCsvColumnDataType(String pCsvColumnDataType) {
      mCsvColumnDataType = pCsvColumnDataType;
   }

   /**
    * Null and 0 are both possible here; unboxing null throws, so test for null first.
    */
   public Integer getCsvXmlAttributeNum() {
      return mCsvXmlAttributeNum;
   }

   public void setCsvXmlAttributeNum(Integer pCsvXmlAttributeNum) {
      mCsvXmlAttributeNum = pCsvXmlAttributeNum;
   }

   public String getBrowserFunction() {
      return mBrowserFunction;
   }

   public void setBrowserFunction(String pBrowserFunction) {
      mBrowserFunction = pBrowserFunction;
   }

   public String getBrowserElement() {
      return mBrowserElement;
   }

   public void setBrowserElement(String pBrowserElement) {
      mBrowserElement = pBrowserElement;
   }

   public String getFlexfieldName() {
      return mFlexfieldName;
   }

   public void setFlexfieldName(String pFlexfieldName) {
      mFlexfieldName = pFlexfieldName;
   }
}
