package com.dallerio.radio70;

/**
 * Each array maps an enum constant's ordinal to a case number from 1 upward; a constant not listed
 * keeps 0.
 */
final class EnumSwitchMapsB {
    static final int[] $SwitchMap$com$oldies$radio70$ErrorKind = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$oldies$radio70$PlayerState;
    static final int[] $SwitchMap$com$oldies$radio70$RepeatMode;

    static {
        // A constant absent at run time leaves its slot at 0. Catching NoSuchFieldError keeps
        // class initialization from failing.
        try {
            $SwitchMap$com$oldies$radio70$ErrorKind[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$oldies$radio70$ErrorKind[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            $SwitchMap$com$oldies$radio70$ErrorKind[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        // Sized from values() at class load, so constants added later get slots holding 0.
        $SwitchMap$com$oldies$radio70$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$oldies$radio70$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            $SwitchMap$com$oldies$radio70$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError unused5) {
        }
        try {
            $SwitchMap$com$oldies$radio70$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError unused6) {
        }
        try {
            $SwitchMap$com$oldies$radio70$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError unused7) {
        }
        $SwitchMap$com$oldies$radio70$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$oldies$radio70$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError unused8) {
        }
        try {
            $SwitchMap$com$oldies$radio70$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError unused9) {
        }
        try {
            $SwitchMap$com$oldies$radio70$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError unused10) {
        }
    }
}
