package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches. The audio screens keep the running fetch under this type and
 * stop it with cancel(true); a cancelled fetch delivers no result.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
