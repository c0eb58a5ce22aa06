package club.seltavik.app.listener;

/**
 * Carries either a response body on success or an error text on failure.
 */
public interface ResultListener {
  void onSuccess(java.lang.String responseString);

  void onFailure(java.lang.String errString);
}
