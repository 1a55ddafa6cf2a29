/*
 * Maps each GeneratedMessageLite.MethodToInvoke ordinal to a fixed case number from 1 to 7, filled
 * once when the class loads. Switch code can then index by ordinal and get stable labels, whatever
 * order the enum declares.
 */
package app.schema;

import androidx.datastore.preferences.protobuf.GeneratedMessageLite;

// Ordinal lookup table for switches over MethodToInvoke.
class MethodSwitchMap {
    static final int[] methodSwitchMap;

    static {
        // Sized to the enum's constant count so any ordinal is a valid index; unlisted constants
        // keep the default 0.
        methodSwitchMap = new int[GeneratedMessageLite.MethodToInvoke.values().length];
        try {
            // Each assignment has its own try, so a constant absent from the runtime enum only
            // leaves its slot at 0 and the remaining slots still get filled.
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        try {
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e3) {
        }
        try {
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
        } catch (NoSuchFieldError e4) {
        }
        try {
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.GET_PARSER.ordinal()] = 5;
        } catch (NoSuchFieldError e5) {
        }
        try {
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
        } catch (NoSuchFieldError e6) {
        }
        try {
            methodSwitchMap[GeneratedMessageLite.MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
        } catch (NoSuchFieldError e7) {
        }
    }
}
