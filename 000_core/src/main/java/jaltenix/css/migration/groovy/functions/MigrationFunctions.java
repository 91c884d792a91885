package jaltenix.css.migration.groovy.functions;

/**
 * A set of functions the migration scripts can call: every public method of a subclass is
 * callable by its name.
 */
public abstract class MigrationFunctions {
   private final MigrationFunctionsContext mContext;

   /**
    * Subclasses pass the context of the step and object, and all their functions share it.
    */
   protected MigrationFunctions(MigrationFunctionsContext pContext) {
      mContext = pContext;
   }

   protected MigrationFunctionsContext getContext() {
      return mContext;
   }
}
