/*
 * Subclasses TtLoginService with an empty body, so all of its login behaviour is inherited
 * unchanged.
 */
package com.dalsarel.triptraka.services

import android.content.Context

class BrLoginService(context: Context) : TtLoginService(context){
}
