package com.dallerio.radio70;

/**
 * Audio focus held by AudioService: none (pause), none but may play quietly (duck), or focused.
 */
public enum AudioFocus {
	NoFocusNoDuck,
	NoFocusCanDuck,
	Focused
}
