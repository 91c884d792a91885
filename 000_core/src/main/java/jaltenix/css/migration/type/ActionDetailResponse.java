package jaltenix.css.migration.type;

/**
 * What processing one action detail gives back; this version's step types carry nothing in it.
 */
public class ActionDetailResponse {
}
