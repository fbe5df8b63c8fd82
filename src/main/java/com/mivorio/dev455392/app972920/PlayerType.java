package com.mivorio.dev455392.app972920;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
