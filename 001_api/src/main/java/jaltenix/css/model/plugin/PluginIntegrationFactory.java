package jaltenix.css.model.plugin;

import jaltenix.css.core.environment.CSSEnvironment;
import jaltenix.css.model.enums.CSSApplicationTypeEnum;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reaches an application type's plug-in, which is only on the runtime class path: builds its environments by
 * reflection and runs statements under its class loader.
 */
public class PluginIntegrationFactory {
   private final Class<? extends CSSEnvironment> mEnvironmentClass;

   private PluginIntegrationFactory(Class<? extends CSSEnvironment> pEnvironmentClass) {
      mEnvironmentClass = pEnvironmentClass;
   }

   public static PluginIntegrationFactory getInstance(CSSApplicationTypeEnum pApplicationType) {
      try {
         // The class is looked up by the name the enum gives. asSubclass throws ClassCastException
         // if that class is not a CSSEnvironment.
         return new PluginIntegrationFactory(
            Class.forName(pApplicationType.getEnvironmentClassName()).asSubclass(CSSEnvironment.class));
      }
      catch (ClassNotFoundException e) {
         throw new FlexRuntimeException("No plug-in for " + pApplicationType, e);
      }
   }

   public CSSEnvironment getEnvironmentInstance(String pName, Map<String, Serializable> pProperties) {
      try {
         // Every plug-in environment class needs a public (String, Map) constructor.
         return mEnvironmentClass.getConstructor(String.class, Map.class).newInstance(pName, pProperties);
      }
      catch (ReflectiveOperationException e) {
         // A constructor's own exception is thrown in place of its reflection wrapper; an error
         // without a cause is wrapped as it is.
         throw new FlexRuntimeException(e.getCause() == null ? e : e.getCause());
      }
   }

   /** Runs pStatement with the plug-in's class loader as the thread's context class loader. */
   public <T> T runStatement(Callable<T> pStatement) {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      // The plug-in may load its classes through the context class loader.
      thread.setContextClassLoader(mEnvironmentClass.getClassLoader());
      try {
         return pStatement.call();
      }
      catch (RuntimeException e) {
         // Unchecked exceptions keep their type, e.g. security violations.
         throw e;
      }
      catch (Exception e) {
         throw new FlexRuntimeException(e);
      }
      finally {
         // Restored even on failure, since pooled threads are reused.
         thread.setContextClassLoader(previous);
      }
   }
}
