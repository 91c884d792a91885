package jaltenix.css.core.metadata.tokens;

/** The replacement tokens the metadata SQL uses; each maps to a quoted SQL literal. */
public enum MetadataTokenKey {
   NLS_LANGUAGE(":NLSLanguage"),
   ENTITY_ID(":EntityId"),
   ENTITY_NAME(":EntityName"),
   ENTITY_CONTEXT(":EntityContext");

   private final String mReplacementToken;

   MetadataTokenKey(String pReplacementToken) {
      mReplacementToken = pReplacementToken;
   }

   /**
    * The text to find in the SQL, colon included: ENTITY_ID gives :EntityId.
    */
   public String getReplacementToken() {
      return mReplacementToken;
   }
}
