package com.welvitix.chemicalsample;

/**
 * What a sample property is: its name, units ("noUnit" for none), the digits shown after the
 * decimal point, the vector length and the data type. System properties describe the sample's
 * structure and are not offered to users.
 */
public class SamplePropertyHeader {

	private final String name;
	private final String units;
	private final int digitsAfterDecimal;
	private final int vectorLength;
	private final DataType dataType;
	private final boolean systemProperty;

	public SamplePropertyHeader(String name, String units, int digitsAfterDecimal, int vectorLength, DataType dataType) {
		this(name, units, digitsAfterDecimal, vectorLength, dataType, false);
	}

	public SamplePropertyHeader(String name, String units, int digitsAfterDecimal, int vectorLength, DataType dataType, boolean systemProperty) {
		this.name = name;
		this.units = units;
		this.digitsAfterDecimal = digitsAfterDecimal;
		this.vectorLength = vectorLength;
		this.dataType = dataType;
		this.systemProperty = systemProperty;
	}

	public String getName() {
		return name;
	}

	public String getUnits() {
		return units;
	}

	public int getDigitsAfterDecimal() {
		return digitsAfterDecimal;
	}

	public int getVectorLength() {
		return vectorLength;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isSystemProperty() {
		return systemProperty;
	}
}
