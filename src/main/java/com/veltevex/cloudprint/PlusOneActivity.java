/*
 * Declares an activity that only has the behaviour inherited from BaseActivity.
 */
package com.veltevex.cloudprint;

public class PlusOneActivity extends BaseActivity {
}
