package com.dallerio.radio70;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
* Saved state of the sliding panel.
*/
class SlidingPanel$SavedState extends View.BaseSavedState {
	int panelState;

	private SlidingPanel$SavedState(Parcel source) {
		super(source);
		// Fields must be read in the order writeToParcel writes them: base state, then panelState.
		panelState = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(panelState);
	}

	/**
	 * Android finds this Creator by the field name CREATOR, so it must keep that name and stay
	 * public static.
	 */
	public static final Parcelable.Creator CREATOR =
		new Parcelable.Creator() {
			public SlidingPanel$SavedState createFromParcel(Parcel in) {
				return new SlidingPanel$SavedState(in);
			}
      
			public SlidingPanel$SavedState[] newArray(int size) {
				return new SlidingPanel$SavedState[size];
			}
	};
}
