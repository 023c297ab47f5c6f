// Stand-in for the UP host's plug-in interface (the UP host is not to be had): the calls that the host makes on a plug-in.
package com.eq4096.up.core;

public interface IPlugin {
    void exec(String src, Object reply);

    void onResume(String src, Object reply);

    void onPause(String src, Object reply);

    void onDestroy(String src, Object reply);

    void onNewIntent(String src, Object reply);

    void onActivityResult(String src, Object reply);
}
