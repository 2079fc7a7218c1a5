package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94523's jobs, as StationScreenTest and Stations2325Tests run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94523Test extends Stations2325Tests<Radio94523> {
	public Radio94523Test() {
		super(Radio94523.class);
	}
}
