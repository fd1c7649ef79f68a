package com.garvarel.interfacelib;

/** The board's power switches; each returns 1 when the switch was set. */
interface PowerInterface {
	int card_power_on();

	int card_power_off();

	int finger_power_on();

	int finger_power_off();

	int hubrest_on();

	int hubrest_off();

	String getVersion();
}
