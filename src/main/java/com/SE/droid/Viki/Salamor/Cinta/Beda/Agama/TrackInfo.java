package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * Tags read from a track; a tag the track lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
