/*
 * Picks a power-of-two BitmapFactory sample size so that a decoded image fits the requested size.
 * When the static texture limits are set below 1024, those limits are used in place of the
 * requested size.
 */
package com.dallerio.radio70;

import android.graphics.BitmapFactory;

public final class ImageSampler {

	static int maxTextureWidth;
	static int maxTextureHeight;

	static int calculateSampleSize(android.graphics.BitmapFactory.Options options, int requestedImageWidth,
			int requestedImageHeight) {

		int imageHeight = options.outHeight,
		imageWidth = options.outWidth, inSampleSize = 1;

		// A limit of zero or less counts as 1024, which leaves the requested size alone.
		int maxTextureWidth = (ImageSampler.maxTextureWidth > 0) ? ImageSampler.maxTextureWidth : 1024;
		int maxTextureHeight = (ImageSampler.maxTextureHeight > 0) ? ImageSampler.maxTextureHeight : 1024;

		// A limit under 1024 replaces the requested size outright, even a smaller requested size.
		if (1024 > maxTextureWidth) {
			requestedImageWidth = maxTextureWidth;
		}
		if (1024 > maxTextureHeight) {
			requestedImageHeight = maxTextureHeight;
		}

		// smallest power of 2 that brings both image sides within the requested size
		while ((imageHeight / inSampleSize) > requestedImageHeight
				|| (imageWidth / inSampleSize) > requestedImageWidth) {
			// Example: a 3000×2000 image and a 1024×1024 request try 1, then 2 (1500 wide), then 4
			// (750×500 fits), giving 4.
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
