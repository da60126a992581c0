package io.fenteno.fenteno_flutter

import android.os.Bundle

import androidx.fragment.app.e_2

import io.fenteno.ext.Fenteno

class PLYSubscriptionsActivity: e_2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ply_product_activity)

        // No fragment means nothing to show, so the activity closes right away.
        val fragment = Fenteno.subscriptionsFragment()

        if (fragment == null) {
            supportFinishAfterTransition()
        } else {
            supportFragmentManager.n()
                    .f(null)
                    .n(R.id.fragmentContainer, fragment, "SubscriptionsFragment")
                    .h()

            // Closes the activity whenever o0() reports 0 after a change.
            supportFragmentManager.i {
                if (supportFragmentManager.o0() == 0) supportFinishAfterTransition()
            }
        }
    }

}
