package com.commonplatform.plugin;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A procedure state and when it was reached.
 */
public class StateDate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Dates as one token without blanks, as servers send them; safe to share between threads. */
	public static final DateFormat DATE_TRANSFER_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ") {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition position) {
			return super.format(date, toAppendTo, position);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition position) {
			return super.parse(text, position);
		}
	};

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
