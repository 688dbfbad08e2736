// Type-only stand-in for AndroidX AppCompat (its AARs don't resolve together here): an Activity
// that is a LifecycleOwner.
package androidx.appcompat.app

import android.app.Activity
import androidx.lifecycle.LifecycleOwner

/**
 * Abstract and empty here, unlike AndroidX's concrete AppCompatActivity.
 */
abstract class AppCompatActivity : Activity(), LifecycleOwner
