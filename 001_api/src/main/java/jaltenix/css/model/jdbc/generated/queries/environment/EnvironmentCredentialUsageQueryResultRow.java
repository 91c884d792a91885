/*
 * Immutable result of the credential-usage query: an environment's property code paired with the
 * credential that supplies its values, and that credential's name.
 */
package jaltenix.css.model.jdbc.generated.queries.environment;

/**
 * A property of an environment that takes its values from a credential.
 */
public class EnvironmentCredentialUsageQueryResultRow {
   private final String mPropertyCode;
   /**
    * Filled from the join column, so the query shown never leaves it null.
    */
   private final Long mCredentialId;
   private final String mCredentialName;

   public EnvironmentCredentialUsageQueryResultRow(String pPropertyCode, Long pCredentialId, String pCredentialName) {
      mPropertyCode = pPropertyCode;
      mCredentialId = pCredentialId;
      mCredentialName = pCredentialName;
   }

   public String getPropertyCode() {
      return mPropertyCode;
   }

   public Long getCredentialId() {
      return mCredentialId;
   }

   public String getCredentialName() {
      return mCredentialName;
   }
}
