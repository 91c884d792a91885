package jaltenix.css.migration.type;

import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.migration.MigrationStep;

/**
 * Where an action detail runs: its step, record and level.
 */
public record ActionDetailContext(MigrationStep step, MigrationStep.MigrationRecord record, MigrationLevel level,
                                  ActionDetail actionDetail) {
}
