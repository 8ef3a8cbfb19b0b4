package com.welvitix.queue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * A simple class that stores information about files stored on remote resource.
 */
public class RemoteFile 
{
	private static final Logger logger = LogManager.getLogger(RemoteFile.class);
	
	/**
	 * Matches the time style of LS_COMMAND. The parsed value has no year, so the current year is
	 * set afterwards, also for entries from an earlier year.
	 */
	private static final SimpleDateFormat NUMERIC_DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm");
	//if a file is older than one year, the date is presented with the year instead of the time
	private static final SimpleDateFormat OLDER_DATE_FORMAT = new SimpleDateFormat("MMM dd  yyyy");
	//if the file is younger than one year, the year is missing and the current year is assumed
	private static final SimpleDateFormat NEWER_DATE_FORMAT = new SimpleDateFormat("MMM dd HH:mm");
	
	private boolean isDirectory;
	private long size;
	private String name;
	private Date date;
	
	public RemoteFile(Matcher matcher)
	{
		// A leading 'd' in the permission string marks a directory.
		isDirectory = matcher.group(1).startsWith("d");
		size = Long.parseLong(matcher.group(2));
		String dateString = matcher.group(3);
		//need to set the current year
		try
		{
			Calendar tempCal = Calendar.getInstance(); 
			tempCal.setTime(NUMERIC_DATE_FORMAT.parse(dateString));
			tempCal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
			date = tempCal.getTime();
		}
		catch (ParseException ope)
		{
			// date stays null here.
			logger.warn("Cannot parse date '" + dateString + "'");
		}
		name = matcher.group(4);
	}
	public RemoteFile(JSONObject obj)
	{
		isDirectory = obj.getBoolean("is_dir");
		size = obj.getLong("size");
		String dateString = obj.getString("modification_date");
		try
		{
			// The format with a year, which has two spaces before the year, is tried first. Only
			// if it fails is the entry read as this year's "MMM dd HH:mm".
			date = OLDER_DATE_FORMAT.parse(dateString);
		}
		catch (ParseException ope)
		{
			try
			{
				Calendar tempCal = Calendar.getInstance(); 
				tempCal.setTime(NEWER_DATE_FORMAT.parse(dateString));
				tempCal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
				date = tempCal.getTime();
			}
			catch (ParseException pe)
			{
				logger.warn("Cannot parse date '" + dateString + "'");
			}
		}			
		name = obj.getString("name");
	}
	
	public boolean isDirectory()
	{
		return isDirectory;
	}

	public long getSize()
	{
		return size;
	}

	public String getName()
	{
		return name;
	}

	public Date getDate()
	{
		return date;
	}	
	@Override
	public String toString()
	{
		return name + " of size " + size + " bytes, last modified on " + date;
	}
}
