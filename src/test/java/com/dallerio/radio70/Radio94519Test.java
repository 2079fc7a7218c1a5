package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio94519Test extends Stations1820Screen<Radio94519> {

	public Radio94519Test() {
		super(Radio94519.class);
	}
}
