package com.torlaro.songs.ikhits;

import android.os.AsyncTask;

/**
 * Background task that loads track info. The activity keeps the running one so it can cancel it;
 * subclasses report to their listener from the background thread unless they were cancelled.
 */
public abstract class LoaderTask<Params> extends AsyncTask<Params, Void, Void> {
}
