// Stand-in for Crashlytics Answers (com.crashlytics.android.answers, not served): the analytics kit
// handed to Fabric at start; the app logs no Answers events, so it does nothing else.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
