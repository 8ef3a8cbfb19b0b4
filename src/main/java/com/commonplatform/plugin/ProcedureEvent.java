package com.commonplatform.plugin;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Something that happened to a procedure, with named values ("Output files", "StatusLog",
 * "Exception", "Compute Engine exit value", ...) and the procedure's state log at that time.
 */
public class ProcedureEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String CALCULATED_PROPERTIES = "Calculated properties";

	private String procedureID;
	private String pluginName;
	private ProcedureEventType type = ProcedureEventType.POISON;
	private final HashMap<String, Object> values = new HashMap<String, Object>();
	private Map<ProcedureState, Date> procedureLog = new LinkedHashMap<ProcedureState, Date>();

	/** A POISON event, which only ends event loops. */
	public ProcedureEvent() {
	}

	public ProcedureEvent(String procedureID, String pluginName, ProcedureEventType type) {
		this.procedureID = procedureID;
		this.pluginName = pluginName;
		this.type = type;
	}

	public String getProcedureID() {
		return procedureID;
	}

	public String getPluginName() {
		return pluginName;
	}

	public ProcedureEventType getType() {
		return type;
	}

	public void setType(ProcedureEventType type) {
		this.type = type;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	/** Properties an engine calculated, if the event carries any. */
	public CalculatedProperties getCalculatedProperties() {
		return (CalculatedProperties) values.get(CALCULATED_PROPERTIES);
	}

	/** The procedure's state log when the event happened; never null. */
	public Map<ProcedureState, Date> getProcedureLog() {
		if (procedureLog == null) {
			procedureLog = new LinkedHashMap<ProcedureState, Date>();
		}
		return procedureLog;
	}

	public void setProcedureLog(Map<ProcedureState, Date> procedureLog) {
		this.procedureLog = procedureLog;
	}
}
