/*
 * Supplies the module steps and migration objects that MetadataCache reads once and indexes by
 * their codes.
 */
package jaltenix.css.core.metadata.cache;

import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.core.metadata.pojo.ModuleStep;

import java.util.List;

/**
 * Where a plug-in's metadata comes from.
 */
public interface IMetadataSource {
   List<ModuleStep> getModuleSteps();

   List<MigrationObject> getMigrationObjects();
}
