/*
 * Loads the plug-in's module steps and migration objects once, at construction, by binding a
 * bundled JSON resource with Jackson, and serves them from the parsed object afterwards.
 */
package jaltenix.css.oracle.cloud.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.css.core.metadata.cache.IMetadataSource;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.ModuleStep;
import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Oracle Cloud plug-in's module steps and migration objects, read from the metadata file
 * shipped with the plug-in.
 */
public class OracleCloudMetadataSource implements IMetadataSource {
   private static final String METADATA_FILE = "oracle-cloud-metadata.json";

   private final Metadata mMetadata;

   public OracleCloudMetadataSource() {
      // The name is relative, so the resource is looked up in this class's package;
      // try-with-resources closes it.
      try (InputStream in = OracleCloudMetadataSource.class.getResourceAsStream(METADATA_FILE)) {
         mMetadata = new ObjectMapper().readValue(in, Metadata.class);
      } catch (IOException e) {
         // Jackson parse errors are IOExceptions too, so a malformed file also stops construction
         // here.
         throw new FlexRuntimeException("Failed reading " + METADATA_FILE, e);
      }
   }

   @Override
   public List<ModuleStep> getModuleSteps() {
      return mMetadata.moduleSteps;
   }

   @Override
   public List<MigrationObject> getMigrationObjects() {
      return mMetadata.migrationObjects;
   }

   /** The file's layout. */
   private static class Metadata {
      /**
       * Public fields let Jackson bind without setters, and a key absent from the file leaves its
       * list empty instead of null.
       */
      public List<ModuleStep> moduleSteps = new ArrayList<>();
      public List<MigrationObject> migrationObjects = new ArrayList<>();
   }
}
