package com.solterix.mobile.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.eldatro.lib.commands.OBDCommand;
import com.eldatro.lib.models.PID;
import com.solterix.mobile.statics.BluetoothUtils;
import com.solterix.mobile.statics.SettingsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Runs each PID as an OBD command over the Bluetooth socket, publishes the whole list after each
 * pass and can repeat.
 */
public class StreamPIDsTask extends AsyncTask<PidRetriever, PID, Collection<PID>> {

    /** The tag used for log statements */
	private final String TAG = this.getClass().getSimpleName();

	private final byte[] rawBytes = new byte[4];
	private final ByteArrayInputStream iStream = new ByteArrayInputStream(rawBytes);
	private final ByteArrayOutputStream oStream = new ByteArrayOutputStream();

    /** The list of PIDs to use in this Task and use in {@link OBDCommand} */
	private final Collection<PID> mPids;

    /** An array of PIDs we attempt to get, but fail to retrieve */
    private final Collection<PID> mIgnorePids = new ArrayList<>();

    /** If set to <code>true</code>, attempts to loop after finished  */
    private boolean mLoop = false;

    /** A weak reference to the original context */
	private final WeakReference<Context> contextWeakReference;

    /** Used to inform implementor of retrieved PIDs */
    private PidRetriever mRetriever;

    /**
     * Default constructor that can be used to initialize the task
     * @param context the context for this task
     * @param pidList the list of PIDs to pass to the {@link OBDCommand}
     * @param loop whether to keep streaming after each pass
     */
	public StreamPIDsTask(@NonNull Context context, @NonNull Collection<PID> pidList, boolean loop) {
		this.mPids = pidList;
        this.mLoop = loop;
		this.contextWeakReference = new WeakReference<>(context);
	}

	@Override
	protected Collection<PID> doInBackground(@NonNull PidRetriever... retriever) {
		// The context is held weakly. Once it has been collected, nothing is sent and null is
		// returned.
		Context context = contextWeakReference.get();

        if (context != null){
		    if (this.mPids == null)
            {
                Log.e(TAG, "pidList was not set prior to call to execute" );
            }
            else if (retriever.length == 0) {
                Log.e(TAG, "no retriever was specified");
            }
            else
            {
                // Only the first retriever is used. It is kept for onProgressUpdate and for later
                // loop passes.
                mRetriever = retriever[0];

                try
                {
                    for(PID pb : this.mPids)
                    {
						// A PID that once returned no data is skipped on every later pass, because
						// the ignore list lives as long as the task.
						if (!this.mIgnorePids.contains(pb)) {
							OBDCommand command = new OBDCommand(pb).setUnitType(SettingsUtils.getMetricUnits(context));
							command.run(BluetoothUtils.getBluetoothSocket().getInputStream(), BluetoothUtils.getBluetoothSocket().getOutputStream());
							Log.d(TAG, pb.Description + ": " + command.getFormattedResult() + "  (" + command.getCallDuration() + "ms)");

							// This is set whether or not data came back.
							pb.RetrievalTime = command.getCallDuration();

							if (pb.Data == null) {
								Log.d(TAG, pb.Description + " (" + pb.Mode + " " + pb.PID + ") added to ignore list");
								this.mIgnorePids.add(pb);
							}
						}
                    }
                }
                catch(IOException e)
                {
                    // An exception stops the rest of this pass, but the list is still published
                    // below.
                    Log.e(TAG, "IOException on running: " + e.getMessage(), e);
                }
                catch(InterruptedException e)
                {
                    Log.e(TAG, "InterruptedException on running: " + e.getMessage(), e);
                }
                finally
                {
                    try
                    {
                        this.iStream.close();
                    }
                    catch(IOException e)
                    {
                        Log.e(TAG, "InterruptedException on closing bluetooth input stream: " + e.getMessage(), e);
                    }

                    try
                    {
                        this.oStream.close();
                    }
                    catch(IOException e)
                    {
                        Log.e(TAG, "InterruptedException on closing bluetooth output stream: " + e.getMessage(), e);
                    }
                }

                // Every PID is published, including the ignored ones.
                publishProgress(mPids.toArray(new PID[mPids.size()]));

                return this.mPids;
            }
        }
		return null;
	}

    @Override
    protected void onCancelled(){
        super.onCancelled();

        Log.d(TAG, "onCancelled");
        // Sends cancellation through the same completion handling, with a null result.
        onPostExecute(null);
    }

    @Override
    protected void onPostExecute(Collection<PID> pids) {
        super.onPostExecute(pids);

        // The retriever is told of every stop: a cancellation, or the end of a task that does not
        // loop. A looping task goes on with further passes after its first one returns.
        if (this.mRetriever != null && (isCancelled() || !this.mLoop)) {
            this.mRetriever.onRetrieverCanceled();
        }
    }

	@Override
	protected void onProgressUpdate(PID... pids) {
		super.onProgressUpdate(pids);

        if (this.mRetriever != null){
            this.mRetriever.onPidsRetrieved(Arrays.asList(pids));
        }

        // Each further pass runs doInBackground on a new plain thread, not the AsyncTask executor.
        // Passes repeat until the task is cancelled.
        if (!isCancelled() && this.mLoop) {
            (new Thread(new Runnable() {
                @Override public void run() {
                    // The result of these passes is discarded. Only progress updates reach the
                    // retriever.
                    StreamPIDsTask.this.doInBackground(mRetriever);
                }
            })).start();
        }
	}



}
