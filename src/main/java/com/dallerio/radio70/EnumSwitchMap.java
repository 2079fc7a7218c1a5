/*
 * Holds three lookup tables, one per enum, indexed by a constant's ordinal; each gives a small
 * positive number for the constants listed here, so code can switch on a fixed number rather than
 * on ordinal order. Entries not set stay 0.
 */
package com.dallerio.radio70;

final class EnumSwitchMap {

    // Mapping from PlaylistStatus values to switch indices
    static final int[] PLAYLIST_STATUS_TABLE = new int[PlaylistStatus.values().length];

    // Mapping from PlayerState values to switch indices
    static final int[] PLAYER_STATE_TABLE;

    // Mapping from RepeatMode values to switch indices
    static final int[] REPEAT_MODE_TABLE;

    static {
        // Each assignment has its own try, so a constant missing at run time throws
        // NoSuchFieldError only for that entry; that entry stays 0 and the rest are still filled.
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

        // Sized by values().length, so every ordinal from 0 to the count minus one is a valid
        // index.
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
