/*
 * Callback that receives a Context and a Bean when a meeting item is clicked.
 */
package solrinex.mmgg.basemodule;

import android.content.Context;

public interface ICareerPenMeetingCallback {
    void onItemMeetingClick(Context context, Bean bean);
}
