package com.dallerio.radio70;

import android.content.ComponentName;

import java.math.BigDecimal;

/**
 * Storage object of Activity-based time-weight.
 */
public final class ActivityTimeWeight {

	// Variables
	public final ComponentName activity; // Identity of activity on which the time-weight score is based
	public final long time; // Duration given to the activity
	public final float weight; // Functional weight given to the time

	/**
	 * Initialize a given time-weight object.
	 * 
	 * @param activity
	 *            Identity of activity on which the time-weight score is based.
	 * @param time
	 *            Duration given to the activity.
	 * @param weight
	 *            Functional weight given to the time.
	 */
	public ActivityTimeWeight(final ComponentName activity, final long time,
			final float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}

	/**
	 * Initialize a given time-weight object.
	 * 
	 * @param activityName
	 *            Identity of activity on which the time-weight score is based, as a string.
	 * @param time
	 *            Duration given to the activity.
	 * @param weight
	 *            Functional weight given to the time.
	 */
	public ActivityTimeWeight(final String activityName, final long time, final float weight) {
		// unflattenFromString returns null for a string that is not a flattened component name, so
		// activity may be null; equals and hashCode allow for that.
		this(ComponentName.unflattenFromString(activityName), time, weight);
	}

	/**
	 * Compare the current object to another {@link ActivityTimeWeight} object.
	 */
	@Override
	public final boolean equals(final Object obj) {
		boolean retVal = true;

		if (this == obj) {

			// Identical object
		} else if (obj == null) {
			retVal = false;
		} else if (getClass() != obj.getClass()) {
			retVal = false;
		} else {
			final ActivityTimeWeight other = (ActivityTimeWeight) obj;
			if (activity == null) {
				if (other.activity != null) {
					retVal = false;
				}
			} else if (!activity.equals(other.activity)) {
				retVal = false;
			}
			if (time != other.time) {
				retVal = false;
			} else if (Float.floatToIntBits(weight) != Float.floatToIntBits(other.weight)) {
				retVal = false;
			}
		}
		return retVal;
	}

	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (activity == null ? 0 : activity.hashCode());
		// Folds the high 32 bits into the low 32, as Long.hashCode does.
		result = prime * result + (int) (time ^ time >>> 32);
		result = prime * result + Float.floatToIntBits(weight);
		return result;
	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("; activity:").append(activity);
		sb.append("; time:").append(time);
		// BigDecimal(float) prints the exact binary value, so 0.1f shows as
		// 0.100000001490116119384765625.
		sb.append("; weight:").append(new BigDecimal(weight));
		sb.append("]");
		return sb.toString();
	}
}
