package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio94518Test extends Stations1820Screen<Radio94518> {

	public Radio94518Test() {
		super(Radio94518.class);
	}
}
