// Stand-in for the ROM's Oplus side-key strategy (StrategyActionButtonKeyLaunchApp), which the
// module hooks by name: the hooked signature and the mContext it reads, doing nothing of its own.
package com.android.server.policy;

import android.content.Context;
import android.view.KeyEvent;

public class StrategyActionButtonKeyLaunchApp {
    Context mContext;

    public StrategyActionButtonKeyLaunchApp(Context context) {
        mContext = context;
    }

    public int actionInterceptKeyBeforeQueueing(KeyEvent event, int keyCode, int policyFlags, boolean down, boolean interactive) {
        return 1;
    }
}
