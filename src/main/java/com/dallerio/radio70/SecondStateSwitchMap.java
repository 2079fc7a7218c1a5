package com.dallerio.radio70;

// Ordinal lookup tables used by switches over these enums
final class SecondStateSwitchMap
{
    /**
     * Indexed by ordinal. Values start at 1, so a slot holding 0 has no case and falls to default.
     */
    static final int[] resultTbl = new int[PlaylistStatus.values().length];
    static final int[] playerStateTbl;
    static final int[] repeatTbl;

    static
    {
        // NoSuchFieldError is swallowed, so a constant missing from the enum at runtime leaves its
        // slot 0 instead of failing class initialisation.
        try
        {
            resultTbl[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            resultTbl[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            resultTbl[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }

        // Sized from values(), so every ordinal of the runtime enum has a slot.
        playerStateTbl = new int[PlayerState.values().length];
        try
        {
            playerStateTbl[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            playerStateTbl[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            playerStateTbl[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            playerStateTbl[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e)
        {
        }

        repeatTbl = new int[RepeatMode.values().length];
        try
        {
            repeatTbl[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            repeatTbl[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            repeatTbl[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
