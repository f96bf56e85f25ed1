package com.galvitec.followers.Network;

import android.app.Activity;

/**
 * Run code on UI thread and receive some response value <T>
 * 
 * @param <T>
 */
public class OnResponse<T> implements Runnable {

  private Activity activity;
  private T response;

  public OnResponse(Activity activity) {
    this.activity = activity;
  }

  /**
   * Returns the raw type, so chained calls lose T.
   */
  public OnResponse with(T object) {
    response = object;
    return this;
  }

  public void runOnUiThread() {
    activity.runOnUiThread(this);
  }

  @Override public void run() {
    run(response);
  }

  protected void run(T object) {
    // override this method
  }

  /**
   * Stores the value and posts run() to the activity's UI thread. Subclasses override run(T) to
   * handle the value.
   */
  public void accept(T object) {
    this.response = object;
    runOnUiThread();
  }

}
