/*
 * Lists the related apps and gives each one an Android package name through an override on its
 * constant. The base getPackageName body runs only for a constant without an override, and each of
 * the four here has one.
 */
package com.ixveza.teoscontrol;

public class Applications {
    public enum Application {
        TeosControl {
            @Override
            public String getPackageName() {
                return "com.ixveza.teoscontrol";
            }
        },
        CloudControl {
            @Override
            public String getPackageName() {
                return "com.ixveza.cloudcontrol";
            }
        },
        TeosSignage {
            @Override
            public String getPackageName() {
                return "com.ixveza.manage";
            }
        },
        TeosLite {
            @Override
            public String getPackageName() {
                return "com.ixveza.lite.player";
            }
        };

        public String getPackageName() {
            return "";
        }
    }
}
