package components.common.templates;

/**
 * Value types of a template field; PlaceHolder fields only mark a position
 * in the field list (e.g. where extended counters are inserted) and are never rendered.
 */
public enum FieldTypes {
	String,
	Integer,
	Long,
	Double,
	Boolean,
	Date,
	PlaceHolder;
}
