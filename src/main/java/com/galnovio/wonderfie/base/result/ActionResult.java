/*
 * Result type whose SUCCESS key is the class name followed by ".SUCCESS".
 */
package com.galnovio.wonderfie.base.result;

import com.galnovio.wonderfie.base.BaseResult;

public class ActionResult extends BaseResult {
    /**
     * 成功
     */
    public static final String SUCCESS = ActionResult.class.getName() + ".SUCCESS";
}
