package com.dallerio.radio70;

/**
 * Each array is indexed by an enum constant's ordinal and holds a case number from 1 upward; a
 * constant not listed keeps 0.
 */
final class EnumSwitchMapsA {
    static final int[] PLAYLIST_STATUS_TABLE = new int[PlaylistStatus.values().length];
    static final int[] PLAYER_STATE_TABLE;
    static final int[] REPEAT_MODE_TABLE;

    static {
        // If a constant is missing at run time, its slot simply stays 0. Catching NoSuchFieldError
        // keeps the class from failing to initialize.
        try {
            PLAYLIST_STATUS_TABLE[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS_TABLE[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYLIST_STATUS_TABLE[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Sized from values() when the class loads, so constants added later get slots that hold
        // 0.
        PLAYER_STATE_TABLE = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_TABLE[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_TABLE[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_TABLE[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            PLAYER_STATE_TABLE[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        REPEAT_MODE_TABLE = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_TABLE[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_TABLE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            REPEAT_MODE_TABLE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
