/*
 * Holds artist, album and year as public mutable strings, each null until assigned.
 */
package com.callera.nissasabyanfull;

public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
