package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94525's jobs, as StationScreenTest and Stations2325Tests run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94525Test extends Stations2325Tests<Radio94525> {
	public Radio94525Test() {
		super(Radio94525.class);
	}
}
