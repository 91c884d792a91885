/*
 * Loads the metadata file shipped with OracleCloudMetadataSource into a MetadataCache and
 * spot-checks it. It checks the set of migration types present, and the job definition and
 * first-action detail count of the FBDI journals object. It also checks the flexfield settings of
 * two worker assignment fields that the report and migration tests rely on.
 */
package jaltenix.css.oracle.cloud.metadata;

import jaltenix.css.core.metadata.cache.MetadataCache;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.ModuleStepField;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class OracleCloudMetadataSourceTest {

   @Test
   void shippedFileLoadsIntoTheCache() {
      OracleCloudMetadataSource source = new OracleCloudMetadataSource();
      MetadataCache cache = new MetadataCache(source);

      // A set comparison: every migration object's type is one of these five, and each of the five
      // occurs at least once.
      assertEquals(Set.of("CSV_FILE", "DATA_FILE", "FBDI", "HCM_DATA_FILE", "BROWSER"),
            source.getMigrationObjects().stream().map(MigrationObject::getMigrationType).collect(Collectors.toSet()));
      MigrationObject fbdi = cache.getMigrationObject("CLOUD_JOURNALS_FBDI");
      assertEquals("InterfaceLoaderController", fbdi.getJobDefinition());
      assertEquals(7, fbdi.getMigrationLevels().get(0).getLevelActions().get(0).getActionDetails().size());

      assertNotNull(cache.getModuleStep("CLOUD_LOOKUP_VALUES"));
      Map<String, ModuleStepField> fields = cache.getModuleStep("CLOUD_WORKER_ASSIGNMENTS").getFields().stream()
            .collect(Collectors.toMap(ModuleStepField::getCode, Function.identity()));
      // PERSON_DFF is a descriptive flexfield named by FLEXFIELD_CODE. DEFAULT_EXPENSE_ACCOUNT is
      // a key flexfield whose structure comes from the CHART_OF_ACCOUNTS_ID column.
      assertEquals("DFF", fields.get("PERSON_DFF").getApplicationSpecificType());
      assertEquals("PER_PERSONS_DFF", fields.get("PERSON_DFF").getApplicationSpecificParameters().get("FLEXFIELD_CODE"));
      assertEquals("KFF", fields.get("DEFAULT_EXPENSE_ACCOUNT").getApplicationSpecificType());
      assertEquals("CHART_OF_ACCOUNTS_ID", fields.get("DEFAULT_EXPENSE_ACCOUNT").getApplicationSpecificParameters().get("STRUCTURE_COLUMN"));
   }
}
