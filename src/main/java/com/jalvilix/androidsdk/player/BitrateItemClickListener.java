/*
 * Turns a tap on a bitrate list row into a bitrate change request. The row's tag supplies the
 * bitrate, which goes under "bitrate" to the control bar's UI callback. The interaction listener
 * is then told the touch ended.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.jalvilix.androidsdk.util.UICallback;

class BitrateItemClickListener implements AdapterView.OnItemClickListener {
    final JalvilixControlBarUI controlBar;

    BitrateItemClickListener(JalvilixControlBarUI controlBar) {
        this.controlBar = controlBar;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // Each row view must carry a ViewHolder as its tag; any other tag makes this cast throw.
        JalvilixControlBarUI.BitrateAdapter.ViewHolder holder = (JalvilixControlBarUI.BitrateAdapter.ViewHolder) v.getTag();
        int bitrate = holder.bitrate;
        Bundle data = new Bundle();
        data.putInt("bitrate", bitrate);
        if (controlBar.uiCallback != null)
            controlBar.uiCallback.onUIEvent(UICallback.UIEvent.SET_BITRATE_REQUEST, data);
        if (controlBar.interactionListener != null)
            controlBar.interactionListener.onTouchUp();
    }
}
