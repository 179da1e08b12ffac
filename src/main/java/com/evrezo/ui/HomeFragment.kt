/*
 * Home screen that sets its title and routes each feature card's click to MainActivity.switchToTab
 * with a tab key.
 */
package com.evrezo.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.evrezo.R

class HomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This overrides whatever title text the layout defines.
        view.findViewById<TextView>(R.id.homeTitle).text = "AICamera Pro"

        view.findViewById<TextView>(R.id.cardCamera).setOnClickListener { navTo("camera") }
        view.findViewById<TextView>(R.id.cardIdphoto).setOnClickListener { navTo("idphoto") }
        view.findViewById<TextView>(R.id.cardVideo).setOnClickListener { navTo("video") }
        view.findViewById<TextView>(R.id.cardDesign).setOnClickListener { navTo("design") }
        // The scan card routes to the "ailab" key, not to a key named after the card.
        view.findViewById<TextView>(R.id.cardScan).setOnClickListener { navTo("ailab") }
    }

    /**
     * If the host is not a MainActivity, the cast yields null and navigation silently does
     * nothing.
     */
    private fun navTo(tab: String) {
        (requireActivity() as? MainActivity)?.switchToTab(tab)
    }
}
