/*
 * Shows the subscriptions fragment from Fenteno in its own activity. The activity closes when
 * there is no fragment to show or when the user backs out of it.
 */
package io.fenteno.fenteno_flutter

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import io.fenteno.R
import io.fenteno.ext.Fenteno

class PLYSubscriptionsActivity: FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ply_product_activity)

        val fragment = Fenteno.subscriptionsFragment()

        if (fragment == null) {
            supportFinishAfterTransition()
        } else {
            // Adding to the back stack makes Back pop this fragment instead of finishing at once;
            // the listener below then sees zero entries and finishes the activity.
            supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.fragmentContainer, fragment, "SubscriptionsFragment")
                    .commit()

            // Closes the activity whenever backStackEntryCount reports 0 after a change.
            supportFragmentManager.addOnBackStackChangedListener {
                if (supportFragmentManager.backStackEntryCount == 0) supportFinishAfterTransition()
            }
        }
    }

}
