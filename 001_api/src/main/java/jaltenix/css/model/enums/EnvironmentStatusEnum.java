/*
 * The two health values an environment status can report.
 */
package jaltenix.css.model.enums;

public enum EnvironmentStatusEnum {
   HEALTHY,
   UNHEALTHY
}
