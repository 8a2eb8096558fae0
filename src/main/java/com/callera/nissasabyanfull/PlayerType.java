package com.callera.nissasabyanfull;

/**
 * How the podcast tracks are played.
 */
public enum PlayerType {
    /**
     * The only value, so every podcast track is played as a stream.
     */
    STREAM
}
