package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94517's jobs, as StationScreenTest runs them for the three template screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94517Test extends StationScreenTest<Radio94517> {
	public Radio94517Test() {
		super(Radio94517.class);
	}
}
