package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * Type under which the screens may hold the cache service; AudioCacheService implements it.
 */
public interface AudioCacheControl {
}
