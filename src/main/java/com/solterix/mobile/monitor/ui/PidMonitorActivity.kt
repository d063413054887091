package com.solterix.mobile.monitor.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.solterix.android.R
import com.solterix.mobile.monitor.logs.ui.LogsFragment
import com.solterix.mobile.monitor.monitor.ui.MonitorFragment
import com.solterix.mobile.ui.activities.BaseDrawerActivity
import com.solterix.mobile.ui.fragments.IFragment
import com.solterix.mobile.ui.fragments.PidFragment

/**
 * The PID monitor: pages for choosing PIDs, monitoring them and the logs. The page shown gets
 * onActivate and the page left gets onDeactivate.
 */
class PidMonitorActivity : BaseDrawerActivity() {
    private val pageTitles = intArrayOf(R.string.monitor_page_pids, R.string.monitor_page_monitor, R.string.monitor_page_logs)
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_pid_monitor)
        setActionBarBackgroundColor(R.color.blue)
        setSelectedNavigation(R.id.drawer_monitor_item)

        super.onCreate(savedInstanceState)

        pager = findViewById(R.id.monitor_pager)
        // Every page keeps its view, so each can be activated whichever page was shown before.
        pager.offscreenPageLimit = pageTitles.size - 1
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = pageTitles.size

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> PidFragment.newInstance()
                1 -> MonitorFragment.newInstance()
                else -> LogsFragment.newInstance()
            }

            override fun getPageTitle(position: Int): CharSequence = getString(pageTitles[position])
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            private var current = pager.currentItem

            override fun onPageSelected(position: Int) {
                page(current)?.onDeactivate()
                current = position
                page(position)?.onActivate()
            }
        })
        findViewById<TabLayout>(R.id.monitor_tabs).setupWithViewPager(pager)
    }

    /**
     * The fragment the pager holds at the position; FragmentPagerAdapter tags it with the pager id.
     */
    private fun page(position: Int): IFragment? =
        supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$position") as? IFragment

    override fun getTitleResource(): Int {
        return R.string.title_activity_pid_monitor
    }
}
