/*
 * Stand-in for the support library's AppCompatActivity (android.support.v7.app), which no registry
 * here serves. MainActivity calls only what Activity has, so a plain Activity stands in for it.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
