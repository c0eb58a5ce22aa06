/*
 * Hands out View.OnClickListener objects that move the bound Activity to other screens, each
 * calling one private navigation method. The board list, gold, random and snipe openers start
 * their target with FLAG_ACTIVITY_NEW_TASK and finish the current Activity only when
 * finishOnLaunch is true. openTop also uses NEW_TASK but always finishes. The ClearTop variants
 * use FLAG_ACTIVITY_CLEAR_TOP and always finish, while openSetting sets no flag and never
 * finishes. finishOnLaunch is read at click time, so setFinishOnLaunch works before or after the
 * listeners are created.
 */
package club.seltavik.app.network;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import club.seltavik.app.BoardListActivity;
import club.seltavik.app.GoldActivity;
import club.seltavik.app.RandomActivity;
import club.seltavik.app.SettingActivity;
import club.seltavik.app.SnipeActivity;
import club.seltavik.app.TopActivity;

public class NavigationHandler {
  private Activity activity;
  /**
   * Starts false, so the conditional openers leave the current Activity running unless
   * setFinishOnLaunch(true) was called.
   */
  private boolean finishOnLaunch;

  public NavigationHandler(Activity activity) {
    super();
    this.activity = activity;
  }

  private void openBoardList(View v) {
    Intent intent = new Intent(this.activity, BoardListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(intent);
    if (this.finishOnLaunch) {
      activity.finish();
    }
  }

  private void closeScreen(View v) {
    // Only finishes this Activity; whatever was below it comes back into view.
    activity.finish();
  }

  private void openGold(View v) {
    Intent intent = new Intent(this.activity, GoldActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(intent);
    if (this.finishOnLaunch) {
      activity.finish();
    }
  }

  private void openTop(View v) {
    Intent intent = new Intent(this.activity, TopActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(intent);
    // Unlike the other NEW_TASK openers, this finishes regardless of finishOnLaunch.
    activity.finish();
  }

  private void openRandom(View v) {
    Intent intent = new Intent(this.activity, RandomActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(intent);
    if (this.finishOnLaunch) {
      activity.finish();
    }
  }

  private void restartScreen(View v) {
    // finish only schedules the close, so the following startActivity still relaunches this screen
    // with its original intent and extras.
    activity.finish();
    activity.startActivity(activity.getIntent());
  }

  private void openBoardListClearTop(View v) {
    Intent intent = new Intent(this.activity, BoardListActivity.class);
    // With CLEAR_TOP, if the target already runs in the task, the activities above it are closed
    // and the intent goes to that existing instance.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.activity.startActivity(intent);
    // Finishing here also removes the caller when the target was not already below it in the
    // stack.
    activity.finish();
  }

  private void openGoldClearTop(View v) {
    Intent intent = new Intent(this.activity, GoldActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.activity.startActivity(intent);
    activity.finish();
  }

  private void openRandomClearTop(View v) {
    Intent intent = new Intent(this.activity, RandomActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.activity.startActivity(intent);
    activity.finish();
  }

  private void openSnipeClearTop(View v) {
    Intent intent = new Intent(this.activity, SnipeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.activity.startActivity(intent);
    activity.finish();
  }

  private void openTopClearTop(View v) {
    Intent intent = new Intent(this.activity, TopActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.activity.startActivity(intent);
    activity.finish();
  }

  private void openSetting(View v) {
    Intent intent = new Intent(this.activity, SettingActivity.class);
    // No flags and no finish, so leaving the settings screen returns to the caller.
    this.activity.startActivity(intent);
  }

  private void openSnipe(View v) {
    Intent intent = new Intent(this.activity, SnipeActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(intent);
    if (this.finishOnLaunch) {
      activity.finish();
    }
  }

  /**
   * Each call returns a new listener; all of them share this handler's activity and its current
   * finishOnLaunch value.
   */
  public View.OnClickListener boardListListener() {
    return (View v) -> {
      openBoardList(v);
    };
  }

  public View.OnClickListener closeListener() {
    return (View v) -> {
      closeScreen(v);
    };
  }

  public View.OnClickListener goldListener() {
    return (View v) -> {
      openGold(v);
    };
  }

  public View.OnClickListener topListener() {
    return (View v) -> {
      openTop(v);
    };
  }

  public View.OnClickListener randomListener() {
    return (View v) -> {
      openRandom(v);
    };
  }

  public View.OnClickListener restartListener() {
    return (View v) -> {
      restartScreen(v);
    };
  }

  public View.OnClickListener boardListClearListener() {
    return (View v) -> {
      openBoardListClearTop(v);
    };
  }

  public View.OnClickListener goldClearListener() {
    return (View v) -> {
      openGoldClearTop(v);
    };
  }

  public View.OnClickListener randomClearListener() {
    return (View v) -> {
      openRandomClearTop(v);
    };
  }

  public View.OnClickListener snipeClearListener() {
    return (View v) -> {
      openSnipeClearTop(v);
    };
  }

  public View.OnClickListener topClearListener() {
    return (View v) -> {
      openTopClearTop(v);
    };
  }

  public View.OnClickListener settingListener() {
    return (View v) -> {
      openSetting(v);
    };
  }

  public View.OnClickListener snipeListener() {
    return (View v) -> {
      openSnipe(v);
    };
  }

  /**
   * Affects only the four conditional openers: board list, gold, random and snipe.
   */
  public void setFinishOnLaunch(boolean value) {
    this.finishOnLaunch = value;
  }
}
