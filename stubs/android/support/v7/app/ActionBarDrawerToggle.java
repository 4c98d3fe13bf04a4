/*
 * Stand-in for the support library's ActionBarDrawerToggle (android.support.v7.app), which no
 * registry here serves: the members RGBFanCtrl calls. The app has no action bar and never
 * registers the toggle with its drawer, so the calls do nothing here.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

public class ActionBarDrawerToggle {

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
    }

    public void onDrawerOpened(View drawerView) {
    }

    public void onDrawerClosed(View drawerView) {
    }
}
