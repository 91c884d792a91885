package jaltenix.css.migration.instrumentation;

/**
 * Instrumentation handed to a migration step type; the step types of this version call no hooks.
 */
public interface IMigrationStepInstrumentation {
}
