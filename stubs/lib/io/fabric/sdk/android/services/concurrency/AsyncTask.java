// Stand-in for the Fabric SDK's AsyncTask (not served by any registry). It is Android's own
// AsyncTask: doInBackground runs on a worker thread, onPostExecute on the main thread, and the
// static execute(Runnable) runs a Runnable on the shared serial executor.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
