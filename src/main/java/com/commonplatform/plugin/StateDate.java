package com.commonplatform.plugin;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A procedure state and when it was reached.
 */
public class StateDate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Dates as one token without blanks, as servers send them. */
	public static final DateFormat DATE_TRANSFER_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	private final ProcedureState state;
	private final Date date;

	public StateDate(ProcedureState state, Date date) {
		this.state = state;
		this.date = date;
	}

	public ProcedureState getState() {
		return state;
	}

	public Date getDate() {
		return date;
	}
}
