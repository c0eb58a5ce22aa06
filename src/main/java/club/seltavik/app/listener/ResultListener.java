/*
 * Reports an operation's outcome as a response string or an error string.
 */
package club.seltavik.app.listener;

public interface ResultListener {
  void onSuccess(String responseString);

  void onFailure(String errString);
}
