package com.galnovio.wonderfie.base;

/**
 * 数据结果基础类
 */
public abstract class BaseResult {
}
