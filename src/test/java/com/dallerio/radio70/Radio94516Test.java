package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio94516's jobs, as StationScreenTest runs them for the three template screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio94516Test extends StationScreenTest<Radio94516> {
	public Radio94516Test() {
		super(Radio94516.class);
	}
}
