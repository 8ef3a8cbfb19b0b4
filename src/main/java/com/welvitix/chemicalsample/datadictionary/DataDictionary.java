package com.welvitix.chemicalsample.datadictionary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.welvitix.chemicalsample.DataType;
import com.welvitix.chemicalsample.SamplePropertyHeader;

/**
 * The sample properties the program knows, by name: ID and the standard properties listed in
 * properties.txt beside this class, then those users define.
 */
public class DataDictionary {

	private static DataDictionary instance;

	private final Map<String, SamplePropertyHeader> headers = new LinkedHashMap<String, SamplePropertyHeader>();

	private DataDictionary() {
		headers.put("ID", new SamplePropertyHeader("ID", "noUnit", 0, 1, DataType.INTEGER, true));
		// name, units, digits after the decimal point, vector length, data type, system or user
		try (BufferedReader in = new BufferedReader(new InputStreamReader(DataDictionary.class.getResourceAsStream("properties.txt"), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] fields = line.split("\t");
				if (fields.length == 6 && !line.startsWith("#")) {
					headers.put(fields[0], new SamplePropertyHeader(fields[0], fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
							DataType.valueOf(fields[4]), fields[5].equals("system")));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized DataDictionary getInstance() {
		if (instance == null) {
			instance = new DataDictionary();
		}
		return instance;
	}

	/** Adds a user-defined property; false if one of that name exists. */
	public synchronized boolean addProperty(SamplePropertyHeader header) {
		return headers.putIfAbsent(header.getName(), header) == null;
	}

	public synchronized Object[] getSamplePropertyNames() {
		return headers.keySet().toArray();
	}

	public synchronized SamplePropertyHeader getSamplePropertyHeader(String name) {
		return headers.get(name);
	}
}
