/*
 * Subclasses JCommonService with no overrides, inheriting all of its behavior.
 */
package com.company.core.jpush

import cn.jpush.android.service.JCommonService

class JPushService: JCommonService() {

}
