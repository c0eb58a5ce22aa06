/*
 * Turns a text length check into a localized error message built from string resources; an empty
 * string means the input passed.
 */
package club.seltavik.app.network;

import android.content.Context;
import android.content.res.Resources;

import club.seltavik.app.R;

public class InputValidator {

  private Context context;

  public InputValidator(Context context) {
    this.context = context;
  }

  /**
   * Signed distance outside the range minLength to maxLength: negative when too short, positive
   * when too long, 0 inside. For example, with min 1 and max 10, "" gives -1 and a 12-character
   * text gives 2.
   */
  private static int checkLengthDiff(String source, int minLength, int maxLength) {
    int diff = 0;
    int srcLength = source.length();
    if (srcLength < minLength) {
      diff = srcLength - minLength;
    } else if (srcLength > maxLength) {
      diff = srcLength - maxLength;
    }
    return diff;
  }

  /**
   * Text that is too short reports the empty-field message even when it is not empty, for example
   * 2 characters with minLength 5. Text that is too long reports the length message with
   * maxLength. A lone newline passes the length check but is still reported as empty. nameResId
   * supplies the field name in every message.
   */
  public String getLengthError(String source, int minLength, int maxLength, int nameResId) {
    Resources resources = context.getResources();
    int diff = checkLengthDiff(source, minLength, maxLength);
    if (diff < 0) {
      return String.format(resources.getString(R.string.error_str_empty), resources.getString(nameResId));
    } else if (diff > 0) {
      return String.format(resources.getString(R.string.error_str_length), resources.getString(nameResId), maxLength);
    } else if (source.equals("\n") || (source.equals("1"))) {
      return String.format(resources.getString(R.string.error_str_empty), resources.getString(nameResId));
    }
    return "";
  }

}
