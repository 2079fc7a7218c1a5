package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94515's jobs, as StationScreenTest runs them for the three template screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94515Test extends StationScreenTest<Radio94515> {
	public Radio94515Test() {
		super(Radio94515.class);
	}
}
