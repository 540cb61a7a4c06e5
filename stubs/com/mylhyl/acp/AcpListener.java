/*
 * Stand-in for the Acp runtime-permission helper, which is not served here. It asks nobody: it
 * answers from the permissions the app holds now.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
