// Stand-in for the ROM's LingXi key service (com.android.server.policy.InputKeyEventNotifyService),
// which the module hooks by name: the hooked signature only, doing nothing of its own.
package com.android.server.policy;

import android.view.KeyEvent;

public class InputKeyEventNotifyService {
    public int interceptKeyBeforeQueueing(KeyEvent event, boolean down, int keyCode, int policyFlags, boolean interactive) {
        return 1;
    }
}
