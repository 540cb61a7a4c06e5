/*
 * Stand-in for the Acp runtime-permission helper, which is not served here. It asks nobody: it
 * answers from the permissions the app holds now.
 */
package com.mylhyl.acp;

import android.content.Context;

public class AcpOptions {
    final String[] permissions;

    private AcpOptions(String[] permissions) {
        this.permissions = permissions;
    }

    public static class Builder {
        private String[] permissions = new String[0];

        public Builder(Context context) {
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(permissions);
        }
    }
}
