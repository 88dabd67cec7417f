// Stand-in for the ROM's LingXi key strategy; its anonymous interceptor (StrategyEvroRo$1) is what
// the module hooks by name. The hooked signature only, doing nothing of its own.
package com.android.server.policy;

import android.view.KeyEvent;

public class StrategyEvroRo {
    public final Object interceptor = new Object() {
        public int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags, boolean down, boolean keyguardOn, boolean interactive) {
            return 1;
        }
    };
}
