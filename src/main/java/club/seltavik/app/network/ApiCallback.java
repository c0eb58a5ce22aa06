/*
 * Hooks set on an ApiRequestTask: start, progress, response string and error.
 */
package club.seltavik.app.network;

public interface ApiCallback {
  void onError();
  void onStart();
  void onResponse(String result);
  void onProgress(Integer... args);
}
