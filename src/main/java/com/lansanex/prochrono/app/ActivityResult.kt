/*
 * Holds an activity's result code and optional returned intent as one value.
 */
package com.lansanex.prochrono.app

import android.content.Intent

class ActivityResult(val resultCode:Int, val data: Intent?)
