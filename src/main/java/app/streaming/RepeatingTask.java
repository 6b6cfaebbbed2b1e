package app.streaming;

import android.os.Handler;

import session.SessionListener;

public abstract class RepeatingTask implements SessionListener {

  /**
   * Runs the pending task repeatedly.
   */
  public final Handler handler = new Handler();

  public Runnable pendingTask;

  public void start(Runnable task) {
    // Clearing first keeps one repeat chain, so restarting never doubles the rate.
    stop();
    pendingTask = task;
    handler.post(repeatRunnable);
  }

  // Runs the pending task now and again every five seconds.
  public final Runnable repeatRunnable = new Runnable() {
    @Override
    public void run() {
      runPending();
      // Reposts after each run; stop removes the queued post, ending the chain.
      handler.postDelayed(repeatRunnable, 5000);
    }
  };

  public final void runPending() {
    pendingTask.run();
  }

  public void stop() {
    handler.removeCallbacks(repeatRunnable);
  }
}
