package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94524's jobs, as StationScreenTest and Stations2325Tests run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94524Test extends Stations2325Tests<Radio94524> {
	public Radio94524Test() {
		super(Radio94524.class);
	}
}
