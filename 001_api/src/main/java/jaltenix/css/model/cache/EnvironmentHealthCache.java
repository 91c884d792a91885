package jaltenix.css.model.cache;

import jaltenix.css.core.environment.CSSEnvironmentTestResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest connection test answer per environment, kept for a few minutes.
 */
public final class EnvironmentHealthCache {
   private static final EnvironmentHealthCache INSTANCE = new EnvironmentHealthCache();

   /**
    * 5 * 60 * 1000 = 300000 ms.
    */
   private static final long EXPIRY_MILLIS = 5 * 60 * 1000L;

   private record Entry(CSSEnvironmentTestResponse response, long expiresAt) {
   }

   /**
    * ConcurrentHashMap rejects null keys and values, so a null id or response throws
    * NullPointerException.
    */
   private final Map<Long, Entry> mEntries = new ConcurrentHashMap<>();

   public static EnvironmentHealthCache singleton() {
      return INSTANCE;
   }

   /** The cached answer, or null when there is none or it has expired. */
   public CSSEnvironmentTestResponse getIfCached(Long pEnvironmentId) {
      Entry entry = mEntries.get(pEnvironmentId);
      // An entry is still served at exactly expiresAt. Expired entries stay in the map, ignored
      // until they are overwritten.
      if (entry == null || entry.expiresAt() < System.currentTimeMillis()) {
         return null;
      }
      return entry.response();
   }

   public void updateEnvironmentStatus(Long pEnvironmentId, CSSEnvironmentTestResponse pResponse) {
      mEntries.put(pEnvironmentId, new Entry(pResponse, System.currentTimeMillis() + EXPIRY_MILLIS));
   }
}
