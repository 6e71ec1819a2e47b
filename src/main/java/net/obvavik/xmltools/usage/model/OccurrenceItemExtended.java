package net.obvavik.xmltools.usage.model;

/**
 * Occurrence item that also records value, parent and qualifier fixed when it is first created.
 */
public class OccurrenceItemExtended extends OccurrenceItem {
	private String value;
	private String parent;
	private String qualifier;
	private String extra;
	
	
	
	/**
	 * The classification is left null because only the single-argument super constructor is used.
	 */
	public OccurrenceItemExtended(String id, String value, String parent, String qualifier) {
		super(id);
		setValue(value);
		setParent(parent);
		setQualifier(qualifier);
	}

	
	// Getters and Setters
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	protected void setValue(String value) {
		this.value = value;
	}
	/**
	 * @return the parent
	 */
	public String getParent() {
		return parent;
	}
	/**
	 * @param parent the parent to set
	 */
	protected void setParent(String parent) {
		this.parent = parent;
	}
	/**
	 * @return the qualifier
	 */
	public String getQualifier() {
		return qualifier;
	}


	/**
	 * @param qualifier the qualifier to set
	 */
	protected void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}



	/**
	 * @return the extra
	 */
	public String getExtra() {
		return extra;
	}



	/**
	 * @param extra the extra to set
	 */
	public void setExtra(String extra) {
		this.extra = extra;
	}

	
	
}
