/*
 * Gives fixed integer codes from 0 to 14 to field identifiers.
 */
package com.dallenia.titan.android;

enum LTField {
	LT_FieldHostID(0),
	LT_FieldOSType(1),
	LT_FieldApplicationVersion(2),
	LT_FieldConfigurationFileVersion(3),
	LT_FieldProductID(4),
	LT_FieldCustomerID(5),
	LT_FieldSubscriberDeviceID(6),
	LT_FieldTechnology(7),
	LT_FieldSubCustomerID(8),
	LT_FieldSubscriberID(9),
	LT_FieldProductVersion(10),
	LT_FieldDeviceManufacturer(11),
	LT_FieldDeviceModel(12),
	LT_FieldDeviceSingleDualMode(13),
	LT_FieldHitCount(14),
	/**
	 * Its value, 15, equals the number of constants before it.
	 */
	LT_Field_NumberOfFields(15);

	private int value;

	/**
	 * Returns the explicit code, which here matches each constant's ordinal.
	 */
	public int getValue() {
		return value;
	}

	private LTField(int value) {
		this.value = value;
	}

}
