package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * How the audio screens play tracks. Streaming from the asset or URL is the only way this app has.
 */
public enum PlayerType {
    STREAM
}
