package com.dallerio.radio70;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio94520Test extends Stations1820Screen<Radio94520> {

	public Radio94520Test() {
		super(Radio94520.class);
	}
}
