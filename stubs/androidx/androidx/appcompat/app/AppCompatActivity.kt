// Stand-in for androidx.appcompat's AppCompatActivity (appcompat is not served here):
// the app's screens need only a plain Activity, so this adds nothing to it.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
