/*
 * Holds a stream's title and station name, each empty until filled in.
 */
package com.dallerio.radio70;

final class StreamMetadata {
	String streamTitle = "";
	String stationName = "";
}
