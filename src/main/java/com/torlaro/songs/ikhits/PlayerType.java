package com.torlaro.songs.ikhits;

/**
 * How the player gets its audio. Tracks are always streamed by MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
