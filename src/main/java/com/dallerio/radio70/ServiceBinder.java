/*
 * Binder that holds its target through a weak reference, so getTarget returns null once the target
 * has been garbage collected.
 */
package com.dallerio.radio70;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class ServiceBinder extends Binder {

	private String tag = "LocalBinder";

	private WeakReference target;

	public ServiceBinder(Object value) {
		this.target = new WeakReference(value);
	}

	public final Object getTarget() {
		return this.target.get();
	}

}
